package me.lorvinia.animationlib.placeholder;

import me.lorvinia.animationlib.Nagger;

import org.bukkit.entity.Player;

/**
 * Ignores nagger and player and always returns the value given to of().
 */
public final class ConstantPlaceholder<T> implements IPlaceholder<T> {

	private final T value;
	
	@Override
	public T invoke(Nagger nagger, Player who) {
		return value;
	}
	
	private ConstantPlaceholder(T value) {
		this.value = value;
	}
	
	public static <T> ConstantPlaceholder<T> of(T value) {
		return new ConstantPlaceholder<>(value);
	}
}
