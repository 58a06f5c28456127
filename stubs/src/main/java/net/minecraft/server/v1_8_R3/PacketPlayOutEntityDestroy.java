// Stand-in for the Minecraft server: net.minecraft.server.v1_8_R3.PacketPlayOutEntityDestroy
package net.minecraft.server.v1_8_R3;

public class PacketPlayOutEntityDestroy implements Packet {
	private int[] a;
}
