/*
 * Gives read and write access to a fired kinetic bullet's private fields: speed, pierce, armor
 * ignore, ignition, tracer, gravity, damage multiplier and life. It also lets callers trigger its
 * block-hit handling directly. Each method binds to the field named in its annotation, and some
 * fields have only a setter here.
 */
package com.selrino.mixin;

import com.tacz.guns.entity.EntityKineticBullet;

import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * remap = false because the target lives in the gun library, so field and method names are used as
 * written.
 */
@Mixin(value = EntityKineticBullet.class, remap = false)
public interface EntityKineticBulletAccessor {
    @Accessor("speed")
    float selrino$getSpeed();

    @Accessor("speed")
    void selrino$setSpeed(float speed);

    @Accessor("armorIgnore")
    float selrino$getArmorIgnore();

    @Accessor("armorIgnore")
    void selrino$setArmorIgnore(float armorIgnore);

    @Accessor("pierce")
    int selrino$getPierce();

    @Accessor("pierce")
    void selrino$setPierce(int pierce);

    @Accessor("igniteEntity")
    void selrino$setIgniteEntity(boolean igniteEntity);

    @Accessor("igniteEntity")
    boolean selrino$getIgniteEntity();

    @Accessor("igniteEntityTime")
    void selrino$setIgniteEntityTime(int igniteEntityTime);

    /**
     * Write-only: the tracer flag, gravity, ignite time and block ignition can be set but not read
     * through this interface.
     */
    @Accessor("isTracerAmmo")
    void selrino$setTracer(boolean isTracerAmmo);

    @Accessor("gravity")
    void selrino$setGravity(float gravity);

    @Accessor("shotDamageMultiplier")
    float selrino$getShotDamageMultiplier();

    @Accessor("shotDamageMultiplier")
    void selrino$setShotDamageMultiplier(float multiplier);

    @Accessor("life")
    int selrino$getLife();

    @Accessor("life")
    void selrino$setLife(int life);

    @Accessor("igniteBlock")
    void selrino$setIgniteBlock(boolean igniteBlock);

    /**
     * Invokes the bullet's private block-hit handler with the given hit result and start and end
     * vectors.
     */
    @Invoker("onHitBlock")
    void selrino$onHitBlock(BlockHitResult blockHitResult, Vec3 startVec, Vec3 endVec);
}
