/*
 * Adjusts the light value that entity renderers return for the local player in first-person view,
 * so the muzzle flash can brighten the player's own hands.
 */
package com.selrino.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.selrino.client.MuzzleLights;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lights the local player from the muzzle flash in first person by raising the
 * block light of {@code getPackedLightCoords} when the flash is brighter.
 */
@Mixin(EntityRenderer.class)
public abstract class EntityRendererMuzzleLightMixin {

    @ModifyReturnValue(method = "getPackedLightCoords", at = @At("RETURN"))
    private int selrino$muzzleLight(
            int packed,
            @Local(argsOnly = true) Entity entity,
            @Local(argsOnly = true) float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        // All other entities, and the local player in any other camera mode, keep vanilla's packed
        // light.
        if (entity != minecraft.player || !minecraft.options.getCameraType().isFirstPerson()) {
            return packed;
        }

        int flash = MuzzleLights.handLevel(entity.getEyePosition(partialTick));
        // Only the block-light half is raised, and sky light is kept. For example, with packed
        // block 5 and sky 12, a flash of 9 gives pack(9, 12), while a flash of 3 leaves the value
        // unchanged.
        return flash > LightTexture.block(packed) ? LightTexture.pack(flash, LightTexture.sky(packed)) : packed;
    }
}
