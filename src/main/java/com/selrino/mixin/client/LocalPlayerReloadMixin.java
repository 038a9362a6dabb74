/*
 * Lets PouchReloadDelay take over a TACZ reload request. Before the reload body runs,
 * PouchReloadDelay decides, and a true result skips TACZ's reload for that call.
 */
package com.selrino.mixin.client;

import com.tacz.guns.client.gameplay.LocalPlayerReload;
import com.selrino.client.PouchReloadDelay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 延迟填充换弹:当 {@link PouchReloadDelay#intercept()} 接管本次换弹时,取消 TACZ 的 reload 调用。
 */
@Mixin(value = LocalPlayerReload.class, remap = false)
public abstract class LocalPlayerReloadMixin {

    @Inject(method = "reload()V", at = @At("HEAD"), cancellable = true)
    private void selrino$pouchDelay(CallbackInfo ci) {
        if (PouchReloadDelay.intercept()) {
            // Cancelling at HEAD means none of TACZ's reload logic runs on this call.
            ci.cancel();
        }
    }
}
