/*
 * Cancels each call to TACZ's third-person shell spawner at its start, so TACZ never adds a
 * casing, and tallies the calls on TaczShells.
 */
package com.selrino.mixin.client;

import com.tacz.guns.client.renderer.external.ExternalShellRenderer;
import com.selrino.client.TaczShells;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stops TACZ from spawning a casing for anyone, counting each blocked spawn.
 */
@Mixin(value = ExternalShellRenderer.class, remap = false)
public abstract class ExternalShellRendererMixin {

    @Inject(method = "addShell", at = @At("HEAD"), cancellable = true)
    private void selrino$noShell(int shooterId, Vector3f gunSpaceEjectionPos, CallbackInfo ci) {
        // Incremented before the cancel, so every blocked call is counted, whichever shooter it
        // was for.
        TaczShells.blocked++;
        ci.cancel();
    }
}
