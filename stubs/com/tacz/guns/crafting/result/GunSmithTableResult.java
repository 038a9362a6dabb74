// Stand-in for TACZ's GunSmithTableResult: the stack a gunsmith-table recipe makes, and its tab group.
package com.tacz.guns.crafting.result;

import net.minecraft.world.item.ItemStack;

public class GunSmithTableResult {
    private final ItemStack result;
    private final String group;

    public GunSmithTableResult(ItemStack result, String group) {
        this.result = result;
        this.group = group;
    }

    public ItemStack getResult() {
        return result;
    }
}
