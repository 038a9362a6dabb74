package com.selrino.client.mob;

import com.tacz.guns.api.entity.IGunOperator;
import com.selrino.mob.tactical.TacticalMob;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

/**
 * Pose code for the machine family.
 *
 * The legs are inverse kinematic: each leg is a thigh, shin and foot
 * chain whose joint angles are solved from where the foot has to sit.
 * The foot slides back under the hip while planted and is carried
 * forward with a lift during the swing.
 */
public final class MachineAnimations {

    private static final float DEG = (float) (Math.PI / 180.0);
    private static final float TWO_PI = (float) (Math.PI * 2.0);

    /** Gait tuning for one machine family. */
    private record Gait(float cycle, float stance, float lift, float dip, float shift, float twist,
            float armSwing, float stomp) {
        /** Half the foot travel over one step. */
        float stride() {
            // Foot travel runs from -stride to +stride, so a full sweep is twice this. WALKER
            // gives 2 × 0.56 × 5.0 = 5.6 and COLOSSUS gives 2 × 0.62 × 5.6 ≈ 6.94.
            return 2.0f * stance * cycle;
        }
    }

    /** Nimble bipeds: deep stance, a clear swing lift, tall strides. */
    private static final Gait WALKER = new Gait(5.0f, 0.56f, 4.0f, 0.90f, 0.80f, 0.070f, 0.0f, 0.0f);
    /** Heavy siege walkers: slow, planted, stomping steps. */
    private static final Gait COLOSSUS = new Gait(5.6f, 0.62f, 4.5f, 1.10f, 1.30f, 0.045f, 0.22f, 1.5f);

    /** Set after the first failed gun operator call; recoil is not retried. */
    private static boolean recoilBroken;

    /* ---------------------------------------------------------------- */
    /* Walker                                                           */
    /* ---------------------------------------------------------------- */

    public static <T extends Mob> void walker(TacticalBoneModel<T> m, T mob, float limbSwing,
            float amount, float age, float headYaw, float headPitch, boolean aiming) {
        boolean tracking = aiming || mob.getTarget() != null;
        // Gait weight reaches 1 at amount 0.625, and amount 0.5 gives 0.8. Idle motion fades out
        // by 1 - w.
        float w = Math.min(1f, amount * 1.6f);
        float yaw = headYaw * DEG;
        float pitch = headPitch * DEG;
        // The gun operator is queried only while tracking.
        float recoil = tracking ? recoil(mob) : 0f;
        float twist = gait(m, WALKER, limbSwing, w, age);
        float idle = 1f - w;

        m.part("torso").ifPresent(t -> t.y += Mth.sin(age * 0.09f) * 0.25f * idle);

        // The torso takes 55% of the clamped yaw and the head takes the rest, so the two sum to
        // yaw. Yaw 2.0 rad gives torso 0.66 and head 1.34.
        float torsoYaw = tracking ? Mth.clamp(yaw, -1.2f, 1.2f) * 0.55f : 0f;
        m.rot("torso", 0.05f * w, torsoYaw - twist * 0.6f, 0f);
        float headRel = tracking ? yaw - torsoYaw : scan(mob, age, 0.75f);
        // The head adds back the 0.6 twist share taken off the torso, so the hip twist does not
        // reach the summed head yaw.
        m.rot("head", tracking ? pitch * 0.8f : Mth.sin(age * 0.05f) * 0.05f, headRel + twist * 0.6f, 0f);

        m.rot("gun_arm", tracking ? pitch - recoil * 0.07f : 0.1f + Mth.sin(age * 0.07f) * 0.02f,
                tracking ? yaw - torsoYaw : 0f, 0f);
        // At full recoil the arm shifts 1.6 along z.
        m.part("gun_arm").ifPresent(a -> a.z += recoil * 1.6f);
        // The empty guide arm swings with the stride.
        m.rot("left_arm",
                -Mth.cos(TWO_PI * limbSwing / WALKER.cycle()) * 0.18f * w
                        + Mth.sin(age * 0.06f) * 0.02f * idle,
                0f, 0f);
        m.rot("left_forearm", Mth.sin(age * 0.11f) * 0.04f * idle, 0f, 0f);
        m.rot("antenna", Mth.sin(age * 0.2f) * 0.05f + 0.06f * w, 0f, 0f);
    }

