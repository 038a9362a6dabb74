// Stand-in for TACZ's IGun: access to the gun data a gun stack carries (TACZ's gun items implement it).
package com.tacz.guns.api.item;

import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.gun.FireMode;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface IGun {
    @Nullable
    static IGun getIGunOrNull(@Nullable ItemStack stack) {
        if (stack != null && stack.getItem() instanceof IGun iGun) {
            return iGun;
        }
        return null;
    }

    boolean useDummyAmmo(ItemStack gun);

    int getDummyAmmoAmount(ItemStack gun);

    @Nonnull
    ResourceLocation getGunId(ItemStack gun);

    void setGunId(ItemStack gun, @Nullable ResourceLocation gunId);

    FireMode getFireMode(ItemStack gun);

    void setFireMode(ItemStack gun, @Nullable FireMode fireMode);

    int getCurrentAmmoCount(ItemStack gun);

    void setCurrentAmmoCount(ItemStack gun, int ammoCount);

    void dropAllAmmo(Player player, ItemStack gun);

    @Nonnull
    ItemStack getAttachment(HolderLookup.Provider provider, ItemStack gun, AttachmentType type);

    @Nonnull
    ItemStack getBuiltinAttachment(ItemStack gun, AttachmentType type);

    @Nullable
    CompoundTag getAttachmentTag(ItemStack gun, AttachmentType type);

    @Nonnull
    ResourceLocation getBuiltInAttachmentId(ItemStack gun, AttachmentType type);

    @Nonnull
    ResourceLocation getAttachmentId(ItemStack gun, AttachmentType type);

    void installAttachment(HolderLookup.Provider provider, @Nonnull ItemStack gun, @Nonnull ItemStack attachment);

    void unloadAttachment(HolderLookup.Provider provider, @Nonnull ItemStack gun, AttachmentType type);

    boolean allowAttachment(ItemStack gun, ItemStack attachmentItem);

    boolean allowAttachmentType(ItemStack gun, AttachmentType type);

    boolean hasBulletInBarrel(ItemStack gun);

    void setBulletInBarrel(ItemStack gun, boolean bulletInBarrel);

    boolean useInventoryAmmo(ItemStack gun);

    boolean hasInventoryAmmo(LivingEntity shooter, ItemStack gun, boolean needCheckAmmo);
}
