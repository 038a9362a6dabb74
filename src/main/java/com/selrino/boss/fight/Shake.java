package com.selrino.boss.fight;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Camera shake: every player near a source gets a shake packet whose
 * strength falls off linearly with distance.
 *
 * <p>{@link #recipients} computes who shakes and how hard;
 * {@link #around} sends the packets.</p>
 */
public final class Shake {

    /** Below this the shake is not sent. */
    static final float MIN = 0.02f;

    private Shake() {}

    /** Strength felt at a distance from the source: the raw strength up
     *  close, fading linearly to nothing at {@code radius}. */
    public static float strengthAt(double distance, float strength, double radius) {
        // With strength 0.5 and radius 24, a distance of 12 gives 0.25; at or beyond the radius it
        // gives 0.
        if (distance >= radius) return 0f;
        return (float) (strength * (1.0 - distance / radius));
    }

    /** Shake length in ticks: 4 ticks at minimum, plus up to 18 more
     *  for a full-strength shake. */
    public static int ticksFor(float strength) {
        // ticksFor(0.25) = 4 + round(4.5) = 9, and full strength gives 22. Negative strengths are
        // treated as 0.
        return 4 + Math.round(Math.max(0f, strength) * 18f);
    }

    /** Every player within {@code radius} who would feel at least
     *  {@link #MIN}, with their strength. Iteration order is the
     *  level's player list. */
    public static Map<ServerPlayer, Float> recipients(ServerLevel level, Vec3 center,
                                                      float strength, double radius) {
        Map<ServerPlayer, Float> out = new LinkedHashMap<>();
        for (ServerPlayer p : level.players()) {
            float s = strengthAt(p.position().distanceTo(center), strength, radius);
            // With strength 0.5 and radius 24, players beyond 23.04 fall below MIN and get no
            // packet.
            if (s >= MIN) out.put(p, s);
        }
        return out;
    }

    /** Shake every nearby player who could feel it. */
    public static void around(ServerLevel level, Vec3 center, float strength, double radius) {
        recipients(level, center, strength, radius).forEach((p, s) ->
                FightNet.send(p, new FightNet.ShakePacket(s, ticksFor(s))));
    }
}
