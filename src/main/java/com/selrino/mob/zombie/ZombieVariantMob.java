package com.selrino.mob.zombie;

import net.minecraft.world.entity.Entity;

/** Variant selection shared by the mod's zombies. */
public interface ZombieVariantMob {

    /** Number of appearance variants. */
    int variantCount();

    /** Stable variant derived from the entity's UUID. */
    default int variant() {
        // floorMod keeps the result in 0..count-1 even for negative hashes. variantCount() must be
        // positive, and the implementor must be an Entity.
        return Math.floorMod(((Entity) this).getUUID().hashCode(), variantCount());
    }

    /** Whether this variant wears a helmet. */
    default boolean wearsHelmet() {
        return false;
    }
}
