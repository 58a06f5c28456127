// Stand-in for the Minecraft server: its players
package org.bukkit.craftbukkit.v1_8_R3.entity;

import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.server.v1_8_R3.EntityPlayer;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class CraftPlayer implements Player {
	private final String name;
	private final boolean playedBefore;
	private final Set<String> permissions;
	private final Consumer<String> out;
	private final EntityPlayer handle = new EntityPlayer(this);
	private Location location;

	public CraftPlayer(String name, Location location, boolean playedBefore, Set<String> permissions, Consumer<String> out) {
		this.name = name;
		this.location = location;
		this.playedBefore = playedBefore;
		this.permissions = permissions;
		this.out = out;
	}

	public EntityPlayer getHandle() {
		return handle;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	@Override
	public Location getLocation() {
		return location;
	}

	@Override
	public World getWorld() {
		return location.getWorld();
	}

	@Override
	public boolean hasPlayedBefore() {
		return playedBefore;
	}

	@Override
	public void sendMessage(String message) {
		// Prefixes the name for the consumer; Bukkit sends to the client.
		out.accept("[" + name + "] " + message);
	}

	@Override
	public boolean hasPermission(String permission) {
		// Set lookup only; Bukkit also grants default and op permissions.
		return permissions.contains(permission);
	}

	@Override
	public String getName() {
		return name;
	}
}
