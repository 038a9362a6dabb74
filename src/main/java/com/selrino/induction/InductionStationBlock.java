/*
 * Defines the station block with two state properties, a block entity, side-specific tickers and
 * the interaction rules. Using it while holding a CoilCoreItem hands the action to the block
 * entity's useItem, and any other use calls its open. When the block is replaced by a different
 * block, every stack the block entity lists is dropped before the block entity is removed.
 */
package com.selrino.induction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The induction station block. Its state shows whether it charges and which core tier it holds
 * (the CoreTier ordinal); the block entity ticks on the server, and on the client the field is
 * drawn. Holding a coil core inserts it; otherwise use opens the station.
 */
public class InductionStationBlock extends Block implements EntityBlock {

    public static final BooleanProperty CHARGING = BooleanProperty.create("charging");
    /**
     * setValue rejects a value outside 0-5, so every tier ordinal the block entity writes here
     * must stay in that range.
     */
    public static final IntegerProperty CORE = IntegerProperty.create("core", 0, 5);

    public InductionStationBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A newly placed station starts not charging, with core 0.
        registerDefaultState(stateDefinition.any().setValue(CHARGING, false).setValue(CORE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(CHARGING, CORE);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new InductionStationBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Any other block entity type gets no ticker from this block.
        if (type != InductionRegistry.STATION_BLOCK_ENTITY.get()) {
            return null;
        }
        // InductionField is client code: only the client ticker reaches it.
        return level.isClientSide()
                ? (l, pos, s, be) -> InductionField.clientTick(l, pos, s, (InductionStationBlockEntity) be)
                : (l, pos, s, be) -> InductionStationBlockEntity.serverTick(l, pos, s, (InductionStationBlockEntity) be);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Only coil cores are handled here; any other held item passes to useWithoutItem, which
        // opens the station.
        if (stack.getItem() instanceof CoilCoreItem
                && level.getBlockEntity(pos) instanceof InductionStationBlockEntity be) {
            // If the block entity does not consume the action, the default interaction runs, so a
            // refused core still opens the station.
            return be.useItem(player, hand).consumesAction()
                    ? ItemInteractionResult.sidedSuccess(level.isClientSide())
                    : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // open runs on both sides; PASS lets the use go on when no station block entity is at pos.
        return level.getBlockEntity(pos) instanceof InductionStationBlockEntity be
                ? be.open(player) : InteractionResult.PASS;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The check is true only when the block itself changes. If only a property changes, such
        // as CHARGING flipping, the block entity stays, and dropping then would spill contents it
        // still holds.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof InductionStationBlockEntity be) {
            for (ItemStack stack : be.items()) {
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack);
            }
        }
        // The superclass call removes the block entity, so the drops have to happen before it.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
