package com.selrino.boss;

import net.minecraft.util.RandomSource;

/**
 * Burst-fire timing for boss pistol work: bursts of random length with short gaps between shots,
 * and longer pauses between bursts (shorter when aggressive).
 */
public final class PistolCadence {

    public enum Style {
        /** Even gaps of 3-4 ticks between shots. */
        STEADY(2, 6, 12, 24, 6, 12),
        /** Pairs of shots with a tight gap, a longer gap between pairs. */
        DOUBLE_TAP(2, 8, 8, 16, 4, 8);

        final int minBurst, maxBurst;
        final int minPause, maxPause;
        final int minPauseAngry, maxPauseAngry;

        Style(
                int minBurst, int maxBurst,
                int minPause, int maxPause,
                int minPauseAngry, int maxPauseAngry
        ) {
            this.minBurst = minBurst;
            this.maxBurst = maxBurst;
            this.minPause = minPause;
            this.maxPause = maxPause;
            this.minPauseAngry = minPauseAngry;
            this.maxPauseAngry = maxPauseAngry;
        }
    }

    private final Style style;
    private final RandomSource random;
    private int burstLeft;
    private int shotInBurst;
    private int wait;
    private boolean aggressive;
    private boolean burstEnded;

    public PistolCadence(
            Style style, RandomSource random
    ) {
        this.style = style;
        this.random = random;
    }

    public Style style() {
        return style;
    }

    /**
     * Call once per tick. true only means the shot may go; fired() must follow an actual shot, or
     * the same burst slot fires again next tick.
     */
    public boolean shouldFire(boolean aggressive) {
        this.aggressive = aggressive;
        // Cleared every tick, so burstEnded() is true only between the last shot and the next
        // shouldFire.
        burstEnded = false;
        if (wait > 0) {
            wait--;
            return false;
        }
        if (burstLeft <= 0) {
            burstLeft = between(style.minBurst, style.maxBurst);
            shotInBurst = 0;
        }
        return true;
    }

    public void fired() {
        burstLeft--;
        shotInBurst++;
        if (burstLeft <= 0) {
            // Uses the aggressive flag from the latest shouldFire call.
            wait = aggressive
                    ? between(style.minPauseAngry, style.maxPauseAngry)
                    : between(style.minPause, style.maxPause);
            burstEnded = true;
        } else {
            // DOUBLE_TAP fires shots at ticks 0, 2, 7, 9, 14…, giving pairs 2 apart with 5 between
            // pairs.
            int gap = style == Style.DOUBLE_TAP
                    ? (shotInBurst % 2 == 1 ? 2 : 5)
                    : between(3, 4);
            wait = gap - 1; // shouldFire() already counted this tick
        }
    }

    /** True right after the last shot of a burst. */
    public boolean burstEnded() {
        return burstEnded;
    }

    private int between(
            int min, int max
    ) {
        // Inclusive on both ends, and needs max >= min.
        return min + random.nextInt(max - min + 1);
    }
}
