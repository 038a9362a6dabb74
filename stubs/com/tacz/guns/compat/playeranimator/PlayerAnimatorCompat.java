// Stand-in for TACZ's PlayerAnimatorCompat: the Player Animator mod's third-person gun animations (mod absent here).
package com.tacz.guns.compat.playeranimator;

import com.tacz.guns.client.resource.GunDisplayInstance;
import net.minecraft.world.entity.LivingEntity;

public final class PlayerAnimatorCompat {
    private PlayerAnimatorCompat() {
    }

    public static boolean hasPlayerAnimator3rd(LivingEntity livingEntity, GunDisplayInstance display) {
        return false;
    }
}
