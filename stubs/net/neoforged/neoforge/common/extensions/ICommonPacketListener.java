// Stand-in for NeoForge's ICommonPacketListener: sending packets and payloads, and asking for negotiated channels.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public interface ICommonPacketListener {
    void send(Packet<?> packet);

    void send(CustomPacketPayload payload);

    Connection getConnection();

    /** Whether the other side has the payload channel; the stand-in negotiates none, so false unless overridden. */
    default boolean hasChannel(ResourceLocation payloadId) {
        return false;
    }

    default boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return hasChannel(type.id());
    }

    default boolean hasChannel(CustomPacketPayload payload) {
        return hasChannel(payload.type());
    }
}
