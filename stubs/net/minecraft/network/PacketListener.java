// Stand-in for Minecraft's PacketListener: the handler side of a connection.
package net.minecraft.network;

/**
 * Empty here, while Minecraft's PacketListener declares the callbacks its connection makes, such
 * as onDisconnect.
 */
public interface PacketListener {
}
