// Stand-in for TACZ's IAmmo: access to the ammo id an ammo stack carries (TACZ's ammo item implements it).
package com.tacz.guns.api.item;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IAmmo {
    @Nullable
    static IAmmo getIAmmoOrNull(@Nullable ItemStack stack) {
        if (stack != null && stack.getItem() instanceof IAmmo iAmmo) {
            return iAmmo;
        }
        return null;
    }

    ResourceLocation getAmmoId(ItemStack ammo);

    void setAmmoId(ItemStack ammo, @Nullable ResourceLocation ammoId);

    boolean isAmmoOfGun(ItemStack gun, ItemStack ammo);
}
