/*
 * A zombie variant whose landed melee hits also slow any living target, and which neither freezes
 * in powder snow nor burns in daylight. Its base attributes and all other behaviour are the stock
 * zombie's.
 */
package com.selrino.mob.zombie;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;

/** Ice-crusted zombie: every hit chills its victim, and neither cold nor sun harms it. */
public class FrozenZombie extends VariantZombie {

    /** Slowness II for three seconds on every hit. */
    public static final int CHILL_TICKS = 60;
    public static final int CHILL_AMPLIFIER = 1;

    public FrozenZombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return Zombie.createAttributes(); // stock zombie stats
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // The chill applies only when super reports the hit as landed, and only to living targets,
        // since only they carry effects. The zombie is passed as the effect's source. The hit flag
        // is returned unchanged, so callers see the same result as for a plain zombie.
        boolean hit = super.doHurtTarget(target);
        if (hit && target instanceof LivingEntity victim) {
            victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, CHILL_TICKS, CHILL_AMPLIFIER), this);
        }
        return hit;
    }

    /** Already frozen through: powder snow does nothing. */
    @Override
    public boolean canFreeze() {
        return false;
    }

    /** The ice shell keeps the sun off, helmet or not. */
    @Override
    public boolean isSunSensitive() {
        return false;
    }

    @Override
    public int variantCount() {
        return 2;
    }
}
