/*
 * Adds a debug log line before TACZ handles each bullet's block-hit effect, and does not change
 * the effect itself.
 */
package com.selrino.mixin.client;

import com.tacz.guns.client.particle.HitBlockEffectHandler;
import com.selrino.SelriNo;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Logs each block-hit effect at debug level: ammo, gun, block, side and
 * position.
 */
@Mixin(value = HitBlockEffectHandler.class, remap = false)
public abstract class HitBlockEffectHandlerMixin {

    /**
     * The hook is not cancellable, so TACZ's own hit particles and sounds still run after the log
     * line. The displayId and incendiary arguments are received but not logged.
     */
    @Inject(method = "handle", at = @At("HEAD"))
    private static void selrino$logHit(
            ClientLevel level,
            Vec3 hitPos,
            Direction face,
            BlockPos blockPos,
            String ammoId,
            String gunId,
            String displayId,
            boolean incendiary,
            CallbackInfo ci) {
        // The block is read from the client level at the hit position, so the log shows the block
        // state as the client sees it when the effect is handled.
        BlockState block = level.getBlockState(blockPos);
        SelriNo.LOGGER.debug("Hit block effect: ammo={} gun={} block={} side={} at={}",
                ammoId, gunId, block.getBlock(), face, hitPos);
    }
}
