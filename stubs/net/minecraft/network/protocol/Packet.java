// Stand-in for Minecraft's Packet: a message for a listener of type T (no real networking here).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/**
 * This stub has no handle or type method, unlike the game's Packet.
 */
public interface Packet<T extends PacketListener> {
}
