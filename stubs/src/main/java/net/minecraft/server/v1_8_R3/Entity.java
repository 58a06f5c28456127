// Stand-in for the Minecraft server: net.minecraft.server.v1_8_R3.Entity
package net.minecraft.server.v1_8_R3;

public class Entity {
	private static int entityCount;
}
