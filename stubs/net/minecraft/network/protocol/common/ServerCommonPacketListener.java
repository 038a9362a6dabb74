// Stand-in for Minecraft's ServerCommonPacketListener: the server's handler for packets of every phase.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;
import net.neoforged.neoforge.common.extensions.IServerCommonPacketListenerExtension;

public interface ServerCommonPacketListener extends PacketListener, IServerCommonPacketListenerExtension {
}
