package com.selrino.combat;

import com.selrino.ammo.AmmoVariant;
import com.selrino.mob.GunnerMob;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * How many pellets leave the barrel, and how slugs are shaped.
 */
public final class ShotPellets {

    /** Share of the gun's total pellet damage a slug carries. */
    public static final float SLUG_DAMAGE_SHARE = 0.85f;

    /** Minimum life of a slug (ticks; 20 = 1 second). */
    public static final int SLUG_LIFE_TICKS = 24;

    /** How much of the gun's own spread angle a slug keeps (0 = a point, 1 = unchanged). */
    public static final double SLUG_SPREAD_KEEP = 0.25;

    /**
     * How many pellets one shot fires: the gun's base count multiplied by
     * the round's own pellets. A slug always fires a single pellet.
     */
    public static int pellets(int basePellets, AmmoVariant variant) {
        // A slug is one pellet whatever the gun's base count.
        if (variant == AmmoVariant.SLUG) return 1;
        // Zero or negative counts are treated as 1. Base 8 with a 2-pellet round gives 16.
        return Math.max(1, basePellets) * Math.max(1, variant.pellets());
    }

    /**
     * The damage scale a slug pellet is given: the gun's pellet count times
     * {@link #SLUG_DAMAGE_SHARE}, never below 1.
     */
    public static float slugDamageFactor(int basePellets) {
        // 8 pellets give 6.8. A single pellet gives 0.85, raised to 1.
        return Math.max(1f, Math.max(1, basePellets) * SLUG_DAMAGE_SHARE);
    }

    /**
     * The direction spread with its width scaled down. {@code keep} blends the look
     * vector toward the spread direction: 1 leaves the gun's spread exactly as it
     * was, 0 is a dead point.
     */
    public static Vec3 narrow(Vec3 look, Vec3 spreadDirection, double keep) {
        Vec3 axis  = look.normalize();
        // axis + (spread - axis) × keep. With keep 0.25, the result moves a quarter of the way
        // from the look vector to the spread direction.
        Vec3 blend = axis.add(spreadDirection.normalize().subtract(axis).scale(keep));
        // If the spread points exactly opposite the look and keep is 0.5, the blend is zero, so
        // fall back to the look axis.
        return blend.lengthSqr() < 1.0e-12 ? axis : blend.normalize();
    }

    /**
     * The ammo the next shot will use, WITHOUT consuming it from the gun.
     */
    public static AmmoVariant nextVariant(LivingEntity shooter, ItemStack gun) {
        // Peeks only; the gun's list is left as it is.
        if (shooter instanceof Player) return GunRounds.peekNext(gun);
        if (shooter instanceof GunnerMob g) return g.ammoVariant();
        return AmmoVariant.STANDARD;
    }

    private ShotPellets() {
    }
}
