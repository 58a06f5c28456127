/*
 * Lets a placeholder receive a PlaceholderContext; the two-argument invoke builds a fresh context
 * from the nagger and delegates.
 */
package me.lorvinia.animationlib.placeholder;

import me.lorvinia.animationlib.Nagger;

import org.bukkit.entity.Player;

public interface CtxPlaceholder<T> extends IPlaceholder<T> {

	T invoke(Nagger nagger, Player who, PlaceholderContext context);

	@Override
	default T invoke(Nagger nagger, Player who) {
		return invoke(nagger, who, PlaceholderContext.create(nagger));
	}
}
