package com.selrino.mixin;

import net.minecraft.core.NonNullList;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Access to the menu's slot sync lists, which must grow along with any added slots. */
@Mixin(AbstractContainerMenu.class)
public interface AbstractContainerMenuAccessor {
    /**
     * The menu's sync compares slots by index against these lists. Every slot added to the menu
     * needs one matching entry in both.
     */
    @Accessor("lastSlots")
    NonNullList<ItemStack> selrino$lastSlots();

    @Accessor("remoteSlots")
    NonNullList<ItemStack> selrino$remoteSlots();
}
