// Stand-in for the Bukkit API: org.bukkit.event.HandlerList
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_8_R3.CraftPluginManager;

public class HandlerList {
	public static void unregisterAll(Listener listener) {
		((CraftPluginManager) Bukkit.getServer().getPluginManager()).unregister(listener);
	}
}
