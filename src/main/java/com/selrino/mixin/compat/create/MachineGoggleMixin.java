/*
 * Makes MachineBlockEntity answer Create's goggle queries by adding the interface through a mixin.
 * Tooltip lines and the return flag come from MachineGoggles, and the icon is a new stack of the
 * block in the entity's current block state.
 */
package com.selrino.mixin.compat.create;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.selrino.machine.MachineBlockEntity;
import com.selrino.machine.MachineGoggles;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(MachineBlockEntity.class)
public abstract class MachineGoggleMixin implements IHaveGoggleInformation {

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        return MachineGoggles.addTo((MachineBlockEntity)(Object)this, tooltip, isPlayerSneaking);
    }

    @Override
    public ItemStack getIcon(boolean isPlayerSneaking) {
        return new ItemStack(((MachineBlockEntity)(Object)this).getBlockState().getBlock());
    }
}
