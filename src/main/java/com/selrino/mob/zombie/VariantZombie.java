package com.selrino.mob.zombie;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import org.jetbrains.annotations.Nullable;

/** Base for the mod's zombie variants. */
public abstract class VariantZombie extends Zombie implements ZombieVariantMob {

     /** Only variants without a helmet burn in sunlight. */
     @Override
     public boolean isSunSensitive() {
         // The helmet check comes first, so a helmeted variant never burns, whatever the base
         // class decides.
         return !wearsHelmet() && super.isSunSensitive();
     }

    protected VariantZombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    /** Supplies adult, non-jockey group data when none is given. */
    @Nullable
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType reason, @Nullable SpawnGroupData data) {
        // Non-null group data stops the base class from rolling its own. As a result these zombies
        // never spawn as babies or jockeys unless the caller passes data that asks for it.
        return super.finalizeSpawn(level, difficulty, reason,
                data == null ? new ZombieGroupData(false, false) : data);
    }

    /** Never converts when submerged. */
    @Override
    protected boolean convertsInWater() {
        // Overrides the base zombie's water conversion, so time submerged never turns this mob
        // into another type.
        return false;
    }
}
