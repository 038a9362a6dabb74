// Stand-in for NeoForge's PacketDistributor: sends payloads; no real networking: sends are recorded, and a payload
// for a player goes to that player's connection as a ClientboundCustomPayloadPacket (as in the game).
package net.neoforged.neoforge.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

public final class PacketDistributor {
    /** Stand-in only: every payload sent, in order. */
    public static final List<Sent> SENT = new CopyOnWriteArrayList<>();

    /** Stand-in only: one send; player is null for a send to the server. */
    public record Sent(boolean toServer, @Nullable ServerPlayer player, CustomPacketPayload payload) {
    }

    /**
     * Only records the payloads here; NeoForge sends them over the client's connection.
     */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        SENT.add(new Sent(true, null, payload));
        for (CustomPacketPayload p : payloads) {
            SENT.add(new Sent(true, null, p));
        }
    }

    /**
     * Each payload goes as its own packet here; NeoForge bundles extra payloads into one packet.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(player, payload);
        for (CustomPacketPayload p : payloads) {
            send(player, p);
        }
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        SENT.add(new Sent(false, player, payload));
        if (player.connection != null) {
            player.connection.send(new ClientboundCustomPayloadPacket(payload));
        }
    }

    private PacketDistributor() {}
}
