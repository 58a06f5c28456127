// Stand-in for the Minecraft server: net.minecraft.server.v1_8_R3.Packet
package net.minecraft.server.v1_8_R3;

public interface Packet {
}
