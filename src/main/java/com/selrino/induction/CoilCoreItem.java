package com.selrino.induction;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * A collected ferromagnetic filling. Holds no NBT of its own: the tier is the item, so cores of one tier stack.
 * The tame Henry core reads as foil, and its tooltip says so.
 */
public class CoilCoreItem extends Item {
    private final CoreTier tier;

    public CoilCoreItem(CoreTier tier, Properties properties) {
        // Cores stack to 16, and the tier is the item itself, so no NBT is needed to tell them
        // apart.
        super(properties.stacksTo(16));
        this.tier = tier;
    }

    public CoreTier tier() {
        return tier;
    }

    /** The tier of an arbitrary stack, {@link CoreTier#NONE} for anything that is not a core. */
    public static CoreTier tierOf(ItemStack stack) {
        // Anything that is not a core, including an empty stack, counts as the bare tier.
        return stack.getItem() instanceof CoilCoreItem core ? core.tier() : CoreTier.NONE;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return tier.tame();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Every core shows its inductance with the separator of the current language.
        tooltip.add(Component.translatable("tooltip.selrino.core.henry",
                HenryText.format(tier.henry())).withStyle(ChatFormatting.GRAY));
        // MAGNETAR and the tame core each add one extra line. Other tiers show only the value.
        if (tier == CoreTier.MAGNETAR) {
            tooltip.add(Component.translatable("tooltip.selrino.core.magnetar")
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        } else if (tier.tame()) {
            tooltip.add(Component.translatable("tooltip.selrino.core.henry_tame").withStyle(ChatFormatting.AQUA));
        }
    }
}
