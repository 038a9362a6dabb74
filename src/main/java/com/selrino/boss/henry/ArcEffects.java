/*
 * Builds a single arc payload on the server and sends it to every player within RANGE of the arc's
 * midpoint whose connection has the payload's channel, then emits spark particles at the arc's end
 * on the server level. Code running on the client can feed arcs to the same receiver through
 * clientSink without going through the network. The style constants are the only values the
 * payload carries besides the two endpoints.
 */
package com.selrino.boss.henry;

import com.selrino.SelriNo;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server → nearby-clients visual arcs for Henry's machines. {@link #clientSink}
 * lets client code receive arcs without this class referencing client code.
 */
public final class ArcEffects {
    /**
     * Style ids travel as one byte, so writeByte keeps only the low 8 bits and readByte
     * sign-extends; a style above 127 would come back negative.
     */
    public static final int STATION = 0;
    public static final int TESLA = 1;
    public static final int COILGUN = 2;
    public static final int PYLON = 3;
    public static final int BEAM = 4;
    public static final int RING = 5;
    public static final int SWEEP = 6;
    public static final int SKY_BOLT = 7;
    /**
     * Measured from the arc's midpoint and compared squared: 96 × 96 = 9216.
     */
    public static final double RANGE = 96.0;

    /** One point-to-point arc. */
    public record Payload(float x1, float y1, float z1, float x2, float y2, float z2, int style) implements CustomPacketPayload {
        public static final Type<Payload> TYPE = new Type<>(SelriNo.id("henry_arc"));
        /**
         * Writes six floats and then one byte, 25 bytes per arc; the reader must take the fields
         * in exactly the write order.
         */
        public static final StreamCodec<ByteBuf, Payload> STREAM_CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeFloat(p.x1); b.writeFloat(p.y1); b.writeFloat(p.z1);
                    b.writeFloat(p.x2); b.writeFloat(p.y2); b.writeFloat(p.z2);
                    b.writeByte(p.style);
                },
                b -> new Payload(b.readFloat(), b.readFloat(), b.readFloat(),
                        b.readFloat(), b.readFloat(), b.readFloat(), b.readByte()));

        /**
         * Rebuilds the endpoints from floats, since arc() narrows the doubles, so far from the
         * origin the points lose some precision.
         */
        public Vec3 from() { return new Vec3(x1, y1, z1); }
        public Vec3 to() { return new Vec3(x2, y2, z2); }

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client-side arc receiver; a no-op until client code replaces it. */
    public static volatile Consumer<Payload> clientSink = p -> {};

    private ArcEffects() {}

    public static void arc(ServerLevel level, Vec3 from, Vec3 to, int style) {
        Payload p = new Payload((float) from.x, (float) from.y, (float) from.z,
                (float) to.x, (float) to.y, (float) to.z, style);
        // Example: from (0,64,0) to (10,64,0) gives mid (5,64,0); a player at (100,64,0) is 9025
        // away squared, under 9216, so they receive it.
        Vec3 mid = from.add(to).scale(0.5);
        for (ServerPlayer player : level.players()) {
            // Skips clients without the payload channel registered, so sendToPlayer never targets
            // a connection that cannot decode it.
            if (player.position().distanceToSqr(mid) <= RANGE * RANGE
                    && player.connection != null && player.connection.hasChannel(Payload.TYPE)) {
                PacketDistributor.sendToPlayer(player, p);
            }
        }
        // a crackle of spark particles at the target end
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, to.x, to.y, to.z, 6, 0.15, 0.15, 0.15, 0.08);
    }
}
