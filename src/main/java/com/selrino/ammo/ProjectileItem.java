/*
 * Defines projectile items, each fixed to one AmmoVariant when constructed; the press reads that
 * variant through variantOf to pick the cartridge variant. forVariant maps the other way, from
 * variant to item. The tooltip shows the variant name, its description and a projectile hint.
 */
package com.selrino.ammo;

import com.selrino.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * The press's projectile input. Each item stands for one ammunition variant,
 * which the pressed cartridge inherits.
 */
public class ProjectileItem extends Item {
    /**
     * Fixed per item instance, so every stack of this item carries the same variant.
     */
    private final AmmoVariant variant;

    public ProjectileItem(AmmoVariant variant, Item.Properties properties) {
        super(properties);
        this.variant = variant;
    }

    public AmmoVariant variant() {
        return variant;
    }

    /** Variant carried by a projectile stack; standard for plain items. */
    public static AmmoVariant variantOf(ItemStack stack) {
        // Any stack whose item is not a ProjectileItem, including an empty stack, counts as
        // STANDARD.
        return stack.getItem() instanceof ProjectileItem p ? p.variant : AmmoVariant.STANDARD;
    }

    /** Projectile item for a variant. */
    public static Item forVariant(AmmoVariant variant) {
        // The mapping is not one-to-one: TRACER returns the standard projectile, so variantOf on
        // that item gives STANDARD, not TRACER.
        return switch (variant) {
            case STANDARD -> ModItems.PROJECTILE_STANDARD.get();
            case MATCH -> ModItems.PROJECTILE_MATCH.get();
            case ARMOR_PIERCING -> ModItems.PROJECTILE_AP.get();
            case INCENDIARY -> ModItems.PROJECTILE_INCENDIARY.get();
            case BLANK -> ModItems.PROJECTILE_BLANK.get();
            case TRACER -> ModItems.PROJECTILE_STANDARD.get();   // tracers are coated standard rounds.
            case BIRDSHOT -> ModItems.SHOT_BIRDSHOT.get();
            case DRAGONS_BREATH -> ModItems.SHOT_DRAGONS_BREATH.get();
            case SLUG -> ModItems.SHOT_SLUG.get();
        };
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable(variant.translationKey()).withStyle(variant.color()));
        // The description key is built from the variant's serialized name.
        tooltip.add(Component.translatable("tooltip.selrino.variant." + variant.getSerializedName())
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.selrino.projectile").withStyle(ChatFormatting.DARK_GRAY));
    }
}
