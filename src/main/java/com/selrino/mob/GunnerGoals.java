package com.selrino.mob;

import com.selrino.mob.ai.GunAttackGoal;

import net.minecraft.world.entity.Mob;

/**
 * Shared goal setup for {@link GunnerMob} entities.
 */
public final class GunnerGoals {

    /** Adds the gun attack goal at the given priority (lower runs first). */
    public static <T extends Mob & GunnerMob> void addGunGoal(T mob, int priority) {
        // The intersection type lets the goal use both Mob and GunnerMob members through one
        // reference.
        mob.goalSelector.addGoal(priority, new GunAttackGoal<>(mob, 1.0D));
    }

    /**
     * Static helpers only; never instantiated.
     */
    private GunnerGoals() {}
}
