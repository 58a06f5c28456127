package me.lorvinia.ultimatebossbar;

import org.bukkit.Material;

final class MaterialParser {

	private MaterialParser() {}

	/**
	 * The block type of that name, or null when there is none.
	 */
	static Material parse(String name) {
		return Material.matchMaterial(name);
	}
}
