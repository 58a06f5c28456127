// Stand-in for the Minecraft server: net.minecraft.server.v1_8_R3.PacketPlayOutSpawnEntityLiving
package net.minecraft.server.v1_8_R3;

public class PacketPlayOutSpawnEntityLiving implements Packet {
	private int a, b, c, d, e, f, g, h;
	private byte i, j, k;
	private DataWatcher l;
}
