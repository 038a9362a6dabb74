package com.selrino.boss.henry;

import com.selrino.SelriNo;

import io.netty.buffer.ByteBuf;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The boss's voice lines. The wire carries only a line id; the client handles it
 * through its installed sink. Pacing lives in {@link Gate}: story lines always play
 * (and hold off other barks briefly); flavor barks are spaced out.
 */
public final class HenryVoice {

    /** Spoken-line catalog; each entry carries its length in ticks. */
    public enum Line {
        /**
         * The ordinal is the wire id, so server and client need the same order. Appending entries
         * keeps existing ids.
         */
        INTRO_1     (88),
        INTRO_2    (144),
        PHASE2     (126),
        PHASE3     (104),
        PHASE4      (84),
        QUENCH     (74),
        FARADAY    (82),
        WAVE        (40),
        DEBRIS      (70),
        ORBS        (40),
        SWEEP       (40),
        COILGUN     (40),
        EMP         (40),
        KILL        (54),
        DEATH       (78);

        public final int ticks;

        Line(int ticks) {
            this.ticks = ticks;
        }

        public String id() {
            // Locale.ROOT keeps the lowercase result independent of the default locale.
            return name().toLowerCase(Locale.ROOT);
        }

        /** Story lines always play; flavor barks may be dropped. */
        public boolean important() {
            return switch (this) {
                case WAVE, DEBRIS, ORBS, SWEEP, COILGUN, EMP -> false;
                default -> true;
            };
        }

        public static Line byId(int ordinal) {
            Line[] all = values();
            // floorMod wraps any id into range, including the negative values a signed byte read
            // produces.
            return all[Math.floorMod(ordinal, all.length)];
        }
    }

    public record Payload(int line) implements CustomPacketPayload {
        public static final Type<Payload> TYPE = new Type<>(
                SelriNo.id("henry_voice"));
        /**
         * Sent as one byte. readByte returns -128..127, which byId wraps into range.
         */
        public static final StreamCodec<ByteBuf, Payload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> buf.writeByte(p.line),
                buf -> new Payload(buf.readByte()));

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static final double RANGE = 96.0;

    public static volatile Consumer<Payload> clientSink = p -> {};

    /** Cooldown machinery: importance policy over a tick clock. */
    public static final class Gate {
        /** Flavor barks stay quiet this long after any story line. */
        public static final int AFTER_STORY = 100;
        /** Minimum spacing between two flavor barks. */
        public static final int BARK_GAP = 160;

        /**
         * Long.MIN_VALUE lets the first bark through.
         */
        private long next = Long.MIN_VALUE;

        /** Should a line of this importance play at {@code now}? An odd {@code roll} drops a flavor bark. */
        public boolean allow(boolean important, long now, int roll) {
            if (important) {
                // max keeps a later bark deadline. A bark at 0 sets next to 160, and a story line
                // at 50 gives max(160, 150) = 160.
                next = Math.max(next, now + AFTER_STORY);
                return true;
            }
            if (now < next) return false;
            // A dropped bark does not move next, so the following bark can try again at once.
            if ((roll & 1) == 1) return false;
            next = now + BARK_GAP;
            return true;
        }
    }

    /** Fan the line id out to nearby players; those without the channel are skipped. */
    public static void send(ServerLevel level, Entity speaker, Line line) {
        Payload p = new Payload(line.ordinal());
        for (ServerPlayer pl : level.players()) {
            // The negated test skips NaN distances. The range matches HenryFx.RANGE.
            if (!(pl.distanceToSqr(speaker) <= RANGE * RANGE)) continue;
            if (pl.connection != null && pl.connection.hasChannel(Payload.TYPE)) {
                PacketDistributor.sendToPlayer(pl, p);
            }
        }
    }

    private HenryVoice() {}
}
