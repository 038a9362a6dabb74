package com.selrino.client.mob;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.client.other.ThirdPersonManager;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.selrino.mob.GunnerMob;

import net.minecraft.client.model.AnimationUtils;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Arm poses for gun-holding mobs:
 *
 *  - reloading: hands work at the gun and the head drops
 *  - hip-carry guns: tacz's minigun third-person animation
 *  - aiming: crossbow hold for long guns, both arms along the head for pistols
 *  - otherwise a low-ready carry with a slight sway
 */
public final class GunPoses {

    /**
     * π/2 as a float; an arm pitched by -π/2 points straight ahead.
     */
    private static final float HALF_PI = 1.5707964f;

    public static boolean holdsGun(LivingEntity entity) {
        return entity.getMainHandItem().getItem() instanceof IGun;
    }

    /** shoulder guns vs pistols: the grip geometry differs */
    public static boolean isLongGun(ItemStack gun) {
        if (!(gun.getItem() instanceof IGun iGun)) {
            return false;
        }
        // anything not known to be a pistol counts as a long gun
        return !TimelessAPI.getCommonGunIndex(iGun.getGunId(gun))
                .map(CommonGunIndex::getType)
                .map(type -> "pistol".equals(type))
                .orElse(false);
    }

    /** tacz's gun type, or empty if unknown */
    public static String gunType(ItemStack gun) {
        if (!(gun.getItem() instanceof IGun iGun)) {
            return "";
        }
        // Both a non-gun and an unindexed gun id give the empty string.
        return TimelessAPI.getCommonGunIndex(iGun.getGunId(gun)).map(CommonGunIndex::getType).orElse("");
    }

    /** guns whose third-person animation is the minigun's */
    public static boolean hipCarry(ItemStack gun) {
        if (!(gun.getItem() instanceof IGun)) {
            return false;
        }
        // A gun with no display entry is not hip-carry.
        return TimelessAPI.getGunDisplay(gun)
                .map(display -> "minigun".equals(display.getThirdPersonAnimation()))
                .orElse(false);
    }

    public static void apply(HumanoidModel<?> m, LivingEntity entity, float ageInTicks) {
        // Only gunner mobs holding a gun in the main hand are posed; otherwise the model keeps its
        // earlier pose.
        if (!(entity instanceof GunnerMob gunner) || !holdsGun(entity)) {
            return;
        }
        boolean longGun = isLongGun(entity.getMainHandItem());

        // Priority is reload, hip-carry, aim, then low ready, so a hip-carry gun never takes the
        // aim pose.
        if (gunner.isReloading()) {
            // runs ahead of the aim checks
            reload(m, ageInTicks, longGun);
        } else if (hipCarry(entity.getMainHandItem())) {
            // the same arm-pair tacz's minigun animation renders on players
            ThirdPersonManager.getAnimation("minigun")
                    .animateGunHold(entity, m.rightArm, m.leftArm, m.body, m.head);
        } else if (gunner.isAiming()) {
            if (longGun) {
                AnimationUtils.animateCrossbowHold(m.rightArm, m.leftArm, m.head, true);
            } else {
                // pistol line along the head
                m.rightArm.xRot = -HALF_PI + m.head.xRot;
                m.rightArm.yRot = m.head.yRot - 0.1f;
                m.leftArm.xRot = -HALF_PI + m.head.xRot;
                m.leftArm.yRot = m.head.yRot + 0.45f;
            }
            // Roll is cleared so the arms lie on the aim line.
            m.rightArm.zRot = 0f;
            m.leftArm.zRot = 0f;
        } else {
            lowReady(m, longGun, ageInTicks);
        }
    }

    /** the relaxed carry, with a slow sway over time */
    private static void lowReady(HumanoidModel<?> m, boolean longGun, float age) {
        // Sway of ±0.03 rad with a period of about 94 ticks (2π / 0.067).
        float breathe = Mth.sin(age * 0.067f) * 0.03f;
        if (longGun) {
            // both hands on the gun
            m.rightArm.xRot = -0.65f + breathe;
            m.rightArm.yRot = -0.25f;
            m.leftArm.xRot = -0.90f + breathe;
            m.leftArm.yRot = 0.55f;
        } else {
            m.rightArm.xRot = -0.45f + breathe;
            m.rightArm.yRot = -0.10f;
        }
        m.rightArm.zRot = 0f;
        m.leftArm.zRot = 0f;
    }

    /** the left hand works at the gun while the head looks down */
    private static void reload(HumanoidModel<?> m, float age, boolean longGun) {
        // Hand motion of ±0.12 rad, repeating about every 10.5 ticks (2π / 0.6).
        float work = Mth.sin(age * 0.6f) * 0.12f;
        // head pitched down at least this far
        m.head.xRot = Math.max(m.head.xRot, 0.35f);
        m.rightArm.xRot = longGun ? -0.95f : -0.80f;
        m.rightArm.yRot = -0.35f;
        m.leftArm.xRot = -1.05f + work;
        m.leftArm.yRot = 0.60f + work * 0.5f;
        m.rightArm.zRot = 0f;
        m.leftArm.zRot = 0f;
    }

    private GunPoses() {}
}