    /* ---------------------------------------------------------------- */
    /* Siege colossus                                                   */
    /* ---------------------------------------------------------------- */

    public static <T extends Mob> void colossus(TacticalBoneModel<T> m, T mob, float limbSwing,
            float amount, float age, float headYaw, float headPitch, boolean aiming) {
        // The rocket pose is used only when action() is 1. Other values, and mobs that are not a
        // TacticalMob, use the carry pose.
        boolean rockets = mob instanceof TacticalMob t && t.action() == 1;
        boolean tracking = aiming || mob.getTarget() != null;
        float w = Math.min(1f, amount * 1.6f);
        float yaw = headYaw * DEG;
        float pitch = headPitch * DEG;
        float recoil = tracking ? recoil(mob) : 0f;
        float idle = 1f - w;
        float twist = gait(m, COLOSSUS, limbSwing, w, age);

        // Idle rumble while standing.
        m.part("torso").ifPresent(t -> t.y += Mth.sin(age * 0.06f) * 0.35f * idle);

        float torsoYaw = tracking ? Mth.clamp(yaw, -1.0f, 1.0f) * 0.50f : 0f;
        m.rot("torso", 0.03f * w + recoil * 0.015f, torsoYaw - twist * 0.7f, 0f);
        float headRel = tracking ? yaw - torsoYaw : scan(mob, age, 0.9f);
        m.rot("head", tracking ? pitch * 0.7f : Mth.sin(age * 0.04f) * 0.03f, headRel + twist * 0.7f, 0f);

        float armSwing = -Mth.cos(TWO_PI * limbSwing / COLOSSUS.cycle()) * COLOSSUS.armSwing() * w;
        float shake = 0f;

        if (rockets) {
            m.rot("right_arm", -1.35f + pitch - recoil * 0.10f, tracking ? yaw - torsoYaw : 0f, 0f);
            m.rot("left_arm", -1.10f + pitch, 0f, 0f);
            m.rot("pod", -0.4f, 0f, 0f);
        } else {
            // The arm is lowered whenever the mob is not aiming, even while a target is tracked.
            float lowered = aiming ? 0f : 0.20f;
            m.rot("right_arm", pitch + lowered - armSwing * 0.6f - recoil * 0.04f + shake,
                    tracking ? yaw - torsoYaw : 0f, shake);
            m.rot("left_arm", armSwing + Mth.sin(age * 0.05f) * 0.015f * idle, 0f, 0f);
            m.rot("pod", Mth.sin(age * 0.07f) * 0.02f * idle, 0f, 0f);
        }
        // This applies in both poses. At full recoil the arm moves 0.6 along z.
        m.part("right_arm").ifPresent(a -> a.z += recoil * 0.6f);
    }

    /* ---------------------------------------------------------------- */
    /* Shared inverse kinematics gait                                   */
    /* ---------------------------------------------------------------- */

