/*
 * Keeps per-player EMP jams as absolute game-time end points: jam() records the end time on the
 * server and sends the length to the jammed client, and jammed() answers from the server's record
 * or, on the client, from clientUntil. Times are compared with the level's game time, so a jam
 * ends on its own without any ticking.
 */
package com.selrino.boss.henry;

import com.selrino.SelriNo;

import io.netty.buffer.ByteBuf;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Timed EMP jam on a player: the server tracks when each jam ends and tells the
 * client how long it lasts.
 */
public final class EmpJam {
    /**
     * Player UUID to the game tick the jam ends; expired entries stay until clear() and simply
     * compare as not jammed.
     */
    private static final Map<UUID, Long> UNTIL = new ConcurrentHashMap<>();
    /** Client-side: game time the local jam ends. */
    public static volatile long clientUntil = Long.MIN_VALUE;

    /** Jam duration in ticks, sent to the jammed client. */
    public record Payload(int ticks) implements CustomPacketPayload {
        public static final Type<Payload> TYPE = new Type<>(SelriNo.id("henry_emp"));
        public static final StreamCodec<ByteBuf, Payload> STREAM_CODEC = ByteBufCodecs.VAR_INT.map(Payload::new, Payload::ticks);
        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    private EmpJam() {}

    /** Server: jam this player for {@code ticks}; a longer running jam is kept. */
    public static void jam(ServerPlayer player, int ticks) {
        // Example: game time 1000 plus 20 ticks gives 1020, and the player is jammed through tick
        // 1019.
        long until = player.level().getGameTime() + ticks;
        // merge with max keeps an existing later end, so a jam until 1030 stays when a shorter one
        // arrives.
        UNTIL.merge(player.getUUID(), until, Math::max);
        // The payload carries the requested ticks, not the merged end time.
        if (player.connection != null && player.connection.hasChannel(Payload.TYPE))
            PacketDistributor.sendToPlayer(player, new Payload(ticks));
    }

    /** Is this player currently jammed? (server record or local client knowledge). */
    public static boolean jammed(Player player) {
        long now = player.level().getGameTime();
        // On the client the answer rests on clientUntil alone; Long.MIN_VALUE means no jam known.
        if (player.level().isClientSide) return now < clientUntil;
        Long until = UNTIL.get(player.getUUID());
        return until != null && now < until;
    }

    /**
     * Resets both the server record and the client value together.
     */
    public static void clear() {
        UNTIL.clear();
        clientUntil = Long.MIN_VALUE;
    }
}
