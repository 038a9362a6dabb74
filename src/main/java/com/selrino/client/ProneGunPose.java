package com.selrino.client;

import com.tacz.guns.api.item.IGun;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Lays the player model down in prone while crawling with a gun: the head and arms are tipped
 * toward horizontal while the arms keep the gun aim.
 */
public final class ProneGunPose {
    public static boolean enabled = true;

    /** Look-pitch range (radians) the prone head is clamped to. */
    public static final float MIN_PITCH = -0.35f;
    public static final float MAX_PITCH = 0.17f;
    /** Offset of the arm pivots at full blend; kept at 0. */
    public static final float LIFT = 0f;
    /** How far the legs splay sideways (roll, radians) at full blend. */
    public static final float LEG_SPREAD = 0.12f;
    /** Drop distance at full blend. */
    public static final float DROP = 0.16f;

    /** Quarter turn about X that tips the standing frame face-down. */
    private static final Quaternionf TO_PRONE =
            new Quaternionf().rotationX(-Mth.HALF_PI);

    /** Fraction of the remaining yaw difference the body turns toward the look each call. */
    static final float BODY_TURN = 0.5f;

    private ProneGunPose() {}

    /**
     * Poses the model prone for a held gun. The head pitch is clamped to
     * {@link #MIN_PITCH}..{@link #MAX_PITCH}, TACZ's standing aim is applied to the arms, and the
     * arms and head are then blended toward the face-down frame by {@code amount}
     * (0 = standing, 1 = prone). The legs straighten and splay by {@link #LEG_SPREAD}.
     */
    public static void crawl(ModelPart head, ModelPart hat, ModelPart body, ModelPart rightArm,
                             ModelPart leftArm, ModelPart rightLeg, ModelPart leftLeg,
                             float headPitchDeg, float amount, StandingAim taczAim) {
        // The clamped pitch is kept in a local, so any pitch the aim callback writes to the head
        // is discarded; the head is blended from this value.
        float xRot = pitch(headPitchDeg);
        // Set before the aim callback so that TACZ sees the clamped pitch on the head it is given.
        head.xRot = xRot;
        // Let TACZ aim the arms as if standing, then mount the result on the prone frame.
        taczAim.aim(rightArm, leftArm, body, head);
        // Runs after the aim so the standing gun pose is what gets tipped face-down; doing it
        // first would let TACZ overwrite the prone rotation.
        applyCrawl(rightArm, amount);
        applyCrawl(leftArm, amount);
        rightArm.z += LIFT * amount;
        leftArm.z += LIFT * amount;
        // The head is blended with zero roll, so any head roll is dropped.
        Vector3f g = prone(xRot, head.yRot, 0f, amount);
        head.xRot = g.x;
        head.yRot = g.y;
        head.zRot = g.z;
        // Must follow the head blend, or the hat keeps the pre-prone rotation.
        hat.copyFrom(head);

        // Straighten the legs and splay them apart.
        for (ModelPart leg : new ModelPart[]{rightLeg, leftLeg}) {
            // At amount 1 the leg pitch and yaw become 0; at 0.5 they are halved.
            leg.xRot *= (1f - amount);
            leg.yRot *= (1f - amount);
            // Roll is overwritten rather than scaled: at full blend the right leg gets +0.12 and
            // the left leg gets -0.12.
            leg.zRot = (leg == rightLeg ? LEG_SPREAD : -LEG_SPREAD) * amount;
        }
    }

    /** Whether this prone pose applies for the given entity's current state. */
    public static boolean lying(LivingEntity entity) {
        // Only a gun in the main hand counts; a gun in the off hand does not trigger the pose.
        return enabled && entity.isVisuallyCrawling()
                && IGun.getIGunOrNull(entity.getMainHandItem()) != null;
    }

    /** Turns the body the fraction {@link #BODY_TURN} of the way toward the look yaw. */
    public static float turnBody(float yBodyRot, float yHeadRot) {
        float diff = Mth.wrapDegrees(yHeadRot - yBodyRot);
        // wrapDegrees picks the short way round. Body 170 and head -170 give a diff of 20, so the
        // result is 180. Gaps under 0.01° are left alone, so the halving stops instead of creeping
        // forever.
        return Math.abs(diff) < 0.01f ? yBodyRot : yBodyRot + diff * BODY_TURN;
    }

    /** The look pitch in radians, clamped to the prone range. */
    public static float pitch(float headPitchDeg) {
        // 45° is 0.785 rad, which clamps to 0.17. -30° is -0.524 rad, which clamps to -0.35.
        return Mth.clamp(headPitchDeg * Mth.DEG_TO_RAD, MIN_PITCH, MAX_PITCH);
    }

    /**
     * Blends a part rotation, given in ZYX order (roll about Z, yaw about Y, pitch about X),
     * toward the face-down frame. The blend runs on quaternions and is converted back to angles.
     */
    public static Vector3f prone(float pitch, float yaw, float roll, float amount) {
        Quaternionf standing = new Quaternionf().rotationZYX(roll, yaw, pitch);
        // The quarter turn is multiplied on the left, so it is applied after the standing
        // rotation, in the parent frame.
        Quaternionf prone = new Quaternionf(TO_PRONE).mul(standing);
        Quaternionf blended = new Quaternionf(standing)
                .slerp(prone, Mth.clamp(amount, 0f, 1f));
        return angles(blended);
    }

    /**
     * Inverse of rotationZYX. Near ±90° yaw, localY.z and localZ.z both tend to 0, so pitch and
     * roll become ill-defined there.
     */
    static Vector3f angles(Quaternionf q) {
        Vector3f localX = q.transform(new Vector3f(1f, 0f, 0f));
        Vector3f localY = q.transform(new Vector3f(0f, 1f, 0f));
        Vector3f localZ = q.transform(new Vector3f(0f, 0f, 1f));

        // The clamp keeps rounding just past ±1 from making asin return NaN.
        float yaw = (float) Math.asin(Mth.clamp(-localX.z, -1f, 1f));
        return new Vector3f(
                (float) Math.atan2(localY.z, localZ.z),
                yaw,
                (float) Math.atan2(localX.y, localX.x));
    }

    /** Blends the arm's current rotation toward the prone frame. */
    public static void apply(ModelPart arm, float progress) {
        Vector3f pose = prone(arm.xRot, arm.yRot, arm.zRot, progress);
        arm.xRot = pose.x;
        arm.yRot = pose.y;
        arm.zRot = pose.z;
    }

    /** Drops the arm's roll, then mounts it on the prone frame. */
    public static void applyCrawl(ModelPart arm, float progress) {
        arm.zRot = 0f;
        apply(arm, progress);
    }

    /** Applies the standing gun-aim pose to the arms. */
    @FunctionalInterface
    public interface StandingAim {
        void aim(ModelPart rightArm, ModelPart leftArm, ModelPart body, ModelPart head);
    }
}
