// Stand-in for Minecraft's ServerGamePacketListener: the server's handler for play packets.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ServerCommonPacketListener;

public interface ServerGamePacketListener extends ServerCommonPacketListener {
}