    /**
     * Drives both leg chains and the pelvis, returns the hip twist so the
     * torso counter rotation can follow.
     *
     * During stance the foot slides linearly back under the hip; during
     * swing it eases forward again with a sine lift.
     */
    private static <T extends Mob> float gait(TacticalBoneModel<T> m, Gait g, float limbSwing,
            float w, float age) {
        // Phase runs over [0, 1) per cycle, also for negative limbSwing. The left leg runs half a
        // cycle ahead, so p = 2.3 gives right 0.3 and left 0.8.
        float p = limbSwing / g.cycle();
        float phaseR = p - (float) Math.floor(p);
        float phaseL = p + 0.5f - (float) Math.floor(p + 0.5f);

        float half = g.stance() * 0.5f;
        // The pelvis dips twice per cycle. The dip is zero at each foot's mid-stance and full a
        // quarter cycle either side. For WALKER it is zero at 0.28 and 0.78, and 0.9 × w at 0.03
        // and 0.53.
        float dip = g.dip() * (0.5f - 0.5f * (float) Math.cos(4f * (float) Math.PI * (phaseR - half))) * w;
        float impact = 0f;
        if (g.stomp() > 0f) {
            // Phase 0 is touchdown, so each landing drops the pelvis by stomp × w and the drop
            // fades linearly to nothing 0.12 of a cycle later. COLOSSUS at phase 0.06 gives 0.75 ×
            // w. WALKER has no stomp.
            impact = Math.max(Math.max(0f, 1f - phaseR / 0.12f), Math.max(0f, 1f - phaseL / 0.12f))
                    * g.stomp() * w;
        }
        // The side shift is -shift at the right foot's mid-stance and +shift at the left's.
        float shift = -g.shift() * (float) Math.cos(TWO_PI * (phaseR - half)) * w;
        // (1 + stance) / 2 equals half + 0.5, the left foot's mid-stance, where twist is -g.twist.
        // It is +g.twist at the right foot's mid-stance.
        float twist = -g.twist() * (float) Math.cos(TWO_PI * (phaseR - (1f + g.stance()) * 0.5f)) * w;

        float pelvisDown = dip + impact;
        m.part("pelvis").ifPresent(pv -> {
            pv.y += pelvisDown;
            pv.x += shift;
        });
        m.rot("pelvis", 0f, twist, 0f);

        // Both legs subtract the same pelvis drop from their ankle target, so a lowered hip bends
        // the knees instead of sinking the feet.
        leg(m, "right", g, phaseR, pelvisDown, w);
        leg(m, "left", g, phaseL, pelvisDown, w);
        // Callers counter rotate the torso by part of this and add it back on the head.
        return twist;
    }

    private static <T extends Mob> void leg(TacticalBoneModel<T> m, String side, Gait g,
            float phase, float pelvisDown, float w) {
        ModelPart thigh = m.part(side + "_leg").orElse(null);
        ModelPart shin = m.part(side + "_shin").orElse(null);
        ModelPart foot = m.part(side + "_foot").orElse(null);
        // A leg needs all three parts. Without them the leg and its pistons keep their pose.
        if (thigh == null || shin == null || foot == null) return;

        // Current ankle position relative to the hip joint.
        float lt = shin.y;
        // Segment lengths come from the child pivots: shin.y is the thigh length and foot.y is the
        // shin length.
        float ls = foot.y;
        float aT = thigh.xRot;
        float aS = aT + shin.xRot;
        // The rotations are read before they are overwritten below, so the rest target follows the
        // pose the leg has on entry. Angles run from +y toward +z.
        float y0 = lt * (float) Math.cos(aT) + ls * (float) Math.cos(aS);
        float z0 = lt * (float) Math.sin(aT) + ls * (float) Math.sin(aS);

        float s = g.stride();
        float dy = 0f;
        float pitch = 0f;
        float dz;
        if (phase < g.stance()) {
            // During stance the foot moves linearly from -stride to +stride.
            float u = phase / g.stance();
            dz = -s + 2f * s * u;
        } else {
            // During swing the foot is cosine-eased from +stride back to -stride. A half-sine lift
            // peaks at mid-swing, with the foot pitched -0.45 at that point.
            float u = (phase - g.stance()) / (1f - g.stance());
            float e = 0.5f - 0.5f * (float) Math.cos(Math.PI * u);
            dz = s - 2f * s * e;
            float lift = (float) Math.sin(Math.PI * u);
            dy = -g.lift() * lift;
            pitch = -0.45f * lift;
        }

        // Where the ankle has to sit relative to the hip, blended toward
        // the rest pose while the walker stands still.
        float ty = y0 - pelvisDown + dy * w;
        float tz = z0 + dz * w;
        float dist = (float) Math.sqrt(ty * ty + tz * tz);
        // The clamp keeps the triangle solvable and stops the knee from locking straight or
        // folding flat. An unreachable target is pulled in along its own direction. With lengths 6
        // and 5, reach stays within [1.05, 10.95].
        float reach = Mth.clamp(dist, Math.abs(lt - ls) + 0.05f, lt + ls - 0.05f);
        float beta = (float) Math.atan2(tz, ty);
        // This is the law of cosines for the hip angle. The clamp stops rounding from feeding acos
        // a value outside [-1, 1], which would give NaN.
        float alpha = (float) Math.acos(Mth.clamp(
                (lt * lt + reach * reach - ls * ls) / (2f * lt * reach), -1f, 1f));
        // Knee-forward solution.
        float thighRot = beta - alpha;
        float ky = lt * (float) Math.cos(thighRot);
        float kz = lt * (float) Math.sin(thighRot);
        // The ankle sits at the clamped reach, which can differ from the requested target.
        float ay = reach * (float) Math.cos(beta);
        float az = reach * (float) Math.sin(beta);
        float shinWorld = (float) Math.atan2(az - kz, ay - ky);

        thigh.xRot = thighRot;
        // Shin rotation is relative to the thigh. The foot then adds -shinWorld, so the chain sums
        // to just the swing pitch and the foot stays level in stance.
        shin.xRot = shinWorld - thighRot;
        // Level foot, tilted while lifted in the swing.
        foot.xRot = -shinWorld + pitch * w;

        ModelPart cyl = m.part(side + "_cyl").orElse(null);
        ModelPart rod = m.part(side + "_rod").orElse(null);
        if (cyl != null && rod != null) {
            piston(shin, cyl, rod);
        }
    }

