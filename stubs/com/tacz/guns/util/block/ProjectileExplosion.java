// Stand-in for TACZ's ProjectileExplosion: an explosion caused by a bullet, carrying its owner and damage.
package com.tacz.guns.util.block;

import javax.annotation.Nullable;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;

public class ProjectileExplosion extends Explosion {
    private final float power;
    private final boolean knockback;
    private final Entity owner;

    public ProjectileExplosion(Level level, Entity owner, Entity exploder, @Nullable DamageSource source,
                               @Nullable ExplosionDamageCalculator damageCalculator, double x, double y, double z,
                               float power, float radius, boolean knockback, Explosion.BlockInteraction mode) {
        // Vanilla radius-based damage applies here; power and knockback are only stored, unlike
        // TACZ, whose explosion uses them.
        super(level, exploder, x, y, z, radius, false, mode);
        this.power = power;
        this.knockback = knockback;
        this.owner = owner;
    }
}
