// Stand-in for NeoForge's IServerCommonPacketListenerExtension: server listeners send payloads as custom payload packets.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface IServerCommonPacketListenerExtension extends ICommonPacketListener {
    @Override
    default void send(CustomPacketPayload payload) {
        this.send(new ClientboundCustomPayloadPacket(payload));
    }
}
