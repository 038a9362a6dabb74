/*
 * Block half of the sentry turret, with all turret state held in TurretBlockEntity. The block
 * forwards placement, clicks and comparator reads to it, and it ticks the block entity on the
 * server only. Breaking takes two paths: playerWillDestroy drops the item, loose stacks and head
 * for an owned turret and sets a flag, and onRemove then calls destroy on every real block change.
 * The ALERT property is the only block state.
 */
package com.selrino.defense;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The sentry turret's base. A player who places it owns it; right-clicks go to the block entity;
 * a player breaking an owned turret gets it back as one turret item that keeps its state, plus its
 * loose stacks. Any other removal runs the block entity's destruction, which drops once.
 */
public class TurretBlock extends Block implements EntityBlock {

    /** True while the turret engages a target: the block glows brighter. */
    public static final BooleanProperty ALERT = BooleanProperty.create("alert");

    public TurretBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A freshly placed turret starts in the non-alert state.
        registerDefaultState(stateDefinition.any().setValue(ALERT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ALERT);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TurretBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker, and neither does any other block entity type, so the cast
        // below only ever sees a TurretBlockEntity.
        if (level.isClientSide() || type != DefenseRegistry.TURRET_BLOCK_ENTITY.get()) {
            return null;
        }
        return (l, pos, s, be) -> TurretBlockEntity.serverTick(l, pos, s, (TurretBlockEntity) be);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The item carries no owner, and a copied id would bind two turrets to one head.
        if (!level.isClientSide() && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof TurretBlockEntity be) {
            // This runs only on the server and only when a player placed the block.
            be.newTurretId();
            be.claim(player);
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.getBlockEntity(pos) instanceof TurretBlockEntity be) {
            // When interact does not consume the action, PASS_TO_DEFAULT_BLOCK_INTERACTION lets
            // the game go on to useWithoutItem.
            return be.interact(player, hand).consumesAction() ? ItemInteractionResult.sidedSuccess(level.isClientSide())
                    : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        return level.getBlockEntity(pos) instanceof TurretBlockEntity be
                ? be.interact(player, InteractionHand.MAIN_HAND) : InteractionResult.PASS;
    }

    /**
     * Nobody but the owner and allies makes progress on an owned turret, so a stranger can
     * neither take it nor its gun. An enemy turret may be broken by anyone.
     */
    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // A progress of 0 means the block never breaks, however long a stranger mines it.
        if (level.getBlockEntity(pos) instanceof TurretBlockEntity be && !be.isEnemy() && !be.isAllied(player)) {
            return 0f;
        }
        return super.getDestroyProgress(state, player, level, pos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof TurretBlockEntity be
                && !be.isEnemy() && !be.dropsHandled()) {
            // Only owned turrets drop here; an enemy turret skips this branch and is left to
            // destroy in onRemove.
            popResource(level, pos, be.toItem());
            for (ItemStack loose : be.looseItems()) {
                popResource(level, pos, loose);
            }
            // The flag is set before the block is removed, so the onRemove call that follows still
            // finds it on the block entity.
            be.markDropsHandled();
            TurretHead head = be.head();
            if (head != null) {
                // The head entity is removed here, because the returned item already holds the
                // turret's state.
                head.discard();
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Toggling ALERT keeps the same block, so it never calls destroy; only replacing or
        // removing the block does.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof TurretBlockEntity be) {
            be.destroy();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // Without a turret block entity the comparator reads 0.
        return level.getBlockEntity(pos) instanceof TurretBlockEntity be ? be.status().comparator() : 0;
    }
}