    /**
     * Aims the cylinder at the rod's anchor as carried by the shin, and
     * the rod back at the cylinder pivot in the shin's frame.
     */
    private static void piston(ModelPart shin, ModelPart cyl, ModelPart rod) {
        float s = shin.xRot;
        float cs = (float) Math.cos(s);
        float sn = (float) Math.sin(s);
        // The rod pivot is taken in the shin's frame and rotated by shin.xRot into the frame that
        // holds the shin and cylinder pivots.
        float ty = shin.y + rod.y * cs - rod.z * sn;
        float tz = shin.z + rod.y * sn + rod.z * cs;
        cyl.xRot = (float) Math.atan2(tz - cyl.z, ty - cyl.y);
        float dy = cyl.y - shin.y;
        float dz = cyl.z - shin.z;
        // This inverse rotation expresses the cylinder pivot in the shin's frame, where the rod
        // lives.
        float sy = dy * cs + dz * sn;
        float sz = -dy * sn + dz * cs;
        rod.xRot = (float) Math.atan2(sz - rod.z, sy - rod.y);
    }

    /* ---------------------------------------------------------------- */
    /* Shared helpers                                                   */
    /* ---------------------------------------------------------------- */

    /**
     * Smooth, slow searching scan between fixed random glances. Seeded from
     * the mob id and age so the render state stays pure.
     */
    private static float scan(Mob mob, float age, float amplitude) {
        // A new glance target comes every 50 age units. The turn takes the first quarter of that
        // (12.5) and then holds. At age 110: k is 2, f is 0.2, and e is 0.8, smoothed to 0.896.
        float t = age / 50f;
        int k = (int) Math.floor(t);
        float f = t - k;
        float e = Mth.clamp(f * 4f, 0f, 1f);
        e = e * e * (3f - 2f * e);
        // The result stays within ±amplitude, and the same mob id and age always give the same
        // value.
        return Mth.lerp(e, rnd(mob.getId(), k), rnd(mob.getId(), k + 1)) * amplitude;
    }

    private static float rnd(int id, int k) {
        // Int arithmetic wraps on overflow. The unsigned shifts fold the high bits into the low 16
        // used below.
        int h = k * 374761393 + id * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        // The low 16 bits map 0..65535 onto -1..1.
        return (h & 0xFFFF) / 32767.5f - 1f;
    }

    /** Recoil strength from the gun operator's shoot cooldown, 0 to 1. */
    private static float recoil(Mob mob) {
        // The flag is static and never reset, so one failure stops recoil for every mob.
        if (recoilBroken) return 0f;
        try {
            long cooldown = IGunOperator.fromLivingEntity(mob).getSynShootCoolDown();
            // A cooldown of 60 gives 0.5, and 120 or more gives 1.
            return Mth.clamp(cooldown / 120f, 0f, 1f);
        } catch (Throwable t) {
            recoilBroken = true;
            return 0f;
        }
    }

    private MachineAnimations() {
    }
}
