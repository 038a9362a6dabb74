/*
 * Poses a player-shaped tactical mob each frame in a fixed order: the vanilla walk animation from
 * super.setupAnim, then GunPoses, then commando overlays chosen by mob.action(), then role
 * overlays, then the outer skin layers copied from their base parts. Each stage overwrites
 * rotations set by the stages before it, so the last writer of a part wins. Boss poses are timed
 * by the ticks since the action started (age minus actionStart), which splits several actions into
 * phases. The walk arm swing is saved before any overlay runs, so the walk-away poses can restore
 * it later.
 */
package com.selrino.client.mob;

import com.tacz.guns.api.item.IGun;
import com.selrino.boss.CommandoSteve;
import com.selrino.mob.tactical.TacticalMob;
import com.selrino.mob.tactical.TacticalSpec;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * Player-shaped model for tactical mobs: shared gun poses, the
 * commando's and boss action poses, and role-specific overlays on top of
 * the vanilla animation.
 */
public class TacticalPlayerModel extends PlayerModel<TacticalMob> {

    // Boss action ids, as reported by TacticalMob.action().
    static final int TAUNT = 4, SLAM = 5,
            DASH = 6, SHADES = 7,
            SPIN = 8, STRIKE = 9,
            ROLL_LEFT = 10, ROLL_RIGHT = 11,
            PUFF = 12, CROSS = 13,
            WALK_AWAY = 14, ROLL_BACK = 15,
            ASCEND = 16, LEAP = 17,
            LASER = 18, FLASHBANG = 19,
            CLAYMORE = 20, QUAKE = 21,
            BOULDER = 22, CHARGE = 23,
            JUDGMENT = 24, BLINK = 25,
            BEAM = 26, POWER = 27,
            STUNNED = 28;

    public TacticalPlayerModel(ModelPart root) {
        super(root, false); // wide (non-slim) arms
    }

