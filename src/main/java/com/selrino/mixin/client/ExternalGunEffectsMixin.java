package com.selrino.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.particle.ThirdPersonMuzzleParticleManager;
import com.tacz.guns.client.renderer.external.ExternalGunAppearance;
import com.tacz.guns.client.renderer.external.ExternalGunEffects;
import com.selrino.SelriNo;
import com.selrino.client.ThirdPersonCasings;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Measures the casing port for the shooter currently drawn by the third-person
 * gun renderer.
 */
@Mixin(value = ExternalGunEffects.class, remap = false)
public abstract class ExternalGunEffectsMixin {

    @Inject(method = "renderThirdPerson", at = @At("HEAD"))
    private static void selrino$measurePort(
            ExternalGunAppearance.Snapshot appearance,
            PoseStack modelSpace,
            MultiBufferSource buffers,
            int light,
            int overlay,
            CallbackInfo ci) {
        // The shooter comes from TACZ's third-person muzzle particle manager. When it is null, no
        // port is measured.
        LivingEntity shooter = ThirdPersonMuzzleParticleManager.currentEntity;
        if (shooter == null) {
            return;
        }
        // Never let a measurement break the thing it observes — a throwing
        // inject is a gun that stops drawing.
        try {
            ThirdPersonCasings.measure(shooter, appearance, modelSpace);
        } catch (RuntimeException e) {
            // A failure is logged at debug level only, and the gun still renders.
            SelriNo.LOGGER.debug("third-person casing port failed", e);
        }
    }
}
