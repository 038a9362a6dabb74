/*
 * Takes over TACZ's third-person muzzle flash hook for any shooting entity. The shooter and gun
 * stack go first to MuzzleLights and then to TracerStreaks, and TACZ's own handler is then
 * cancelled so its particles never spawn.
 */
package com.selrino.mixin.client;

import com.tacz.guns.client.particle.ThirdPersonMuzzleParticleManager;
import com.selrino.client.MuzzleLights;
import com.selrino.client.TracerStreaks;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ThirdPersonMuzzleParticleManager.class, remap = false)
public abstract class ThirdPersonMuzzleParticleManagerMixin {
    @Inject(method = "onShoot", at = @At("HEAD"), cancellable = true)
    private static void selrino$noFlash(LivingEntity shooter, ItemStack gun, CallbackInfo ci) {
        MuzzleLights.shot(shooter, gun);
        TracerStreaks.shot(shooter, gun);
        ci.cancel();
    }
}
