/*
 * Builds the turret block item's tooltip from the stack's stored container contents and its
 * optional turret state component. The container is read into seven slots: slot 0 is shown as the
 * gun, and IAmmo stacks in slots 1 to 6 are summed into a round count. When the state component is
 * present, energy is shown against DefenseConfig.capacity(), and health against
 * DefenseConfig.turretHealth().
 */
package com.selrino.defense;

import com.tacz.guns.api.item.IAmmo;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Block;

/**
 * Block item of the turret. Its tooltip shows the stored gun, the rounds carried and,
 * when present, the stored energy and health.
 */
public class TurretItem extends BlockItem {

    public TurretItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        // Only the first seven stored stacks are read; copyInto fills this list in order, and
        // slots the container does not cover stay EMPTY.
        NonNullList<ItemStack> items = NonNullList.withSize(7, ItemStack.EMPTY);
        stack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(items);
        ItemStack weapon = items.get(0);
        if (!weapon.isEmpty()) {
            tooltip.add(Component.translatable("tooltip.selrino.unit.gun",
                    weapon.getHoverName()).withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.translatable("tooltip.selrino.unit.no_gun")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        // Only stacks whose item is IAmmo are counted. For example, 30 rounds in slot 1, a
        // non-ammo item in slot 2 and 16 rounds in slot 3 show 46; a total of zero adds no line.
        int rounds = 0;
        for (int i = 1; i < items.size(); i++) {
            if (items.get(i).getItem() instanceof IAmmo) {
                rounds += items.get(i).getCount();
            }
        }
        if (rounds > 0) {
            tooltip.add(Component.translatable("tooltip.selrino.unit.rounds", rounds)
                    .withStyle(ChatFormatting.GRAY));
        }
        // The energy line appears whenever the state component exists, and a missing "energy" key
        // reads as 0. Health appears only when its key is present, with both values rounded: a
        // stored 37.6 shows as 38.
        CustomData state = stack.get(DefenseRegistry.TURRET_STATE.get());
        if (state != null) {
            CompoundTag tag = state.copyTag();
            tooltip.add(Component.translatable("tooltip.selrino.turret.energy",
                    tag.getInt("energy"), DefenseConfig.capacity()).withStyle(ChatFormatting.GRAY));
            if (tag.contains("health")) {
                tooltip.add(Component.translatable("tooltip.selrino.turret.health",
                        Math.round(tag.getFloat("health")),
                        Math.round(DefenseConfig.turretHealth())).withStyle(ChatFormatting.GRAY));
            }
        }
    }
}
