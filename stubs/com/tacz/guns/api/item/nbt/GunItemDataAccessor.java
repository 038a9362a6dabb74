// Stand-in for TACZ's GunItemDataAccessor: IGun's data kept in the gun stack's CUSTOM_DATA tag, under TACZ's keys.
package com.tacz.guns.api.item.nbt;

import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.builder.AttachmentItemBuilder;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.resource.index.CommonGunIndex;
import java.util.function.Consumer;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public interface GunItemDataAccessor extends IGun {
    String GUN_ID_TAG = "GunId";
    String GUN_FIRE_MODE_TAG = "GunFireMode";
    String GUN_HAS_BULLET_IN_BARREL = "HasBulletInBarrel";
    String GUN_CURRENT_AMMO_COUNT_TAG = "GunCurrentAmmoCount";
    String GUN_ATTACHMENT_BASE = "Attachment";
    String GUN_DUMMY_AMMO = "DummyAmmo";
    /** Stand-in's key for the attachments GunItemBuilder.putAllVirtualAttachment puts on a stack. */
    String GUN_VIRTUAL_ATTACHMENT_BASE = "VirtualAttachment";
    String CUSTOM_DATA_KEY = "minecraft:custom_data";

    private static CompoundTag read(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? new CompoundTag() : data.copyTag();
    }

    private static void write(ItemStack stack, Consumer<CompoundTag> updater) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, updater);
    }

    @Override
    default boolean useDummyAmmo(ItemStack gun) {
        return read(gun).contains(GUN_DUMMY_AMMO);
    }

    @Override
    default int getDummyAmmoAmount(ItemStack gun) {
        return Math.max(0, read(gun).getInt(GUN_DUMMY_AMMO));
    }

    @Override
    @Nonnull
    default ResourceLocation getGunId(ItemStack gun) {
        CompoundTag tag = read(gun);
        if (tag.contains(GUN_ID_TAG)) {
            ResourceLocation id = ResourceLocation.tryParse(tag.getString(GUN_ID_TAG));
            return id == null ? DefaultAssets.EMPTY_GUN_ID : id;
        }
        return DefaultAssets.EMPTY_GUN_ID;
    }

    @Override
    default void setGunId(ItemStack gun, @Nullable ResourceLocation gunId) {
        if (gunId != null) {
            write(gun, tag -> tag.putString(GUN_ID_TAG, gunId.toString()));
        }
    }

    @Override
    default FireMode getFireMode(ItemStack gun) {
        CompoundTag tag = read(gun);
        if (tag.contains(GUN_FIRE_MODE_TAG)) {
            try {
                return FireMode.valueOf(tag.getString(GUN_FIRE_MODE_TAG));
            } catch (IllegalArgumentException e) {
                return FireMode.UNKNOWN;
            }
        }
        return FireMode.UNKNOWN;
    }

    @Override
    default void setFireMode(ItemStack gun, @Nullable FireMode fireMode) {
        write(gun, tag -> tag.putString(GUN_FIRE_MODE_TAG, (fireMode == null ? FireMode.UNKNOWN : fireMode).name()));
    }

    @Override
    default int getCurrentAmmoCount(ItemStack gun) {
        return read(gun).getInt(GUN_CURRENT_AMMO_COUNT_TAG);
    }

    @Override
    default void setCurrentAmmoCount(ItemStack gun, int ammoCount) {
        write(gun, tag -> tag.putInt(GUN_CURRENT_AMMO_COUNT_TAG, Math.max(ammoCount, 0)));
    }

    @Override
    default boolean hasBulletInBarrel(ItemStack gun) {
        return read(gun).getBoolean(GUN_HAS_BULLET_IN_BARREL);
    }

    @Override
    default void setBulletInBarrel(ItemStack gun, boolean bulletInBarrel) {
        write(gun, tag -> tag.putBoolean(GUN_HAS_BULLET_IN_BARREL, bulletInBarrel));
    }

    /** The attachment's own CUSTOM_DATA, stored as TACZ stores it: inside the saved attachment stack. */
    @Override
    @Nullable
    default CompoundTag getAttachmentTag(ItemStack gun, AttachmentType type) {
        if (!allowAttachmentType(gun, type)) {
            return null;
        }
        CompoundTag tag = read(gun);
        String key = GUN_ATTACHMENT_BASE + type.name();
        if (!tag.contains(key)) {
            return null;
        }
        CompoundTag components = tag.getCompound(key).getCompound("components");
        return components.contains(CUSTOM_DATA_KEY) ? components.getCompound(CUSTOM_DATA_KEY) : null;
    }

    @Override
    @Nonnull
    default ResourceLocation getAttachmentId(ItemStack gun, AttachmentType type) {
        CompoundTag attachmentTag = getAttachmentTag(gun, type);
        if (attachmentTag != null && attachmentTag.contains(AttachmentItemDataAccessor.ATTACHMENT_ID_TAG)) {
            ResourceLocation id = ResourceLocation.tryParse(attachmentTag.getString(AttachmentItemDataAccessor.ATTACHMENT_ID_TAG));
            return id == null ? DefaultAssets.EMPTY_ATTACHMENT_ID : id;
        }
        return DefaultAssets.EMPTY_ATTACHMENT_ID;
    }

    /** A virtual attachment put on the stack wins; otherwise the gun data's built-in attachment. */
    @Override
    @Nonnull
    default ResourceLocation getBuiltInAttachmentId(ItemStack gun, AttachmentType type) {
        CompoundTag tag = read(gun);
        String key = GUN_VIRTUAL_ATTACHMENT_BASE + type.name();
        if (tag.contains(key)) {
            ResourceLocation id = ResourceLocation.tryParse(tag.getString(key));
            if (id != null) {
                return id;
            }
        }
        CommonGunIndex index = TimelessAPI.getCommonGunIndex(getGunId(gun)).orElse(null);
        if (index != null) {
            ResourceLocation builtin = index.getGunData().getBuiltInAttachments().get(type);
            if (builtin != null) {
                return builtin;
            }
        }
        return DefaultAssets.EMPTY_ATTACHMENT_ID;
    }

    @Override
    @Nonnull
    default ItemStack getBuiltinAttachment(ItemStack gun, AttachmentType type) {
        ResourceLocation id = getBuiltInAttachmentId(gun, type);
        if (id.equals(DefaultAssets.EMPTY_ATTACHMENT_ID)) {
            return ItemStack.EMPTY;
        }
        return AttachmentItemBuilder.create().setId(id).build();
    }

    @Override
    @Nonnull
    default ItemStack getAttachment(HolderLookup.Provider provider, ItemStack gun, AttachmentType type) {
        // The provider is ignored here, and only the stored custom data is copied onto a new
        // attachment stack. TACZ parses the whole saved stack through the provider, so in this
        // stub any other components of an installed attachment do not come back.
        CompoundTag attachmentTag = getAttachmentTag(gun, type);
        if (attachmentTag == null) {
            return ItemStack.EMPTY;
        }
        ItemStack attachment = AttachmentItemBuilder.create().build();
        attachment.set(DataComponents.CUSTOM_DATA, CustomData.of(attachmentTag));
        return attachment;
    }

    @Override
    default void installAttachment(HolderLookup.Provider provider, @Nonnull ItemStack gun, @Nonnull ItemStack attachment) {
        if (!allowAttachment(gun, attachment)) {
            return;
        }
        IAttachment iAttachment = IAttachment.getIAttachmentOrNull(attachment);
        if (iAttachment == null) {
            return;
        }
        String key = GUN_ATTACHMENT_BASE + iAttachment.getType(attachment).name();
        // The provider is ignored, and the saved entry is built by hand from a fixed item id, a
        // count of one and the attachment's custom data alone. TACZ instead saves the actual
        // attachment stack through the provider.
        CompoundTag saved = new CompoundTag();
        saved.putString("id", "tacz:attachment");
        saved.putInt("count", 1);
        CompoundTag components = new CompoundTag();
        components.put(CUSTOM_DATA_KEY, read(attachment));
        saved.put("components", components);
        write(gun, tag -> tag.put(key, saved));
    }

    @Override
    default void unloadAttachment(HolderLookup.Provider provider, @Nonnull ItemStack gun, AttachmentType type) {
        if (allowAttachmentType(gun, type)) {
            write(gun, tag -> tag.put(GUN_ATTACHMENT_BASE + type.name(), new CompoundTag()));
        }
    }
}
