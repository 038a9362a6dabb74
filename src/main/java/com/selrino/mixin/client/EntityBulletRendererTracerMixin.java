/*
 * Cancels TACZ's tracer draw for each bullet that TracerStreaks reports as glowing, and leaves
 * every other bullet to TACZ's renderer.
 */
package com.selrino.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.renderer.entity.EntityBulletRenderer;
import com.tacz.guns.entity.EntityKineticBullet;
import com.selrino.client.TracerStreaks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips TACZ's tracer rendering for bullets that {@link TracerStreaks} reports
 * as glowing.
 */
@Mixin(value = EntityBulletRenderer.class, remap = false)
public abstract class EntityBulletRendererTracerMixin {

    @Inject(method = "renderTracerAmmo", at = @At("HEAD"), cancellable = true)
    private void selrino$ownStreak(
            EntityKineticBullet bullet,
            float[] color,
            float partialTicks,
            PoseStack poseStack,
            int light,
            CallbackInfo ci) {
        // The cancel happens at HEAD, so none of TACZ's tracer drawing runs for that bullet. When
        // glows returns false, the method runs normally with the colour and light it was given.
        if (TracerStreaks.glows(bullet)) {
            ci.cancel();
        }
    }
}
