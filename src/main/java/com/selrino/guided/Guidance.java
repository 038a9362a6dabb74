/*
 * Rotates a velocity vector toward a target direction by a bounded angle on each call and keeps
 * its length, using only Vec3 arithmetic so no entity is needed.
 */
package com.selrino.guided;

import net.minecraft.world.phys.Vec3;

/**
 * Steering arithmetic for guided rockets, apart from entities so its limit can be checked on plain
 * vectors.
 */
public final class Guidance {

    private Guidance() {}

    /**
     * Turns the velocity toward the target direction by at most maxTurn radians, keeping its
     * speed. A zero velocity or zero target direction leaves the velocity as it is.
     */
    public static Vec3 steer(Vec3 velocity, Vec3 toTarget, double maxTurn) {
        double speed = velocity.length();
        // The tiny thresholds treat near-zero vectors as zero, which avoids dividing by the speed
        // or normalizing a zero target.
        if (speed < 1.0E-9 || toTarget.lengthSqr() < 1.0E-18) {
            return velocity;
        }
        Vec3 from = velocity.scale(1.0 / speed);
        Vec3 to = toTarget.normalize();
        // Clamping the dot product to [-1, 1] keeps acos from returning NaN when rounding pushes
        // it just past 1.
        double angle = Math.acos(Math.max(-1.0, Math.min(1.0, from.dot(to))));
        // When the target is within reach, the result snaps onto it: an angle of 0.1 with maxTurn
        // 0.2 returns the target direction at full speed.
        if (angle <= maxTurn) {
            return to.scale(speed);
        }
        Vec3 axis = from.cross(to);
        if (axis.lengthSqr() < 1.0E-12) {
            // Target straight behind: any axis across the flight turns it.
            axis = from.cross(Math.abs(from.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0));
        }
        axis = axis.normalize();
        // Rodrigues' rotation of the unit direction about the axis (perpendicular to it).
        Vec3 turned = from.scale(Math.cos(maxTurn)).add(axis.cross(from).scale(Math.sin(maxTurn)));
        return turned.normalize().scale(speed);
    }
}
