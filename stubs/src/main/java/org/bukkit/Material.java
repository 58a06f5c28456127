// Stand-in for the Bukkit API: org.bukkit.Material
package org.bukkit;

import java.util.Locale;

public enum Material {
	/**
	 * Only seven materials exist here.
	 */
	AIR, STONE, GRASS, DIRT, COBBLESTONE, SAND, GRAVEL;

	public static Material matchMaterial(String name) {
		try {
			return valueOf(name.toUpperCase(Locale.ENGLISH).replace(' ', '_'));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
