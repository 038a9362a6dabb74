/*
 * Defines a slow, heavy zombie with high health and damage whose SCALE attribute enlarges its
 * model, and whose helmet depends on the variant derived from its UUID.
 */
package com.selrino.mob.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;

/** Large, armored, hard-hitting zombie with three appearance variants. */
public class BruteZombie extends VariantZombie {
    public BruteZombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        // Recalculates the bounding box after construction so that it matches the dimensions the
        // SCALE attribute enlarges.
        refreshDimensions();
    }

    /** Variant 2 wears a helmet. */
    @Override
    public boolean wearsHelmet() {
        // variant() is the UUID hash floorMod 3, so it is 0 to 2. Only 2 gives a helmet, which
        // VariantZombie uses to turn off burning in sunlight.
        return variant() == 2;
    }

    public static AttributeSupplier.Builder attributes() {
        return Zombie.createAttributes()
                .add(Attributes.MAX_HEALTH, 60.0)
                .add(Attributes.MOVEMENT_SPEED, 0.17)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8)
                .add(Attributes.ATTACK_DAMAGE, 8.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.2)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.SCALE, SCALE);
    }

    /** Model scale of the brute. */
    public static final double SCALE = 1.3;

    @Override
    public float getVoicePitch() {
        // The 0.7 factor lowers whatever pitch the base zombie picks by 30 percent.
        return super.getVoicePitch() * 0.7f; // deeper voice
    }

    @Override
    public int variantCount() {
        return 3;
    }
}
