// Stand-in for Minecraft's AnimationUtils: shared arm poses for humanoid models.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public class AnimationUtils {
    public static void animateCrossbowHold(ModelPart rightArm, ModelPart leftArm, ModelPart head, boolean rightHanded) {
        ModelPart holding = rightHanded ? rightArm : leftArm;
        ModelPart other = rightHanded ? leftArm : rightArm;
        holding.yRot = (rightHanded ? -0.3F : 0.3F) + head.yRot;
        other.yRot = (rightHanded ? 0.6F : -0.6F) + head.yRot;
        holding.xRot = -(float) (Math.PI / 2) + head.xRot + 0.1F;
        other.xRot = -1.5F + head.xRot;
    }

    public static void animateZombieArms(ModelPart leftArm, ModelPart rightArm, boolean isAggressive,
            float attackTime, float ageInTicks) {
        float swing = Mth.sin(attackTime * (float) Math.PI);
        float lift = Mth.sin((1.0F - (1.0F - attackTime) * (1.0F - attackTime)) * (float) Math.PI);
        rightArm.zRot = 0.0F;
        leftArm.zRot = 0.0F;
        rightArm.yRot = -(0.1F - swing * 0.6F);
        leftArm.yRot = 0.1F - swing * 0.6F;
        float reach = -(float) Math.PI / (isAggressive ? 1.5F : 2.25F);
        rightArm.xRot = reach;
        leftArm.xRot = reach;
        rightArm.xRot += swing * 1.2F - lift * 0.4F;
        leftArm.xRot += swing * 1.2F - lift * 0.4F;
        bobArms(rightArm, leftArm, ageInTicks);
    }

    public static void bobArms(ModelPart rightArm, ModelPart leftArm, float ageInTicks) {
        rightArm.zRot += Mth.cos(ageInTicks * 0.09F) * 0.05F + 0.05F;
        leftArm.zRot -= Mth.cos(ageInTicks * 0.09F) * 0.05F + 0.05F;
        rightArm.xRot += Mth.sin(ageInTicks * 0.067F) * 0.05F;
        leftArm.xRot -= Mth.sin(ageInTicks * 0.067F) * 0.05F;
    }
}
