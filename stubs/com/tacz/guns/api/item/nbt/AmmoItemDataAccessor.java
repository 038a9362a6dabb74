// Stand-in for TACZ's AmmoItemDataAccessor: IAmmo's id kept in the ammo stack's CUSTOM_DATA tag.
package com.tacz.guns.api.item.nbt;

import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IGun;
import javax.annotation.Nullable;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public interface AmmoItemDataAccessor extends IAmmo {
    String AMMO_ID_TAG = "AmmoId";

    @Override
    default ResourceLocation getAmmoId(ItemStack ammo) {
        CustomData data = ammo.get(DataComponents.CUSTOM_DATA);
        if (data != null && data.copyTag().contains(AMMO_ID_TAG)) {
            ResourceLocation id = ResourceLocation.tryParse(data.copyTag().getString(AMMO_ID_TAG));
            return id == null ? DefaultAssets.EMPTY_AMMO_ID : id;
        }
        return DefaultAssets.EMPTY_AMMO_ID;
    }

    @Override
    default void setAmmoId(ItemStack ammo, @Nullable ResourceLocation ammoId) {
        String value = (ammoId == null ? DefaultAssets.EMPTY_AMMO_ID : ammoId).toString();
        CustomData.update(DataComponents.CUSTOM_DATA, ammo, tag -> tag.putString(AMMO_ID_TAG, value));
    }

    @Override
    default boolean isAmmoOfGun(ItemStack gun, ItemStack ammo) {
        if (gun.getItem() instanceof IGun iGun && ammo.getItem() instanceof IAmmo iAmmo) {
            ResourceLocation ammoId = iAmmo.getAmmoId(ammo);
            return TimelessAPI.getCommonGunIndex(iGun.getGunId(gun))
                    .map(index -> ammoId.equals(index.getGunData().getAmmoId()))
                    .orElse(false);
        }
        return false;
    }
}
