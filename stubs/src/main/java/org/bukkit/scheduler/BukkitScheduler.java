// Stand-in for the Bukkit API: org.bukkit.scheduler.BukkitScheduler
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
	BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
	BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
}
