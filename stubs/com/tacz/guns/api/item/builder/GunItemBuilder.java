// Stand-in for TACZ's GunItemBuilder: builds a gun stack carrying gun id, ammo, barrel round, fire mode and attachments.
package com.tacz.guns.api.item.builder;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.api.item.nbt.GunItemDataAccessor;
import com.tacz.guns.init.ModItems;
import java.util.EnumMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class GunItemBuilder {
    private int count = 1;
    private int ammoCount = 0;
    private ResourceLocation gunId;
    private FireMode fireMode = FireMode.UNKNOWN;
    private boolean bulletInBarrel = false;
    private final EnumMap<AttachmentType, ResourceLocation> attachments = new EnumMap<>(AttachmentType.class);
    private final EnumMap<AttachmentType, ResourceLocation> virtualAttachments = new EnumMap<>(AttachmentType.class);

    private GunItemBuilder() {
    }

    public static GunItemBuilder create() {
        return new GunItemBuilder();
    }

    public GunItemBuilder setCount(int count) {
        this.count = Math.max(count, 1);
        return this;
    }

    public GunItemBuilder setAmmoCount(int count) {
        this.ammoCount = Math.max(count, 0);
        return this;
    }

    public GunItemBuilder setId(ResourceLocation id) {
        this.gunId = id;
        return this;
    }

    public GunItemBuilder setAmmoInBarrel(boolean ammoInBarrel) {
        this.bulletInBarrel = ammoInBarrel;
        return this;
    }

    public GunItemBuilder putAttachment(AttachmentType type, ResourceLocation attachmentId) {
        this.attachments.put(type, attachmentId);
        return this;
    }

    public GunItemBuilder putAllVirtualAttachment(Map<AttachmentType, ResourceLocation> attachments) {
        this.virtualAttachments.putAll(attachments);
        return this;
    }

    public ItemStack build() {
        return build(null);
    }

    /** An empty stack when the gun id has no common index, as in TACZ; installed attachments need a provider. */
    public ItemStack build(@Nullable HolderLookup.Provider provider) {
        if (!attachments.isEmpty() && provider == null) {
            throw new IllegalArgumentException("'provider' must not be null if attachments are present");
        }
        if (gunId == null || TimelessAPI.getCommonGunIndex(gunId).isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack gun = new ItemStack(ModItems.MODERN_KINETIC_GUN, count);
        if (gun.getItem() instanceof IGun iGun) {
            iGun.setGunId(gun, gunId);
            iGun.setFireMode(gun, fireMode);
            iGun.setCurrentAmmoCount(gun, ammoCount);
            iGun.setBulletInBarrel(gun, bulletInBarrel);
            virtualAttachments.forEach((type, id) -> CustomData.update(DataComponents.CUSTOM_DATA, gun,
                    tag -> tag.putString(GunItemDataAccessor.GUN_VIRTUAL_ATTACHMENT_BASE + type.name(), id.toString())));
            attachments.forEach((type, id) ->
                    iGun.installAttachment(provider, gun, AttachmentItemBuilder.create().setId(id).build()));
        }
        return gun;
    }
}
