/*
 * Exposes the menu's protected stack-moving helper, so code outside a menu subclass can call it by
 * casting the menu.
 */
package com.selrino.mixin;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invoker for the menu's protected moveItemStackTo. */
@Mixin(AbstractContainerMenu.class)
public interface ContainerMenuInvoker {
    /**
     * Follows vanilla: end is exclusive, and reverse walks slots from the end.
     */
    @Invoker("moveItemStackTo")
    boolean selrino$moveItemStackTo(ItemStack stack, int start, int end, boolean reverse);
}
