/*
 * Suppresses TACZ muzzle flash rendering on both shot paths. Each handler is cancelled before its
 * body runs, so neither onShoot, used for the local player, nor onEntityShoot, used for other
 * shooting entities, does anything.
 */
package com.selrino.mixin.client;

import com.tacz.guns.client.model.functional.MuzzleFlashRender;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 取消 TACZ 本地玩家与实体的枪口闪光渲染。
 */
@Mixin(value = MuzzleFlashRender.class, remap = false)
public abstract class MuzzleFlashRenderMixin {
    @Inject(method = "onShoot", at = @At("HEAD"), cancellable = true)
    private static void selrino$noFlash(CallbackInfo ci) {
        ci.cancel();
    }

    @Inject(method = "onEntityShoot", at = @At("HEAD"), cancellable = true)
    private static void selrino$noEntityFlash(LivingEntity shooter, CallbackInfo ci) {
        ci.cancel();
    }
}
