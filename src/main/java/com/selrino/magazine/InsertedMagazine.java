/*
 * Records the type of the magazine seated in a gun in the gun's custom data, without its rounds.
 * set writes the ammo id and capacity, plus base and form only when they are not their defaults.
 * get rebuilds a MagazineContents with no loaded rounds. clear removes the entry.
 */
package com.selrino.magazine;

import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * The type of the magazine currently inserted in a gun (ammo id, capacity, base and form, without
 * rounds), stored in the gun's custom data under {@link #KEY}.
 */
public final class InsertedMagazine {

    private static final String KEY = "selrino:mag";

    private InsertedMagazine() {
    }

    public static Optional<MagazineContents> get(ItemStack gun) {
        CustomData data = gun.get(DataComponents.CUSTOM_DATA);
        if (data == null || !data.contains(KEY)) {
            return Optional.empty();
        }
        CompoundTag tag = data.copyTag().getCompound(KEY);
        ResourceLocation ammo = ResourceLocation.tryParse(tag.getString("ammo"));
        int capacity = tag.getInt("capacity");
        // A missing capacity tag reads as 0 and is rejected here, so a partial entry yields empty
        // rather than an invalid record.
        if (ammo == null || capacity <= 0) {
            return Optional.empty();
        }
        // A missing base or form reads back as 0 or "", the same defaults set skips writing, so
        // unextended and formless types round-trip unchanged.
        return Optional.of(new MagazineContents(ammo, capacity, "", tag.getInt("base"), tag.getString("form")));
    }

    public static void set(ItemStack gun, MagazineContents type) {
        CompoundTag tag = new CompoundTag();
        tag.putString("ammo", type.ammoId().toString());
        tag.putInt("capacity", type.capacity());
        if (type.base() > 0) {
            tag.putInt("base", type.base());
        }
        if (!type.form().isEmpty()) {
            tag.putString("form", type.form());
        }
        // Replaces any type stored earlier under the key and leaves other custom data in place.
        CustomData.update(DataComponents.CUSTOM_DATA, gun, root -> root.put(KEY, tag));
    }

    public static void clear(ItemStack gun) {
        CustomData.update(DataComponents.CUSTOM_DATA, gun, root -> root.remove(KEY));
    }
}
