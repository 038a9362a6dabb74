/*
 * A single block class serves every machine, and each instance is bound to its own block entity
 * type and hum sound through the constructor. The registry path from machineName, together with
 * the current facing, selects the outline and collision shapes from MachineShapes. The block
 * entity comes from the supplied type and is ticked through static methods on the client and the
 * server. On use, the server opens the block entity's menu and writes the position into the extra
 * data for the client menu. When the block is replaced by another block, it spills its input,
 * output and upgrade handlers.
 */
package com.selrino.machine;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/**
 * The block of every machine (ammo press, material works, chip fab, case tumbler, magazine loader,
 * barrel forge). It faces the player who placed it, holds its block entity from the
 * supplier, ticks it on both sides, opens its menu with the position for the client, takes its
 * shape from machine_shapes.json, hums while ACTIVE and drops its contents when broken.
 */
public class MachineBlock extends Block implements EntityBlock {

    /**
     * Reuses the vanilla horizontal facing property, so only the four horizontal directions can
     * occur.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /** Set by the block entity while it burns or works; lights the block and drives the animation. */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    /**
     * Resolved through get() only when a block entity is created or a ticker is chosen, never in
     * the constructor.
     */
    private final Supplier<BlockEntityType<? extends MachineBlockEntity>> blockEntityType;
    private final DeferredHolder<SoundEvent, SoundEvent> hum;

    public MachineBlock(BlockBehaviour.Properties properties,
                        Supplier<BlockEntityType<? extends MachineBlockEntity>> blockEntityType,
                        DeferredHolder<SoundEvent, SoundEvent> hum) {
        super(properties);
        this.blockEntityType = blockEntityType;
        this.hum = hum;
        // Default state faces north and is inactive.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ACTIVE, false));
    }

    /** The machine's registry path, e.g. "ammo_press": the key for shapes, effects and scenes. */
    public String machineName() {
        return BuiltInRegistries.BLOCK.getKey(this).getPath();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ACTIVE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing is the opposite of the placer's horizontal look direction, so the front faces the
        // player: looking north places a block facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline and the collision shape come from two separate MachineShapes lookups, each
        // keyed by the machine name and FACING.
        return MachineShapes.outline(machineName(), state.getValue(FACING));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return MachineShapes.get(machineName(), state.getValue(FACING));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The block entity is built by the supplied type's create, so the type chosen at
        // construction decides the entity for each machine.
        return blockEntityType.get().create(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // A type that does not match yields no ticker.
        if (type != blockEntityType.get()) {
            return null;
        }
        // Unlike the induction station, both sides tick the same block entity class, each through
        // its own static method.
        return level.isClientSide()
                ? (l, pos, s, be) -> MachineBlockEntity.clientTick(l, pos, s, (MachineBlockEntity) be)
                : (l, pos, s, be) -> MachineBlockEntity.serverTick(l, pos, s, (MachineBlockEntity) be);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Only the server opens the menu; the client still reports success, so the use is treated
        // as handled on both sides.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof MachineBlockEntity be) {
            // The extra data holds only the block position, and the client menu constructor must
            // read exactly that.
            serverPlayer.openMenu(be, buf -> buf.writeBlockPos(pos));
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // While ACTIVE, about one call in 40 plays the hum, at a pitch between 0.9 and 1.1.
        if (state.getValue(ACTIVE) && random.nextInt(40) == 0) {
            level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, hum.get(),
                    SoundSource.BLOCKS, 0.5f, 0.9f + random.nextFloat() * 0.2f, false);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // As in the induction station, contents drop only when the block itself is replaced, not
        // on a state change such as ACTIVE toggling.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof MachineBlockEntity be) {
            drop(level, pos, be.inputs());
            drop(level, pos, be.outputs());
            drop(level, pos, be.upgrades());
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    private static void drop(Level level, BlockPos pos, IItemHandler items) {
        for (int i = 0; i < items.getSlots(); i++) {
            // Each slot's stack is copied before it is dropped, so the handler's own stacks are
            // left as they are.
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), items.getStackInSlot(i).copy());
        }
    }
}
