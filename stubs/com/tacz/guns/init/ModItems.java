// Stand-in for TACZ's ModItems: TACZ's items, registered into BuiltInRegistries.ITEM when this class is first used.
package com.tacz.guns.init;

import com.tacz.guns.item.AmmoItem;
import com.tacz.guns.item.AttachmentItem;
import com.tacz.guns.item.ModernKineticGunItem;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

// TACZ registers these through a DeferredRegister; the stand-in registers them in its static init.
public final class ModItems {
    public static final ModernKineticGunItem MODERN_KINETIC_GUN = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("tacz", "modern_kinetic_gun"), new ModernKineticGunItem());
    public static final AmmoItem AMMO = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("tacz", "ammo"), new AmmoItem());
    public static final AttachmentItem ATTACHMENT = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("tacz", "attachment"), new AttachmentItem());

    private ModItems() {
    }
}
