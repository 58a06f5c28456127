/*
 * Yields a per-player value, reporting problems to the nagger; constant() wraps a fixed value.
 */
package me.lorvinia.animationlib.placeholder;

import me.lorvinia.animationlib.Nagger;

import org.bukkit.entity.Player;

public interface IPlaceholder<T> {

	T invoke(Nagger nagger, Player who);

	static <T> IPlaceholder<T> constant(T value) {
		return ConstantPlaceholder.of(value);
	}
}
