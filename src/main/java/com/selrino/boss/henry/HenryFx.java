package com.selrino.boss.henry;

import com.selrino.SelriNo;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Clientbound boss effects: the expanding wave, distance-faded camera shake and the
 * cinematic. Each has a payload; the client installs the matching sink.
 */
public final class HenryFx {

    /** Expanding wave ring from a center point. */
    public record Wave(float x, float y, float z, float speed, float max, int delay)
            implements CustomPacketPayload {
        public static final Type<Wave> TYPE = new Type<>(
                SelriNo.id("henry_wave"));
        /**
         * Writer and reader must list fields in the same order. delay travels as a signed short,
         * so only values in -32768..32767 come back unchanged.
         */
        public static final StreamCodec<ByteBuf, Wave> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeFloat(p.x);
                    buf.writeFloat(p.y);
                    buf.writeFloat(p.z);
                    buf.writeFloat(p.speed);
                    buf.writeFloat(p.max);
                    buf.writeShort(p.delay);
                },
                buf -> new Wave(buf.readFloat(), buf.readFloat(), buf.readFloat(),
                        buf.readFloat(), buf.readFloat(), buf.readShort()));

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Camera trauma for everyone in range of an impact, faded by distance. */
    public record Shake(float strength, int ticks) implements CustomPacketPayload {
        public static final Type<Shake> TYPE = new Type<>(
                SelriNo.id("henry_shake"));
        /**
         * ticks travels as a signed short, like Wave.delay. strength is already faded for the
         * receiving player.
         */
        public static final StreamCodec<ByteBuf, Shake> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeFloat(p.strength);
                    buf.writeShort(p.ticks);
                },
                buf -> new Shake(buf.readFloat(), buf.readShort()));

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static final double RANGE = 96.0;
    public static final float WAVE_START = 1.5f;

    /**
     * Volatile so a sink installed on the client is seen by the thread running the handler. The
     * no-op defaults drop packets that arrive before a sink is installed.
     */
    public static volatile Consumer<Wave> waveSink = p -> {};
    public static volatile Consumer<Shake> shakeSink = p -> {};
    public static volatile Consumer<Cinematic> cinematicSink = p -> {};

    /** Cinematic camera event centered on a boss entity. */
    public record Cinematic(int entity) implements CustomPacketPayload {
        public static final Type<Cinematic> TYPE = new Type<>(
                SelriNo.id("henry_cinematic"));
        public static final StreamCodec<ByteBuf, Cinematic> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> buf.writeInt(p.entity),
                buf -> new Cinematic(buf.readInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Send the cinematic to every given viewer that can receive it. */
    public static void cinematic(Iterable<ServerPlayer> viewers, GigaHenry boss) {
        Cinematic c = new Cinematic(boss.getId());
        for (ServerPlayer p : viewers) {
            // connection is null for a player who is not yet connected. hasChannel is false for
            // clients without this optional payload, which could not read the packet.
            if (p.connection != null
                    && p.connection.hasChannel(Cinematic.TYPE)) {
                PacketDistributor.sendToPlayer(p, c);
            }
        }
    }

    /** Fan a wave out to nearby players, skipping any that can't receive it. */
    public static void wave(ServerLevel level, Vec3 c, double speed, double max,
            int delay) {
        Wave w = new Wave((float) c.x, (float) c.y, (float) c.z, (float) speed,
                (float) max, delay);
        for (ServerPlayer p : level.players()) {
            // Comparing squared distance avoids a square root (96² = 9216). The negated test also
            // skips a NaN distance.
            if (!(p.position().distanceToSqr(c) <= RANGE * RANGE)) continue;
            if (p.connection != null && p.connection.hasChannel(Wave.TYPE)) {
                PacketDistributor.sendToPlayer(p, w);
            }
        }
    }

    /** Impact shake for every player within {@code radius} of {@code at}. */
    public static void shake(ServerLevel level, Vec3 at, float strength, int ticks,
            double radius) {
        for (ServerPlayer p : level.players()) {
            // Strength depends on each player's distance, so a separate Shake is built per player.
            float s = falloff(strength, p.position().distanceTo(at), radius);
            // Below 0.02 the shake is not worth a packet. The negated form also drops NaN.
            if (!(s > 0.02f)) continue;
            if (p.connection != null && p.connection.hasChannel(Shake.TYPE)) {
                PacketDistributor.sendToPlayer(p, new Shake(s, ticks));
            }
        }
    }

    /** Linear falloff: full strength inside radius/4, zero at the radius. */
    public static float falloff(float strength, double distance, double radius) {
        // radius <= 0 returns before the division, so the divisor radius - inner is then 0.75 ×
        // radius and never zero.
        if (radius <= 0 || distance >= radius) return 0f;
        double inner = radius * 0.25;
        if (distance <= inner) return strength;
        // Example: radius 40 gives inner 10, and distance 25 gives strength × (1 − 15/30) =
        // strength × 0.5.
        return (float) (strength * (1.0 - (distance - inner) / (radius - inner)));
    }

    private HenryFx() {}
}
