package com.selrino.client.bossfight;

/**
 * Animation state for one boss bar: the intro slide, the trailing damage ghost, the heavy-hit
 * shake, the phase-marker shatter and the low-HP pulse. All timing runs on the render time
 * {@code t}, in ticks.
 */
public final class BarAnim {
    /** Ticks the whole bar takes to slide in. */
    public static final int INTRO_TICKS = 30;
    /** Ticks the ghost holds at the old HP before draining. */
    public static final int GHOST_HOLD = 10;
    /** Ticks the heavy-hit shake lasts. */
    public static final int SHAKE_TICKS = 8;
    /** Ticks the phase-change shatter plays. */
    public static final int SHATTER_TICKS = 16;
    /** Ghost drain speed: fraction-of-HP per tick. */
    public static final float GHOST_DRAIN = 0.012f;
    /** HP lost over the sampling window, as a fraction of max, that counts as a heavy hit. */
    public static final float HIT_DROP = 0.02f;
    /** HP fraction at or below which the fill pulses. */
    public static final float PULSE_BELOW = 0.30f;

    // Unset until the first update, which takes the current state as-is without shake or shatter.
    private float introStart = Float.NaN;
    private float lastT;
    private float lastProgress;
    private float ghost;
    /**
     * Far-past sentinels keep the ghost hold, shake and shatter idle until a real event sets them:
     * shake() gives 0 and shatter() gives -1.
     */
    private float holdUntil = -1e9f;
    private float shakeUntil = -1e9f;
    private int phase;
    private float shatterStart = -1e9f;
    private float shatterAt;
    // Progress sampled once per whole tick: recent is the last tick's sample, older the one before.
    private long tick;
    private float recent;
    private float older;

    /** {@code t} is the render time in ticks, {@code progress} 0 to 1. */
    public void update(float t, float progress, int phase) {
        if (Float.isNaN(introStart)) {
            introStart = t;
            // First sight: adopt the current phase without playing a shatter for it.
            ghost = progress;
            lastProgress = progress;
            lastT = t;
            this.phase = phase;
            tick = (long) Math.floor(t);
            older = progress;
            recent = progress;
            return;
        }

        long now = (long) Math.floor(t);
        if (now != tick) {
            tick = now;
            // Compare against two samples back, so a hit split across a tick boundary still counts.
            if (older - progress >= HIT_DROP) {
                shakeUntil = t + SHAKE_TICKS;
            }
            older = recent;
            recent = progress;
        }

        if (progress >= ghost) { // Healing (or first frames): follow instantly.
            ghost = progress;
        } else if (progress < lastProgress - 1.0e-5f) { // Damage since last frame: start over.
            holdUntil = t + GHOST_HOLD;
        }
        // Hold, then drain toward the current HP.
        if (t > holdUntil && ghost > progress) {
            // Drains only the time since the later of the last frame and the hold's end, so the
            // rate is per tick, not per frame. A 0.12 gap empties 10 ticks after the hold ends.
            // The max never lets the ghost go below real HP.
            ghost = Math.max(progress, ghost - GHOST_DRAIN * (t - Math.max(lastT, holdUntil)));
        }

        if (phase > this.phase) {
            // Nothing to shatter before phase 1.
            if (this.phase >= 1) {
                shatterStart = t;
                // A jump of several phases at once plays a single shatter, at 0.3.
                shatterAt = phase == 2 ? 0.60f : 0.30f;
            }
            this.phase = phase;
        } else if (phase < this.phase) {
            // Lowering phase makes markerIntact report the markers whole again, with no shatter.
            this.phase = phase; // Phase went back: snap to it.
        }

        lastProgress = progress;
        lastT = t;
    }

    /** Intro curve: 0 before the first update, easing out to 1 over {@link #INTRO_TICKS}. */
    public float intro(float t) {
        if (Float.isNaN(introStart)) {
            return 0f;
        }
        float x = Math.clamp((t - introStart) / INTRO_TICKS, 0f, 1f);
        // Halfway through, at x = 0.5, this gives 0.875.
        return 1f - (1f - x) * (1f - x) * (1f - x); // easeOutCubic
    }

    /** The fill the bar actually shows: real HP times the intro slide. */
    public float shown(float t, float progress) {
        return progress * intro(t);
    }

    public float ghost() {
        return ghost;
    }

    /** Heavy-hit shake strength, 1 to 0 over {@link #SHAKE_TICKS}. */
    public float shake(float t) {
        // Four ticks before shakeUntil this is 0.5.
        return Math.clamp((shakeUntil - t) / SHAKE_TICKS, 0f, 1f);
    }

    /**
     * Whether the phase marker at {@code threshold} is still intact: a marker at 0.5 or above
     * breaks at phase 2, a lower one at phase 3.
     */
    public boolean markerIntact(float threshold) {
        int breaksAt = threshold >= 0.5f ? 2 : 3;
        return phase < breaksAt;
    }

    /** 0 to 1 while the phase shatter still runs, otherwise -1. */
    public float shatter(float t) {
        float s = (t - shatterStart) / SHATTER_TICKS;
        // -1 rather than 0 tells "not running" apart from the shatter's first frame.
        return s >= 0f && s <= 1f ? s : -1f;
    }

    /** Position of the marker that last shattered: 0.6 on reaching phase 2, otherwise 0.3. */
    public float shatterAt() {
        return shatterAt;
    }

    /** Low-HP pulse: 0 above {@link #PULSE_BELOW}, otherwise oscillating between 0 and 1. */
    public float pulse(float t, float progress) {
        if (progress > PULSE_BELOW) {
            return 0f;
        }
        // sin(t * 0.55) repeats about every 11.4 ticks.
        return 0.5f + 0.5f * (float) Math.sin(t * 0.55f);
    }

    public int phase() {
        return phase;
    }
}
