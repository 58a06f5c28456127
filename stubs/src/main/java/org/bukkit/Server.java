// Stand-in for the Bukkit API: org.bukkit.Server
package org.bukkit;

import java.util.Collection;
import org.bukkit.boss.*;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Holds only four of Bukkit's Server methods.
 */
public interface Server {
	Collection<? extends Player> getOnlinePlayers();
	BukkitScheduler getScheduler();
	PluginManager getPluginManager();
	BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags);
}
