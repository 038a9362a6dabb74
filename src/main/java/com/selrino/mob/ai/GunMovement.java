package com.selrino.mob.ai;

import net.minecraft.world.entity.LivingEntity;

/**
 * A mob's own movement plan while using a gun.
 *
 * Called from {@link GunAttackGoal} each tick. Return false to defer to the
 * generic strafe AI.
 */
public interface GunMovement {

    /**
     * @return true if movement was handled; false to fall back to the generic AI
     */
    boolean moveForGun(LivingEntity target, double distance, boolean canSee, float range, boolean reloading);
}
