// Stand-in for the Minecraft server: its boss bars
package org.bukkit.craftbukkit.v1_8_R3;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.boss.*;
import org.bukkit.entity.Player;

public class CraftBossBar implements BossBar {
	private final CopyOnWriteArrayList<Player> players = new CopyOnWriteArrayList<>();
	private final Set<BarFlag> flags = EnumSet.noneOf(BarFlag.class);
	private final CraftServer server;
	private String title;
	private double progress = 1;
	private BarColor color;
	private BarStyle style;
	private boolean visible = true;

	CraftBossBar(CraftServer server, String title, BarColor color, BarStyle style, BarFlag... flags) {
		this.server = server;
		this.title = title;
		this.color = color;
		this.style = style;
		this.flags.addAll(Arrays.asList(flags));
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		// Only stores the title, while the server's bar also sends the change to its players.
		this.title = title;
	}

	@Override
	public double getProgress() {
		return progress;
	}

	@Override
	public void setProgress(double progress) {
		if (progress < 0 || progress > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0, got " + progress);
		this.progress = progress;
	}

	@Override
	public BarColor getColor() {
		return color;
	}

	@Override
	public void setColor(BarColor color) {
		this.color = color;
	}

	@Override
	public BarStyle getStyle() {
		return style;
	}

	@Override
	public void setStyle(BarStyle style) {
		this.style = style;
	}

	@Override
	public boolean hasFlag(BarFlag flag) {
		return flags.contains(flag);
	}

	@Override
	public void addFlag(BarFlag flag) {
		flags.add(flag);
	}

	@Override
	public void removeFlag(BarFlag flag) {
		flags.remove(flag);
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public void addPlayer(Player player) {
		// Sends nothing to the client; it prints one line for each player newly added.
		if (players.addIfAbsent(player)) server.print("[" + player.getName() + "] boss bar shown: " + title);
	}

	@Override
	public void removePlayer(Player player) {
		if (players.remove(player)) server.print("[" + player.getName() + "] boss bar hidden: " + title);
	}

	@Override
	public void removeAll() {
		for (Player p : players) removePlayer(p);
	}

	@Override
	public List<Player> getPlayers() {
		return new ArrayList<>(players);
	}

	@Override
	public String toString() {
		return "bar \"" + title + "\" progress=" + progress + " color=" + color + " style=" + style + " flags=" + flags;
	}
}
