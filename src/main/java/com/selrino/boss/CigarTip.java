package com.selrino.boss;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** The cigar's tip, where the smoke comes from — one set of numbers for both sides. */
public final class CigarTip {

    // Where the cigar is held at the mouth, in head model units, and how it is angled
    // (pitch down and yaw out, in radians) and how long it is.
    public static final float MOUTH_X = -1.5f;
    public static final float MOUTH_Y = -1.5f;
    public static final float MOUTH_Z = -3.5f;
    public static final float PITCH_DOWN = 0.17f;
    public static final float YAW_OUT = 0.47f;
    public static final float LENGTH = 4.0f;
    /**
     * Height in blocks from the feet to the head pivot at scale 1; world() scales it with the rest
     * of the offset.
     */
    public static final double NECK = 1.501;

    /** The tip, as a model offset, at the resting pose. */
    public static final Vec3 TIP = headFrame(tipModel());

    // The mouth point, in the same frame as the tip.
    public static final Vec3 MOUTH = headFrame(new Vec3(-0.8, -1.5, -4.8));

    private static Vec3 tipModel() {
        // Tip = held end plus LENGTH along the pitched and yawed direction. Model result is about
        // (-3.29, -0.82, -7.02), so TIP is about (-0.205, 0.051, 0.438) blocks.
        double sinPitch = Math.sin(PITCH_DOWN);
        double cosPitch = Math.cos(PITCH_DOWN);
        double dx = -LENGTH * cosPitch * Math.sin(YAW_OUT);
        double dy = LENGTH * sinPitch;
        double dz = -LENGTH * cosPitch * Math.cos(YAW_OUT);
        // The held end plus the cigar's length along its pitch and yaw.
        return new Vec3(MOUTH_X + dx, MOUTH_Y + dy, MOUTH_Z + dz);
    }

    /** Entity model units into blocks, with Y and Z flipped into the frame `world` takes. */
    private static Vec3 headFrame(Vec3 model) {
        // Model Y points down and the face looks toward -Z; after the flips +Y is up and +Z is
        // forward.
        return new Vec3(model.x / 16.0, -model.y / 16.0, -model.z / 16.0);
    }

    /** A point in scaled-head space -> the world, given where the body is and how the head turns. */
    public static Vec3 world(Vec3 feet, float headYaw, float pitch, float scale, Vec3 local) {
        // Pitch tilts the local point around the head's sideways axis first, then yaw turns it
        // around the vertical.
        double yaw = Math.toRadians(headYaw);
        double p = Math.toRadians(pitch);
        // Yaw 0 faces +Z: forward is (0, 0, 1) and local X maps to world +X.
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        double lx = Math.cos(yaw);
        double lz = Math.sin(yaw);
        double up = local.y * Math.cos(p) - local.z * Math.sin(p);
        double fwd = local.y * Math.sin(p) + local.z * Math.cos(p);
        return new Vec3(
            feet.x + (local.x * lx + fwd * fx) * scale,
            feet.y + (NECK + up) * scale,
            feet.z + (local.x * lz + fwd * fz) * scale);
    }

    /**
     * Where the point hangs now. {@code drop} is how far the model sits below the entity's
     * position, before scaling.
     */
    public static Vec3 at(LivingEntity e, float scale, float partialTick, Vec3 local, double drop) {
        // drop is scaled before it is taken off the interpolated position.
        return world(
            e.getPosition(partialTick).subtract(0, drop * scale, 0),
            e.getViewYRot(partialTick),
            e.getViewXRot(partialTick),
            scale,
            local);
    }

    private CigarTip() {}
}