    @Override
    public void setupAnim(TacticalMob mob, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        boolean commando = mob instanceof CommandoSteve;
        // Set before super.setupAnim because the vanilla animation reads crouching while posing
        // the body and legs. Setting it afterwards would not change this frame. It is assigned
        // every frame, so it stays false for non-commando mobs and for every commando action other
        // than 3.
        crouching = commando && mob.action() == 3;
        super.setupAnim(mob, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // Capture the walk swing before the action poses overwrite the
        // arms; the walk-away poses reuse it.
        float walkR = rightArm.xRot;
        float walkL = leftArm.xRot;
        // Runs after the vanilla animation and before the commando and role overlays, so those
        // overlays replace any gun arm pose they touch.
        GunPoses.apply(this, mob, ageInTicks);
        if (commando) {
            commandoPose(mob, ageInTicks, walkR, walkL);
        }

        // Role-specific overlays.
        var role = mob.spec().role();
        // The role checks come after the commando poses and overwrite the arms they set. RIOT and
        // MEDIC apply only while action() is 1. HEAVY applies on every action.
        if (role == TacticalSpec.Role.RIOT
                && mob.action() == 1) {
            // raise the shield arm
            leftArm.xRot = -0.35f;
            leftArm.yRot = 0.55f;
            leftArm.zRot = 0f;
        } else if (role == TacticalSpec.Role.MEDIC
                && mob.action() == 1) {
            // work swings between -0.15 and 0.15 at 0.5 rad per tick, and the arms take it with
            // opposite signs. For example, work = 0.15 gives a right arm at -1.05 and a left arm
            // at -1.35, an alternating motion.
            float work = Mth.sin(ageInTicks * 0.5f) * 0.15f;
            rightArm.xRot = -1.2f + work;
            leftArm.xRot = -1.2f - work;
            rightArm.yRot = -0.2f;
            leftArm.yRot = 0.2f;
            head.xRot = 0.5f;
        } else if (role == TacticalSpec.Role.HEAVY) {
            // slight forward lean
            body.xRot = 0.08f;
        }
        hat.copyFrom(head); // hat follows the head pose
        // Outer layers follow their base parts.
        jacket.copyFrom(body);
        // Every copyFrom must stay after all the overlays above. Moved earlier, the sleeves, pants
        // and jacket would keep the vanilla or gun pose while the base parts show the action pose.
        leftSleeve.copyFrom(leftArm);
        rightSleeve.copyFrom(rightArm);
        leftPants.copyFrom(leftLeg);
        rightPants.copyFrom(rightLeg);
    }

    /** Commando overlays: dual-pistol aim and carry, the raised right
     *  arm for action 2, and the boss action poses otherwise. */
    private void commandoPose(TacticalMob mob, float age, float walkR, float walkL) {
        int action = mob.action();
        boolean pistols = mob.getOffhandItem().getItem() instanceof IGun;
        // The checks run in order: pistols in both hands on action 0, then action 2, then bossPose
        // for every other case. Action 0 without an offhand gun, and actions 1 and 3, reach
        // bossPose and fall to its default branch, which leaves the pose unchanged.
        if (pistols && action == 0) {
            if (mob.isAiming()) {
                // -PI/2 holds the arm straight forward, and adding head.xRot makes it follow the
                // head's pitch. The right arm only gets its yaw adjusted here, so the two arms
                // converge.
                leftArm.xRot = (float) -Math.PI / 2 + head.xRot;
                leftArm.yRot = 0.1f + head.yRot;
                rightArm.yRot = head.yRot - 0.1f; // converge
            } else {
                // Copies whatever pitch the right arm holds after GunPoses, so both arms swing
                // together.
                leftArm.xRot = rightArm.xRot; // carry, in step, slightly out
                leftArm.yRot = 0.1f;
            }
        } else if (action == 2) {
            rightArm.xRot = -2.9f + Mth.sin(age * 0.4f) * 0.1f;
            rightArm.yRot = 0;
            rightArm.zRot = 0.1f;
        } else bossPose(action, age, age - mob.actionStart(), walkR, walkL);
    }

    /**
     * since counts ticks from the start of the action and may be fractional, because age includes
     * partial ticks. p is a shared sway in the range -1 to 1, used by several poses for small
     * oscillations.
     */
    private void bossPose(int action, float age, float since, float walkR, float walkL) {
        float p = Mth.sin(age * 0.6f);
        switch (action) {
            case TAUNT -> { // arms spread overhead
                rightArm.xRot = -2.5f;
                leftArm.xRot = -2.5f;
                rightArm.zRot = 0.9f + p * 0.08f;
                leftArm.zRot = -0.9f - p * 0.08f;
                rightArm.yRot = 0.3f;
                leftArm.yRot = -0.3f;
                body.xRot = -0.08f;
                head.xRot = -0.25f;
            }
            case SLAM -> { // overhead slam
                rightArm.xRot = -3.0f;
                leftArm.xRot = -3.0f;
                rightArm.zRot = 0.25f;
                leftArm.zRot = -0.25f;
                rightLeg.xRot = -0.7f;
                leftLeg.xRot = -0.5f;
                head.xRot = 0.3f;
            }
            case DASH -> { // leaning dash
                body.xRot = 0.45f;
                head.xRot = -0.3f;
                rightArm.xRot = 0.9f;
                leftArm.xRot = 0.9f;
                rightArm.zRot = 0.2f;
                leftArm.zRot = -0.2f;
                rightLeg.xRot = -0.6f;
                leftLeg.xRot = 0.5f;
            }
            case SHADES -> { // right hand up to the face
                rightArm.xRot = -2.3f;
                rightArm.yRot = -0.55f;
                rightArm.zRot = 0.2f;
                // Only the positive half of p raises the chin, so head.xRot moves between 0.2 and
                // -0.1 and rests at 0.2 for half of each cycle.
                head.xRot = 0.2f + Math.max(0f, p) * -0.3f; // chin tilt
                leftArm.xRot = -0.2f;
            }
            case SPIN -> { // arms held out level
                rightArm.xRot = -1.57f;
                leftArm.xRot = -1.57f;
                rightArm.yRot = -1.2f;
                leftArm.yRot = 1.2f;
                rightArm.zRot = 0f;
                leftArm.zRot = 0f;
            }
            case STRIKE -> { // left arm raised, right arm aims
                // From tick 10 on, the strike hands over to the walk-away pose. break leaves the
                // switch before the strike arms are written.
                if (since >= 10f) { // walk away after the strike
                    walkAway(walkR, walkL);
                    break;
                }
                leftArm.xRot = -2.6f;
                leftArm.yRot = 0.7f;
                leftArm.zRot = -0.4f;
                rightArm.xRot = -1.6f + head.xRot;
                rightArm.yRot = head.yRot;
            }
            // All three roll directions share one tucked pose. The model does not distinguish the
            // direction.
            case ROLL_LEFT, ROLL_RIGHT, ROLL_BACK -> {
                head.xRot = 0.7f;
                body.xRot = 0.4f;
                rightArm.xRot = -1.0f;
                leftArm.xRot = -1.0f;
                rightArm.yRot = 0f;
                leftArm.yRot = 0f;
                rightArm.zRot = 0.35f;
                leftArm.zRot = -0.35f;
                rightLeg.xRot = -1.4f;
                leftLeg.xRot = -1.2f;
            }
            case PUFF -> puff(since);
            case CROSS -> { // arms crossed
                rightArm.xRot = -1.05f;
                rightArm.yRot = -0.85f;
                rightArm.zRot = 0.1f;
                leftArm.xRot = -0.95f;
                leftArm.yRot = 0.85f;
                leftArm.zRot = -0.1f;
                head.xRot = -0.18f + Mth.sin(age * 0.05f) * 0.03f;
            }
            case WALK_AWAY -> walkAway(walkR, walkL);
            case ASCEND -> { // arms up, head tilted back
                rightArm.xRot = -1.95f + p * 0.04f;
                leftArm.xRot = -1.95f + p * 0.04f;
                rightArm.yRot = -1.25f;
                leftArm.yRot = 1.25f;
                rightArm.zRot = 0f;
                leftArm.zRot = 0f;
                head.xRot = -0.5f;
                body.xRot = -0.05f;
                rightLeg.xRot = 0.12f;
                leftLeg.xRot = -0.04f;
                rightLeg.zRot = 0.05f;
                leftLeg.zRot = -0.05f;
            }
            case LEAP -> { // mid-air, right arm overhead
                rightArm.xRot = -3.0f;
                rightArm.zRot = 0.15f;
                leftArm.xRot = 0.7f;
                leftArm.zRot = -0.35f;
                rightLeg.xRot = -1.05f;
                leftLeg.xRot = 0.45f;
                body.xRot = 0.15f;
                head.xRot = -0.2f;
            }
            case LASER -> { // both arms aim along the head
                // The arm pitch is read from head.xRot, which this case never changes, so both
                // arms track where the head looks.
                float l = (float) -Math.PI / 2 + head.xRot;
                rightArm.xRot = l;
                rightArm.yRot = head.yRot - 0.08f;
                leftArm.xRot = l + 0.12f;
                leftArm.yRot = head.yRot + 0.5f;
                rightArm.zRot = 0f;
                leftArm.zRot = 0f;
            }
            case FLASHBANG -> {
                // Three phases. Ticks 0–8 bring the throwing arm down, ticks 8–30 hold the
                // follow-through with the head turned, and after that both arms aim. f reaches 1
                // at tick 6, so tick 3 gives f = 0.5 and rightArm.xRot = -2.0, and ticks 6–8 hold
                // at -1.2.
                if (since < 8) {
                    float f = Math.min(1f, since / 6f);
                    rightArm.xRot = Mth.lerp(f, -2.8f, -1.2f);
                    leftArm.xRot = -0.4f;
                } else if (since < 30) {
                    rightArm.xRot = -1.90f;
                    rightArm.yRot = -0.6f;
                    rightArm.zRot = 0.3f;
                    leftArm.xRot = -0.3f;
                    head.xRot = 0.45f;
                    head.yRot = 0.5f;
                } else { // then aims
                    float l = (float) -Math.PI / 2 + head.xRot;
                    rightArm.xRot = l;
                    rightArm.yRot = head.yRot - 0.1f;
                    leftArm.xRot = l;
                    leftArm.yRot = head.yRot + 0.1f;
                    body.xRot = 0.2f;
                }
            }
            case CLAYMORE -> { // crouched, right arm working
                body.xRot = 0.35f;
                head.xRot = 0.5f;
                // Timed by since rather than age, so the working motion starts at the same phase
                // each time the action begins.
                rightArm.xRot = -0.6f + Mth.sin(since * 0.8f) * 0.25f;
                leftArm.xRot = -0.5f;
                rightLeg.xRot = -1.3f;
                leftLeg.xRot = 0.2f;
            }
            case QUAKE -> {
                // Before tick 12 the arms are raised for the slam. From tick 12 on, the body leans
                // into the shockwave pose.
                if (since < 12) { // slams
                    rightArm.xRot = -3.0f;
                    leftArm.xRot = -3.0f;
                    rightArm.zRot = 0.25f;
                    leftArm.zRot = -0.25f;
                    rightLeg.xRot = -0.9f;
                    head.xRot = -0.2f;
                } else { // shockwave out
                    rightArm.xRot = -0.25f;
                    leftArm.xRot = -0.25f;
                    rightArm.zRot = 0.2f;
                    leftArm.zRot = -0.2f;
                    body.xRot = 0.6f;
                    head.xRot = 0.1f;
                    rightLeg.xRot = -0.9f;
                    leftLeg.xRot = -0.9f;
                }
            }
            case BOULDER -> {
                // Phases at ticks 22 and 28: a lift overhead, then a 6-tick hurl, then lowered
                // arms for the rest of the action.
                if (since < 22) { // lift overhead
                    rightArm.xRot = -2.9f;
                    leftArm.xRot = -2.9f;
                    rightArm.zRot = 0.3f;
                    leftArm.zRot = -0.3f;
                    head.xRot = -0.25f;
                    body.xRot = -0.1f;
                } else if (since < 28) { // hurl
                    rightArm.xRot = -1.0f;
                    leftArm.xRot = -1.0f;
                    body.xRot = 0.35f;
                } else { // aftermath
                    rightArm.xRot = -0.3f;
                    leftArm.xRot = -0.3f;
                }
            }
            case CHARGE -> {
                // The first 16 ticks are the wind-up. After that the dash drives both legs in
                // opposite phase from age, at a faster rate and wider range than the single-leg
                // wind-up twitch.
                if (since < 16) { // powering up: bent knees, arms back
                    body.xRot = 0.55f;
                    head.xRot = -0.55f;
                    rightArm.xRot = 0.8f;
                    leftArm.xRot = 0.8f;
                    rightArm.zRot = 0.25f;
                    leftArm.zRot = -0.25f;
                    rightLeg.xRot = Mth.sin(age * 1.2f) * 0.6f;
                    leftLeg.xRot = 0.2f;
                } else { // the dash
                    body.xRot = 0.7f;
                    head.xRot = -0.6f;
                    rightArm.xRot = 1.1f;
                    leftArm.xRot = 1.1f;
                    rightLeg.xRot = Mth.sin(age * 1.6f) * 1.1f;
                    leftLeg.xRot = -Mth.sin(age * 1.6f) * 1.1f;
                }
            }
            case JUDGMENT -> { // right arm raised, left hand points
                rightArm.xRot = -3.1f;
                rightArm.zRot = 0.05f;
                leftArm.xRot = -1.45f + head.xRot;
                leftArm.yRot = head.yRot + 0.1f;
                body.xRot = -0.05f;
            }
            case BLINK -> {
                rightArm.xRot = -0.35f;
                leftArm.xRot = -0.35f;
                rightArm.zRot = 1.0f;
                leftArm.zRot = -1.0f;
                head.xRot = 0.35f;
            }
            case BEAM -> { // arms held out
                rightArm.xRot = -1.9f;
                leftArm.xRot = -1.9f;
                rightArm.yRot = -1.2f;
                leftArm.yRot = 1.2f;
                rightArm.zRot = 0f;
                leftArm.zRot = 0f;
                rightLeg.xRot = 0.12f;
                leftLeg.xRot = -0.04f;
            }
            case POWER -> { // trembling, arms raised
                float shake = Mth.sin(age * 2.5f) * 0.05f;
                rightArm.xRot = -2.2f + shake;
                leftArm.xRot = -2.2f - shake;
                rightArm.yRot = -1.2f;
                leftArm.yRot = 1.2f;
                rightArm.zRot = 0f;
                leftArm.zRot = 0f;
                head.xRot = -0.55f;
                rightLeg.zRot = 0.12f;
                leftLeg.zRot = -0.12f;
            }
            case STUNNED -> { // stagger
                // The head roll and pitch use sin and cos of the same angle, so the head traces a
                // loop. The body roll shares the phase with a smaller amplitude.
                head.zRot = Mth.sin(age * 0.5f) * 0.3f;
                head.xRot = 0.25f + Mth.cos(age * 0.5f) * 0.2f;
                rightArm.xRot = 0.1f + Mth.sin(age * 0.5f) * 0.15f;
                leftArm.xRot = 0.1f - Mth.sin(age * 0.5f) * 0.15f;
                rightArm.zRot = 0.3f;
                leftArm.zRot = -0.3f;
                body.zRot = Mth.sin(age * 0.5f) * 0.06f;
            }
            // Catches actions 0, 1 and 3, and any id without a case, and keeps the pose built so
            // far.
            default -> { // no overlay
            }
        }
    }

    /** Puff over a 50-tick window: the right hand rises to the face,
     *  holds, and lowers again, with a nod around the exhale. */
    private void puff(float since) {
        // t is the fraction of the 50-tick window, and k blends from the rest pose at 0 to the
        // face pose at 1. Ticks 0–12.5 rise, ticks 12.5–27.5 hold, ticks 27.5–40 lower, and k is 0
        // from tick 40 on, including any time past tick 50. For example, since = 6.25 gives t =
        // 0.125 and k = smooth(0.5) = 0.5.
        float t = since / 50f;
        float k = t < 0.25f ? smooth(t / 0.25f)
                : t < 0.55f ? 1f
                : t < 0.8f ? 1f - smooth((t - 0.55f) / 0.25f)
                : 0f;
        // The target is taken from the head pose with fixed offsets, so the hand meets the face
        // wherever the head points. Clamping the pitch to ±1.2 keeps the arm within range when the
        // head looks far up or down.
        float toX = Mth.clamp(head.xRot, -1.2f, 1.2f) - 1.4835298f;
        float toY = head.yRot - 0.5235988f;
        // The hand's target was read from head.xRot before the exhale nod below changes it, so the
        // nod does not pull the hand along.
        rightArm.xRot = Mth.lerp(k, -0.25f, toX);
        rightArm.yRot = Mth.lerp(k, 0f, toY);
        rightArm.zRot = 0f;
        leftArm.xRot = -0.15f;
        leftArm.yRot = 0.1f;
        leftArm.zRot = -0.08f;
        int exhale = 28;
        // The nod covers ticks 26 up to 42. It starts just before the hold ends at 27.5 and runs
        // into the lowering phase.
        if (since >= exhale - 2 && since < exhale + 14) {
            // exhale nod
            head.xRot -= 0.3f;
        }
    }

    /** Walking away: the arms keep the captured walk swing, hanging
     *  slightly out. */
    private void walkAway(float walkR, float walkL) {
        // These swing values were saved after the vanilla animation and before GunPoses and the
        // action poses, so the arms move in step with the legs.
        rightArm.xRot = walkR;
        leftArm.xRot = walkL;
        rightArm.yRot = 0f;
        leftArm.yRot = 0f;
        rightArm.zRot = 0.06f;
        leftArm.zRot = -0.06f;
        head.xRot = 0.05f;
    }

    /**
     * Smoothstep: the input is clamped to [0, 1], and the result 3x² − 2x³ has zero slope at both
     * ends, so the arm eases in and out. smooth(0.5) = 0.5 and smooth(0.25) = 0.15625.
     */
    private static float smooth(float x) {
        x = Mth.clamp(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }
}
