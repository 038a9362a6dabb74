/*
 * Routes the client's frame rate limit through FrameCap. The value vanilla was about to return is
 * passed in with the Minecraft instance, and FrameCap's result replaces it.
 */
package com.selrino.mixin.client;

import com.selrino.client.FrameCap;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * VRR(可变刷新率)输出下卡 FPS:包装 getFramerateLimit 的返回值,交由 {@link FrameCap} 调整。
 */
@Mixin(Minecraft.class)
public abstract class MinecraftFrameCapMixin {
    @Inject(method = "getFramerateLimit", at = @At("RETURN"), cancellable = true)
    private void selrino$capForVrr(CallbackInfoReturnable<Integer> cir) {
        // The double cast turns the mixin's this into the Minecraft instance it is woven into.
        cir.setReturnValue(FrameCap.apply((Minecraft) (Object) this, cir.getReturnValue()));
    }
}
