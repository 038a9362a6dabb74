package com.selrino.boss;

/// Yaw maths for the boss's body facing
///
/// Kept free of Minecraft types
public final class FacingMath {
    /// The direction of an offset as a unit vector in the frame of `bodyYaw`,
    /// as `{sideways, forward}`
    public static float[] relativeInput(double dx, double dz, float bodyYaw) {
        var length = Math.hypot(dx, dz);
        // A zero-length offset has no direction, so it gives {0, 0} instead of dividing by zero
        if (length < 1.0E-9) return new float[]{0, 0};

        var rad = Math.toRadians(bodyYaw);
        var sin = Math.sin(rad);
        var cos = Math.cos(rad);
        // With bodyYaw 0, an offset of (0, 1) gives {0, 1}, straight forward
        return new float[]{(float) ((dx * cos + dz * sin) / length), (float) ((dz * cos - dx * sin) / length)};
    }

    /// The yaw that points along a horizontal offset, in Minecraft's convention (yaw 0 faces +z)
    public static float yawTo(double dx, double dz) {
        // An offset of (0, 1): atan2 gives 90, minus 90 is yaw 0, facing +z
        return (float) Math.toDegrees(Math.atan2(dz, dx)) - 90;
    }

    /// Turn `current` toward `wanted` by at most `maxTurn` degrees, along the SHORT way around
    public static float turn(float current, float wanted, float maxTurn) {
        var difference = wrap(wanted - current);
        // From 170 toward -170 the difference wraps to +20, so it turns through 180 and not back
        // through 0
        return current + Math.max(-maxTurn, Math.min(maxTurn, difference));
    }

    /// Wraps a difference to (-180, 180]
    public static float wrap(float degrees) {
        // Java's % keeps the dividend's sign, so negative inputs land in (-360, 0] before the
        // adjustment
        var difference = degrees % 360;
        if (difference > 180) difference -= 360;
        else if (difference <= -180) difference += 360;
        return difference;
    }

    private FacingMath() {
    }
}
