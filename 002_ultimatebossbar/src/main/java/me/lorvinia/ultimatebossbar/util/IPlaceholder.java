package me.lorvinia.ultimatebossbar.util;

import me.lorvinia.ultimatebossbar.UltimateBossBar;

import org.bukkit.entity.Player;

public interface IPlaceholder<T> {

	/**
	 * Produces this placeholder's value for the given player.
	 */
	T invoke(UltimateBossBar plugin, Player who);
	
}
