package com.selrino.client;

import com.selrino.ammo.AmmoVariant;

/**
 * The travel of a drawn tracer streak from its source toward its endpoint: distances in blocks,
 * times in milliseconds.
 */
public record TracerStreak(double maxDist, double speedPerMs, long bornMs) {

    /** Streak length in blocks — the visible trail behind the head. */
    public static final double LENGTH = 3.0;
    /** Default start offset from the source, in blocks. */
    public static final double START = 1.2;
    /** How long the streak stays after reaching its endpoint, fading out. */
    public static final long LINGER_MS = 120;

    /** Distance from the source where the streak starts: {@link #START}, at most half the path. */
    public double start() {
        // A 2-block path starts at 1.0 rather than 1.2, so the start never passes the midpoint.
        return Math.min(START, maxDist * 0.5);
    }

    /** Distance of the streak head from the source at {@code nowMs}, capped at the endpoint. */
    public double head(long nowMs) {
        double start = start();
        // Times before bornMs count as zero elapsed, so the head stays at the start.
        return Math.min(maxDist, start + speedPerMs * Math.max(0, nowMs - bornMs));
    }

    /** Distance of the streak's trailing edge — where the drawn line starts. */
    public double tail(long nowMs) {
        // The tail never falls behind the start. A head at 2 with start 1.2 gives a tail at 1.2,
        // not -1.
        return Math.max(start(), head(nowMs) - LENGTH);
    }

    /** The millisecond the head reaches the endpoint. */
    public long arrivalMs() {
        // Speed is floored at 1e-6 to avoid dividing by zero. With maxDist 10, start 1.2 and 0.5
        // blocks/ms, 8.8 / 0.5 = 17.6, rounded up to 18 ms.
        return bornMs + (long) Math.ceil(Math.max(0, maxDist - start()) / Math.max(1e-6, speedPerMs));
    }

    /** Still present for {@link #LINGER_MS} after arrival. */
    public boolean alive(long nowMs) {
        // Inclusive: still alive at exactly arrival + 120 ms.
        return nowMs <= arrivalMs() + LINGER_MS;
    }

    /** 1.0 while travelling, then fading 1→0 across the linger. */
    public float brightness(long nowMs) {
        long pastArrival = nowMs - arrivalMs();
        // 60 ms past arrival gives 0.5; from 120 ms on it stays at 0.
        return pastArrival <= 0 ? 1f : Math.max(0f, 1f - pastArrival / (float) LINGER_MS);
    }

    /** A burning tracer round whose life is no longer than Dragon's Breath's. */
    public static boolean isDragonsBreath(boolean tracerAmmo, boolean burns, int fuseTicks) {
        // Rounds with a fuse longer than Dragon's Breath's maximum life do not count, even if
        // tracer and burning.
        return tracerAmmo && burns && fuseTicks <= AmmoVariant.DRAGONS_BREATH.maxLifeTicks();
    }

    /** Tracer rounds other than Dragon's Breath glow. */
    public static boolean glows(boolean tracerAmmo, boolean burns, int fuseTicks) {
        return tracerAmmo && !isDragonsBreath(tracerAmmo, burns, fuseTicks);
    }

    /** Glowing tracers not fired by the local player are tracked. */
    public static boolean trackEntity(boolean glowing, boolean isLocalPlayersProjectile) {
        return glowing && !isLocalPlayersProjectile;
    }
}
