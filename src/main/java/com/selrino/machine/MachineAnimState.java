package com.selrino.machine;

/**
 * Shared client-side machine animation state: an active machine ramps its speed toward 1 and the
 * accumulated {@linkplain #time animation time} advances with it, so the animation eases up, runs
 * at a steady speed while active, and eases out to a smooth stop when the machine goes idle.
 */
public final class MachineAnimState {
    private static final float ACCEL = 0.08f;
    private static final float MIN = 0.001f;

    private float speed;
    private float prevSpeed;
    private double time;
    private double prevTime;

    /** Per-client-tick update; {@code working} is whether this machine should animate this tick. */
    public void tick(boolean working) {
        // Snapshot before updating so the partial-tick interpolation runs from last tick's values.
        prevSpeed = speed;
        prevTime = time;
        // Each tick closes 8% of the gap to the target: starting at rest, speed is 0.08 after one
        // tick and about 0.15 after two.
        speed += ((working ? 1f : 0f) - speed) * ACCEL;
        // Snap to zero so the decay ends and time stops advancing once idle.
        if (speed < MIN)
            speed = 0f;
        time += speed;
    }

    /** Continuous animation time at the frame's partial tick (frame-smooth interpolation). */
    public double time(float partialTick) {
        return prevTime + (time - prevTime) * partialTick;
    }

    /** Current ramp speed (0–1) at the frame's partial tick, for blending a stopping animation. */
    public float speed(float partialTick) {
        return prevSpeed + (speed - prevSpeed) * partialTick;
    }

    public double time() {
        return time;
    }

    public double prevTime() {
        return prevTime;
    }

    public float speed() {
        return speed;
    }
}
