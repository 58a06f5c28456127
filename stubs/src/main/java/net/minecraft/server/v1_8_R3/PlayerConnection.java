// Stand-in for the Minecraft server: net.minecraft.server.v1_8_R3.PlayerConnection
package net.minecraft.server.v1_8_R3;

import java.lang.reflect.Field;
import java.util.Arrays;
import org.bukkit.entity.Player;

public class PlayerConnection {
	private final Player player;

	public PlayerConnection(Player player) {
		this.player = player;
	}

	/**
	 * Sends nothing; it shows the packet's fields to the player as a chat message.
	 */
	public void sendPacket(Packet packet) {
		StringBuilder sb = new StringBuilder("packet ").append(packet.getClass().getSimpleName());
		try {
			for (Field f : packet.getClass().getDeclaredFields()) {
				f.setAccessible(true);
				Object v = f.get(packet);
				sb.append(' ').append(f.getName()).append('=').append(v instanceof int[] ? Arrays.toString((int[]) v) : v);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		player.sendMessage(sb.toString());
	}
}
