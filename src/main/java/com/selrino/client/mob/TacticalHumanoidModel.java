package com.selrino.client.mob;

import com.tacz.guns.api.item.IGun;
import com.selrino.boss.CommandoSteve;
import com.selrino.mob.tactical.TacticalMob;
import com.selrino.mob.tactical.TacticalSpec;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * Humanoid model for tactical mobs: shared gun poses, the commando's
 * poses and role-specific overlays on top of the vanilla animation.
 */
public class TacticalHumanoidModel extends HumanoidModel<TacticalMob> {

    public TacticalHumanoidModel(ModelPart root) {
        super(root);
    }

    @Override
    public void setupAnim(TacticalMob mob, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        boolean commando = mob instanceof CommandoSteve;
        // Set before super.setupAnim, which reads crouching to pose the body. Assigning it every
        // frame clears it for all but a commando in action 3.
        crouching = commando && mob.action() == 3;
        super.setupAnim(mob, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // Order decides which pose wins: vanilla, then gun poses, then commando, then role
        // overlays, each overwriting what came before.
        GunPoses.apply(this, mob, ageInTicks);
        if (commando) {
            commandoPose(mob, ageInTicks);
        }

        // Role-specific overlays.
        var role = mob.spec().role();
        if (role == TacticalSpec.Role.RIOT
                && mob.action() == 1) {
            // raise the shield arm
            leftArm.xRot = -0.35f;
            leftArm.yRot = 0.55f;
            leftArm.zRot = 0f;
        } else if (role == TacticalSpec.Role.MEDIC
                && mob.action() == 1) {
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
        // Copied last so the hat matches the head after every overlay.
        hat.copyFrom(head); // hat follows the head pose
    }

    /** Commando overlays: dual-pistol aim and carry, and the raised
     *  right arm for action 2. */
    private void commandoPose(TacticalMob mob, float age) {
        int action = mob.action();
        // Dual-pistol poses need a gun in the offhand and action 0.
        boolean pistols = mob.getOffhandItem().getItem() instanceof IGun;
        if (pistols && action == 0) {
            if (mob.isAiming()) {
                // −π/2 holds the arm level, and adding head pitch makes it follow the gaze.
                leftArm.xRot = (float) -Math.PI / 2 + head.xRot;
                leftArm.yRot = 0.1f + head.yRot;
                rightArm.yRot = head.yRot - 0.1f; // converge
            } else {
                leftArm.xRot = rightArm.xRot; // carry, in step, slightly out
                leftArm.yRot = 0.1f;
            }
        } else if (action == 2) {
            rightArm.xRot = -2.9f + Mth.sin(age * 0.4f) * 0.1f;
            rightArm.yRot = 0;
            rightArm.zRot = 0.1f;
        }
    }
}
