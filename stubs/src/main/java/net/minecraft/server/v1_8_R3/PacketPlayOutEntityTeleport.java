// Stand-in for the Minecraft server: net.minecraft.server.v1_8_R3.PacketPlayOutEntityTeleport
package net.minecraft.server.v1_8_R3;

public class PacketPlayOutEntityTeleport implements Packet {
	private int a, b, c, d;
}
