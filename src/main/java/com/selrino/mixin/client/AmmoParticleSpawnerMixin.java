package com.selrino.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.tacz.guns.client.particle.AmmoParticleSpawner;
import com.tacz.guns.entity.EntityKineticBullet;
import com.selrino.client.BulletLooks;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets the bullet's trail particle use the ammo chosen by {@link BulletLooks}.
 */
@Mixin(value = AmmoParticleSpawner.class, remap = false)
public abstract class AmmoParticleSpawnerMixin {

    /**
     * The display ammo for the bullet's gun and its own ammo id.
     */
    @WrapOperation(
            method = "lambda$addParticle$1",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/tacz/guns/entity/EntityKineticBullet;getAmmoId()"
                            + "Lnet/minecraft/resources/ResourceLocation;"))
    private static ResourceLocation selrino$originalTrail(
            EntityKineticBullet bullet,
            Operation<ResourceLocation> original) {
        // Only the id used for the trail changes. The bullet's real ammo id goes to displayAmmo
        // along with its gun id, and the bullet itself is left as it is.
        return BulletLooks.displayAmmo(bullet.getGunId(), original.call(bullet));
    }
}
