// Stand-in for the Minecraft server: net.minecraft.server.v1_8_R3.PacketPlayOutEntityMetadata
package net.minecraft.server.v1_8_R3;

import java.util.List;

public class PacketPlayOutEntityMetadata implements Packet {
	private int a;
	private List<?> b;
}
