// Stand-in for Create's IHaveGoggleInformation: a block entity that adds lines to the engineer's goggles overlay.
package com.simibubi.create.api.equipment.goggles;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public interface IHaveGoggleInformation {
    default boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        return false;
    }

    default ItemStack getIcon(boolean isPlayerSneaking) {
        // Empty in this stub, while Create's default returns a goggles stack.
        return ItemStack.EMPTY;
    }
}
