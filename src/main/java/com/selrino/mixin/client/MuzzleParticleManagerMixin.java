/*
 * Stops TACZ muzzle flash particles on both the immediate spawn path and the enqueue path. Each is
 * cancelled at its head, so neither onShoot nor enqueueShoot does any work, whatever gun stack is
 * passed.
 */
package com.selrino.mixin.client;

import com.tacz.guns.client.particle.MuzzleParticleManager;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 取消 TACZ 枪口粒子闪光的直接生成与入队。
 */
@Mixin(value = MuzzleParticleManager.class, remap = false)
public abstract class MuzzleParticleManagerMixin {
    @Inject(method = "onShoot", at = @At("HEAD"), cancellable = true)
    private static void selrino$noFlash(ItemStack gun, CallbackInfo ci) {
        ci.cancel();
    }

    @Inject(method = "enqueueShoot", at = @At("HEAD"), cancellable = true)
    private static void selrino$noQueuedFlash(ItemStack gun, CallbackInfo ci) {
        ci.cancel();
    }
}
