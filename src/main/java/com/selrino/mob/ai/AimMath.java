/*
 * Stateless aiming helpers: pitch and yaw toward a point, a lead offset for a moving target, and
 * an aim spread and reaction delay that depend on difficulty. Each result depends only on the
 * arguments.
 */
package com.selrino.mob.ai;

import net.minecraft.world.Difficulty;
import net.minecraft.world.phys.Vec3;

/**
 * Pure aiming arithmetic shared by gunner mobs and the Commando boss, kept free of entities so the
 * same numbers drive every shooter.
 */
public final class AimMath {

    private AimMath() {}

    /**
     * {pitch, yaw} in degrees from one point to another, in the convention IGunOperator.shoot
     * takes: pitch is negative when looking up, yaw 0 faces south (+Z).
     */
    public static float[] angles(Vec3 from, Vec3 to) {
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // The angle is measured against the horizontal distance, so a target 10 blocks away and 10
        // blocks up gives a pitch of -45.
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
        // atan2(dz, dx) measures from +X, and subtracting 90 moves zero to +Z: a target due south
        // (dx 0, dz 1) gives 90 - 90 = 0.
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0f;
        return new float[]{pitch, yaw};
    }

    /**
     * Moves the aim point by the target's velocity over the bullet's flight time. TACZ gives the
     * bullet speed in blocks per second while velocities are per tick, so the flight takes
     * distance / (speed / 20) ticks; a speed of zero or less leaves the point as it is.
     */
    public static Vec3 lead(Vec3 aimPoint, Vec3 targetVelocity, double distance, float bulletSpeed) {
        if (bulletSpeed <= 0f) {
            return aimPoint;
        }
        // Example: at distance 40 and speed 400 the bullet covers 20 blocks a tick, so the lead is
        // 2 ticks of target motion.
        double flightTicks = distance / (bulletSpeed / 20.0);
        // The vertical velocity is ignored, so only horizontal motion is led.
        return aimPoint.add(targetVelocity.x * flightTicks, 0.0, targetVelocity.z * flightTicks);
    }

    /** Standard deviation of the aim error in degrees: harder worlds aim tighter. */
    public static float spreadDegrees(Difficulty difficulty) {
        return switch (difficulty) {
            // PEACEFUL uses EASY's values; a switch expression over the enum must cover every
            // Difficulty constant.
            case PEACEFUL, EASY -> 4.0f;
            case NORMAL -> 2.5f;
            case HARD -> 1.5f;
        };
    }

    /** Ticks a shooter must keep its target in sight before the first shot. */
    public static int reactionTicks(Difficulty difficulty) {
        return switch (difficulty) {
            case PEACEFUL, EASY -> 20;
            case NORMAL -> 12;
            case HARD -> 6;
        };
    }
}
