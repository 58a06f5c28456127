// Stand-in for the Bukkit API: org.bukkit.boss.BossBar
package org.bukkit.boss;

import java.util.List;
import org.bukkit.entity.Player;

public interface BossBar {
	String getTitle();
	void setTitle(String title);
	double getProgress();
	void setProgress(double progress);
	BarColor getColor();
	void setColor(BarColor color);
	BarStyle getStyle();
	void setStyle(BarStyle style);
	boolean hasFlag(BarFlag flag);
	void addFlag(BarFlag flag);
	void removeFlag(BarFlag flag);
	boolean isVisible();
	void setVisible(boolean visible);
	void addPlayer(Player player);
	void removePlayer(Player player);
	void removeAll();
	List<Player> getPlayers();
}
