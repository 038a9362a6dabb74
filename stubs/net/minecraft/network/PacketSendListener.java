// Stand-in for Minecraft's PacketSendListener: told when a packet has gone out.
package net.minecraft.network;

public interface PacketSendListener {
}
