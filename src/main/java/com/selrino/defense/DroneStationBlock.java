/*
 * Defines the pad block: a partial-height shape, a CHARGING state, a server-only ticker and a
 * block entity that holds all station logic. The block forwards placement, use with and without an
 * item, break progress and removal to DroneStationBlockEntity. That entity claims the placer,
 * deploys a held kit, opens the menu, decides who may break the pad and supplies the stacks to
 * drop. The CHARGING value is written by the block entity's tick; the block only declares it and
 * starts it false.
 */
package com.selrino.defense;

import com.selrino.registry.Companions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Containers;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The drone pad. One class serves the drone charger and the guard station; the block entity tells
 * them apart by the block it sits in. A player who places it owns it; holding a combat drone kit
 * sets the drone down on the pad, any other use opens the station. Only the owner and the drone's
 * allies may break a claimed pad, and a broken pad drops its contents.
 */
public class DroneStationBlock extends Block implements EntityBlock {

    /** True while the pad puts charge into a kit or a docked drone: the block glows brighter. */
    public static final BooleanProperty CHARGING = BooleanProperty.create("charging");

    /**
     * The pad is {@link DroneBattery#PAD_TOP} high, so a docked drone hovers
     * {@link DroneBattery#DOCK_HEIGHT} above its deck.
     */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, DroneBattery.PAD_TOP * 16, 16);

    public DroneStationBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New pads start not charging; the block entity flips CHARGING only when its charging
        // result changes.
        registerDefaultState(stateDefinition.any().setValue(CHARGING, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Registers the property, so the default state and the later setValue calls can use it.
        builder.add(CHARGING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same partial-height box is returned for every state and context.
        return SHAPE;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DroneStationBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker, and the type check ensures the cast below only ever meets a
        // DroneStationBlockEntity.
        if (level.isClientSide() || type != DefenseRegistry.DRONE_STATION_BLOCK_ENTITY.get()) {
            return null;
        }
        // Routes to the static server tick, which checks once more that the level is a ServerLevel
        // before ticking.
        return (l, pos, s, be) -> DroneStationBlockEntity.serverTick(l, pos, s, (DroneStationBlockEntity) be);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Claiming runs on the server only; a pad placed by a non-player stays unclaimed, and the
        // first player to open it claims it then.
        if (!level.isClientSide() && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof DroneStationBlockEntity be) {
            be.claim(player);
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Only a drone kit is handled here; anything else falls through and opens the station.
        if (stack.is(Companions.COMBAT_DRONE.get())
                && level.getBlockEntity(pos) instanceof DroneStationBlockEntity be) {
            // useItem returns PASS for a non-ally, so the click falls through to useWithoutItem,
            // which shows the not-yours message and leaves the kit in hand; on the client useItem
            // reports success.
            return be.useItem(player, hand).consumesAction()
                    ? ItemInteractionResult.sidedSuccess(level.isClientSide())
                    : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Without a block entity the click passes on; otherwise open handles claiming and the
        // menu.
        return level.getBlockEntity(pos) instanceof DroneStationBlockEntity be
                ? be.open(player) : InteractionResult.PASS;
    }

    /**
     * Nobody but the owner and the allies of its drone makes progress on a claimed pad, so a
     * stranger can neither take the station nor strand the drone.
     */
    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Zero progress per tick means mining never completes for that player.
        if (level.getBlockEntity(pos) instanceof DroneStationBlockEntity be && !be.mayBreak(player)) {
            return 0f;
        }
        return super.getDestroyProgress(state, player, level, pos);
    }

    /**
     * The drone is not told here: it notices the missing pad on its own tick and falls back to
     * guarding above it.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The same-block check skips drops when only the state changes, such as CHARGING flipping,
        // so the glow toggling every few ticks does not spill the inventory.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof DroneStationBlockEntity be) {
            for (ItemStack stack : be.items()) {
                // items returns copies, so these drops do not share stacks with the handlers still
                // held by the block entity.
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack);
            }
        }
        // super.onRemove runs after the drops, because it removes the block entity that the loop
        // reads from.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
