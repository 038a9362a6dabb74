/*
 * Item for a cartridge casing of one CasingType, either fired or clean. The type and the flag are
 * fixed when the item is constructed and are read only through their accessors. CaliberIndex
 * checks this class when it indexes pressing recipes and takes the type of the first CasingItem in
 * a recipe's casing ingredient as that ammo's casing family.
 */
package com.selrino.ammo;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Casing of a given {@link CasingType}, either fired or clean. */
public class CasingItem extends Item {

    private final CasingType type;
    private final boolean fired;

    public CasingItem(CasingType type, boolean fired, Properties properties) {
        super(properties);
        this.type = type;
        this.fired = fired;
    }

    public CasingType type() {
        return type;
    }

    public boolean fired() {
        return fired;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The flag picks the tooltip: a gold fired state line with the fired description, or a
        // green clean state line with the plain casing description.
        if (fired) {
            tooltip.add(Component.translatable("tooltip.selrino.casing.state.fired").withStyle(ChatFormatting.GOLD));
            tooltip.add(Component.translatable("tooltip.selrino.casing.fired").withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.translatable("tooltip.selrino.casing.state.clean").withStyle(ChatFormatting.GREEN));
            tooltip.add(Component.translatable("tooltip.selrino.casing").withStyle(ChatFormatting.GRAY));
        }
    }
}
