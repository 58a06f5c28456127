package me.lorvinia.animationlib.placeholder;

import me.lorvinia.animationlib.Nagger;

/**
 * Made once per update run; carries the Nagger that placeholders report to.
 */
public final class PlaceholderContext {

	private final Nagger nagger;

	private PlaceholderContext(Nagger nagger) {
		this.nagger = nagger;
	}

	public static PlaceholderContext create(Nagger nagger) {
		return new PlaceholderContext(nagger);
	}

	public Nagger getNagger() {
		return nagger;
	}
}
