// Stand-in for Minecraft's ItemUtils: item helpers, here scattering a destroyed container item's contents.
package net.minecraft.world.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;

public class ItemUtils {
    public static void onContainerDestroyed(ItemEntity container, Iterable<ItemStack> contents) {
        Level level = container.level();
        if (!level.isClientSide()) {
            contents.forEach(stack -> level.addFreshEntity(
                    new ItemEntity(level, container.getX(), container.getY(), container.getZ(), stack)));
        }
    }
}
