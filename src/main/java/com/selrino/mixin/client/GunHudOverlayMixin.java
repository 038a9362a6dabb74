package com.selrino.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.gui.overlay.GunHudOverlay;
import com.selrino.client.AmmoCountAnimator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Replaces the HUD's ammo counter with a value that counts toward the real
 * count instead of snapping to it, reading the real count through {@link IGun#getCurrentAmmoCount(ItemStack)}
 * unchanged. Only the displayed number is affected.
 */
@Mixin(value = GunHudOverlay.class, remap = false)
public abstract class GunHudOverlayMixin {

    @WrapOperation(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/tacz/guns/api/item/IGun;getCurrentAmmoCount(Lnet/minecraft/world/item/ItemStack;)I"))
    private int selrino$animatedAmmo(IGun gun, ItemStack stack, Operation<Integer> original) {
        // The real count is always read first, and only the returned value reaches the HUD.
        int real = original.call(gun, stack);
        // Key on the gun id and the selected slot, so two guns of the same kind
        // in different slots animate separately.
        LocalPlayer player = Minecraft.getInstance().player;
        // Without a player the slot part is -1, giving a key like "namespace:path#-1".
        String key = gun.getGunId(stack) + "#" + (player != null ? player.getInventory().selected : -1);
        // The animator returns the number to show for this key, moving toward the real count.
        return AmmoCountAnimator.display(key, real);
    }
}
