package me.lorvinia.ultimatebossbar.util;

import me.lorvinia.ultimatebossbar.UltimateBossBar;

import org.bukkit.entity.Player;

/**
 * Ignores plugin and player and always returns the value given to of().
 */
public final class ConstantPlaceholder<T> implements IPlaceholder<T> {

	private final T value;
	
	@Override
	public T invoke(UltimateBossBar plugin, Player who) {
		return value;
	}
	
	private ConstantPlaceholder(T value) {
		this.value = value;
	}
	
	public static <T> ConstantPlaceholder<T> of(T value) {
		return new ConstantPlaceholder<>(value);
	}
}
