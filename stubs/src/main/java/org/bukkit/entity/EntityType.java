// Stand-in for the Bukkit API: org.bukkit.entity.EntityType
package org.bukkit.entity;

public enum EntityType {
	PLAYER, WITHER
}
