// Stand-in for TACZ's IAmmoBox: an item holding a count of one ammo id that guns reload from.
package com.tacz.guns.api.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IAmmoBox {
    ResourceLocation getAmmoId(ItemStack ammoBox);

    int getAmmoCount(ItemStack ammoBox);

    void setAmmoId(ItemStack ammoBox, ResourceLocation ammoId);

    void setAmmoCount(ItemStack ammoBox, int count);

    ItemStack setAmmoLevel(ItemStack ammoBox, int ammoLevel);

    int getAmmoLevel(ItemStack ammoBox);

    boolean isAmmoBoxOfGun(ItemStack gun, ItemStack ammoBox);

    boolean isCreative(ItemStack ammoBox);

    boolean isAllTypeCreative(ItemStack ammoBox);

    ItemStack setCreative(ItemStack ammoBox, boolean isAllType);
}
