// Stand-in for PlaceholderAPI: me.clip.placeholderapi.PlaceholderHook
package me.clip.placeholderapi;

import org.bukkit.entity.Player;

public abstract class PlaceholderHook {
	public abstract String onPlaceholderRequest(Player player, String identifier);
}
