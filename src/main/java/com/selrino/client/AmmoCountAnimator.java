package com.selrino.client;

import net.minecraft.Util;

/**
 * A display-only counting animation for the HUD ammo readout: when the real
 * count rises, the shown count climbs toward it; when it drops, the display
 * snaps.
 */
public final class AmmoCountAnimator {
    /** Session display state: one gun at a time. */
    private static String key;
    /**
     * Shared by every caller. Asking for a different gun resets the display to its real count.
     */
    private static float shown;
    private static long last;

    /**
     * Record of the most recent count-up: the whole-number bounds, how many
     * whole-number increments were shown, and how long it took (-1 while the
     * count-up is still running). Not read by the animation itself.
     */
    public static volatile int lastFrom = -1, lastTo = -1;
    public static volatile int lastSteps;
    public static volatile int lastMs = -1;

    private static long countStart;
    private static int lastShownInt;

    /** Time (ms) a count-up from zero to the real count takes. */
    private static final float DURATION_MS = 350f;
    /** Lowest count-up rate, in rounds per ms. */
    private static final float MIN_RATE_PER_MS = 0.025f;

    /** Next display value, moving shown toward real. */
    public static float step(float shown, int real, long dtMs) {
        // Rate is real/350 per ms, so 30 rounds count up from 0 in 350 ms. For 5 rounds, 5/350 ≈
        // 0.014 is below the 0.025 floor, so it takes 200 ms. A negative dt is treated as 0.
        if (real <= shown) {
            return real; // drains snap
        }
        // rate scales with the real count, with a floor for small counts
        float rate = Math.max(MIN_RATE_PER_MS, real / DURATION_MS);
        return Math.min(real, shown + rate * Math.max(0, dtMs));
    }

    /** Advances the animation for this gun and returns the count to show. */
    public static int display(String gunKey, int real) {
        long now = Util.getMillis();
        // gunKey must be non-null; the null check is on key.
        if (!gunKey.equals(key)) { // new weapon: no animation from stale state
            key = gunKey;
            shown = real;
        } else {
            if (real > shown) {
                // a new count-up begins when the target changed or the previous one finished
                if (lastTo != real || lastMs >= 0) {
                    lastFrom = (int) Math.floor(shown);
                    lastTo = real;
                    lastSteps = 0;
                    lastMs = -1;
                    countStart = now;
                    lastShownInt = lastFrom;
                }
            }
            // dt runs since the previous call, so after a long gap between calls the count-up
            // completes in a single step.
            shown = step(shown, real, now - last);
            // count shown whole-number increments of the current count-up only
            int shownInt = (int) Math.floor(shown);
            // Counts changes of the floored value. A large jump counts as one step however many
            // rounds it skips.
            if (lastMs < 0 && lastTo == real && shownInt != lastShownInt) {
                lastSteps++;
                lastShownInt = shownInt;
                if (shownInt >= real) {
                    lastMs = (int) (now - countStart);
                }
            }
        }
        last = now;
        return (int) Math.floor(shown);
    }

    private AmmoCountAnimator() {}
}
