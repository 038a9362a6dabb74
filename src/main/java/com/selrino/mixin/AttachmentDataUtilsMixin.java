/*
 * Intercepts the gun capacity query before it runs. With the toggle on and an extended magazine
 * fitted, it answers with the gun data's base amount, so callers such as Speedloaders.forGun size
 * themselves from that base.
 */
package com.selrino.mixin;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.tacz.guns.util.AttachmentDataUtils;
import com.selrino.compat.NoExtendedMags;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** While NoExtendedMags is enabled, a gun fitted with an extended magazine keeps its base ammo capacity. */
@Mixin(value = AttachmentDataUtils.class, remap = false)
public abstract class AttachmentDataUtilsMixin {
    @Inject(method = "getAmmoCountWithAttachment", at = @At("HEAD"), cancellable = true)
    private static void selrino$baseCapacity(ItemStack gun, GunData data, CallbackInfoReturnable<Integer> cir) {
        // A disabled toggle or a non-gun stack leaves the return value unset, so the normal
        // attachment-based calculation runs.
        if (!NoExtendedMags.enabled() || !(gun.getItem() instanceof IGun iGun)) {
            return;
        }
        if (NoExtendedMags.isExtendedMagId(iGun.getAttachmentId(gun, AttachmentType.EXTENDED_MAG))) {
            // Setting the return value cancels the method: a gun whose data gives 30 reports 30
            // whatever magazine is fitted.
            cir.setReturnValue(data.getAmmoAmount());
        }
    }
}
