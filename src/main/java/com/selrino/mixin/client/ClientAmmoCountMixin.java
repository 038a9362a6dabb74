/*
 * Runs after TACZ computes the HUD's spare-ammo count and replaces it with the value returned by
 * ClientAmmoCounter.adjust.
 */
package com.selrino.mixin.client;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.gameplay.ClientAmmoCount;
import com.selrino.compat.ClientAmmoCounter;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link ClientAmmoCounter} adjust the HUD's spare-ammo reading.
 */
@Mixin(value = ClientAmmoCount.class, remap = false)
public abstract class ClientAmmoCountMixin {

    @Inject(method = "get", at = @At("RETURN"), cancellable = true)
    private static void selrino$countPouch(
            LocalPlayer player,
            ItemStack mainHandItem,
            IGun iGun,
            CallbackInfoReturnable<Integer> cir) {
        // The original count is passed in as the last argument. Whatever adjust returns is
        // displayed, so it has to return that value unchanged for the HUD to keep TACZ's number.
        cir.setReturnValue(ClientAmmoCounter.adjust(player, mainHandItem, iGun, cir.getReturnValueI()));
    }
}
