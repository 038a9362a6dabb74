// Stand-in for Minecraft's ClientCommonPacketListener: the client's handler for packets of every phase.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;

public interface ClientCommonPacketListener extends PacketListener {
}
