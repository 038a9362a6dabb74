package com.selrino.boss;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/// Thrown frag
///
/// Renders as a fire charge
public class FragGrenade extends Snowball {
    /**
     * Fuse in ticks: 60 is three seconds at 20 ticks per second
     */
    private static final int FUSE = 60;
    public static final float POWER = 2.4F;

    public FragGrenade(Level level, LivingEntity thrower) {
        super(level, thrower);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.FIRE_CHARGE;
    }

    @Override
    public void tick() {
        // Runs the normal flight first; explode() checks isRemoved() in case the grenade is
        // already gone
        super.tick();
        // The fuse counts from the throw
        if (!level().isClientSide() && tickCount >= FUSE) explode();
    }

    @Override
    protected void onHit(HitResult result) {
        // Replaces the snowball's hit handling: any hit sets off the blast
        if (!level().isClientSide()) explode();
    }

    private void explode() {
        // Guards against a second blast when a hit and the fuse coincide
        if (isRemoved()) return;
        // The blast does not break blocks
        level().explode(getOwner(), getX(), getY(), getZ(), POWER, Level.ExplosionInteraction.NONE);
        discard();
    }
}
