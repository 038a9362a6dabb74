package com.selrino.boss.fight;

import net.minecraft.world.phys.Vec3;

/** Pure geometry of the fight — no Minecraft state beyond {@link Vec3}. */
public final class FightMath {
    /** Gravity and drag used for thrown boulders. */
    public static final double BOULDER_GRAVITY = 0.05;
    /**
     * throwVelocity must use the same gravity and drag as the boulder's own motion, or throws land
     * off target.
     */
    public static final double BOULDER_DRAG = 0.99;

    private FightMath() {
    }

    /** Whether {@code distance} lies within {@code band} of {@code radius}. */
    public static boolean onRing(double distance, double radius, double band) {
        return Math.abs(distance - radius) <= band;
    }

    /** Distance from {@code p} to the segment a→b. */
    public static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double len2 = ab.lengthSqr();
        // If a and b coincide, the distance to the segment is just the distance to a.
        if (len2 < 1e-9) return p.distanceTo(a);
        // t is clamped to [0,1], so the nearest point never lies beyond either end of the segment.
        double t = Math.max(0, Math.min(1, p.subtract(a).dot(ab) / len2));
        return p.distanceTo(a.add(ab.scale(t)));
    }

    /** The point {@code dist} blocks straight behind a facing. */
    public static Vec3 behind(Vec3 pos, float yaw, double dist) {
        double r = Math.toRadians(yaw);
        // Example: yaw 0 gives a point dist blocks toward -z, and yaw 90 gives one toward +x.
        return new Vec3(pos.x + Math.sin(r) * dist, pos.y, pos.z - Math.cos(r) * dist);
    }

    /** A point beside the target: k in [0,1] maps to a sideways offset from -halfWidth to +halfWidth. */
    public static Vec3 sweep(Vec3 from, Vec3 target, double halfWidth, double k) {
        Vec3 d = target.subtract(from);
        // This is d turned a quarter turn in the horizontal plane. A purely vertical d falls back
        // to +x.
        Vec3 side = new Vec3(-d.z, 0, d.x);
        if (side.lengthSqr() < 1e-9) side = new Vec3(1, 0, 0);
        side = side.normalize();
        // k = 0 gives -halfWidth, k = 0.5 gives the target itself, and k = 1 gives +halfWidth.
        double s = (k * 2 - 1) * halfWidth;
        return target.add(side.scale(s));
    }

    /**
     * Velocity launching a projectile that lands on {@code delta} (relative, blocks)
     * after {@code ticks} under the given gravity/drag, found by stepping the motion
     * forward tick by tick.
     */
    public static Vec3 throwVelocity(Vec3 delta, int ticks, double gravity, double drag) {
        // reach sums drag^i, and sag sums the fall built up before each step. Example: ticks = 2
        // with drag 0.99 and gravity 0.05 gives reach 1.99 and sag 0.05. ticks must be at least 1,
        // because with 0 reach stays 0 and the division gives infinities or NaN.
        double reach = 0, sag = 0, f = 1, fall = 0;
        for (int i = 0; i < ticks; i++) {
            reach += f;
            sag += fall;
            fall = fall * drag + gravity;
            f *= drag;
        }
        return new Vec3(delta.x / reach, (delta.y + sag) / reach, delta.z / reach);
    }

    /**
     * Flashbang strength for a player watching the blast: {@code look} is their
     * view direction, {@code toBang} their eye→bang vector, {@code distance} the
     * raw range (0 = on top of it). Result in 0..1; it falls off with distance and
     * is stronger when looking at the blast.
     */
    public static float flashStrength(Vec3 look, Vec3 toBang, double distance, double range) {
        // Out of range gives 0. A zero-length eye-to-bang vector inside range means the player is
        // on top of the blast, which gives 1.
        if (distance >= range || toBang.lengthSqr() < 1e-9) return distance >= range ? 0f : 1f;
        double facing = look.normalize().dot(toBang.normalize());
        // Even facing away, the facing factor never drops below 0.15.
        double f = Math.max(0.15, Math.min(1.0, (facing + 0.3) / 1.3));
        return (float) (f * (1.0 - distance / range));
    }

    /** Arc flight time by distance: longer lobs hang longer. */
    public static int flightTicks(double distance) {
        // The result is clamped to 12..32 ticks. Example: distance 0 gives 12, distance 20 gives
        // 25, and distance 30 or more gives 32.
        return (int) Math.max(12, Math.min(32, Math.round(10 + distance * 0.75)));
    }
}
