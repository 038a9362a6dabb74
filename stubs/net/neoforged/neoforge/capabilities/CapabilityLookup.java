// Stand-in only (no such NeoForge class): plain static lookups into the providers that RegisterCapabilitiesEvent
// recorded, for the stand-ins of Level/Entity/ItemStack.getCapability (the same as the capabilities' own getCapability).
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public final class CapabilityLookup {
    @Nullable
    public static <T, C> T block(BlockCapability<T, C> capability, Level level, BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity blockEntity, C context) {
        return capability.getCapability(level, pos, state, blockEntity, context);
    }

    @Nullable
    public static <T, C> T entity(EntityCapability<T, C> capability, Entity entity, C context) {
        return capability.getCapability(entity, context);
    }

    @Nullable
    public static <T, C> T item(ItemCapability<T, C> capability, ItemStack stack, C context) {
        return capability.getCapability(stack, context);
    }

    private CapabilityLookup() {}
}
