// Stand-in for Minecraft's LevelChunk: a loaded chunk holding its block states (default air) and block entities.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import org.jetbrains.annotations.Nullable;

public class LevelChunk extends ChunkAccess {
    final Level level;
    /** Per column (local x + 16 * local z): the non-air states by y. */
    @SuppressWarnings("unchecked")
    private final TreeMap<Integer, BlockState>[] columns = new TreeMap[256];
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<BlockPos, RebindableTickingBlockEntityWrapper> tickersInLevel = new LinkedHashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    private static int column(int x, int z) {
        return (x & 15) + ((z & 15) << 4);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Any y is stored and answered here, with no build-height check; the game's LevelChunk
        // answers air for a y outside its sections.
        TreeMap<Integer, BlockState> column = columns[column(pos.getX(), pos.getZ())];
        BlockState state = column == null ? null : column.get(pos.getY());
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /**
     * As in the game: stores the state, lets the old state clean up (onRemove, while its block entity is
     * still there), lets the new one react (onPlace), and gives a new entity block its block entity.
     * Answers the old state, or null when nothing changed.
     */
    @Nullable
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        BlockState old = getBlockState(pos);
        if (old == state) {
            return null;
        }
        // No heightmaps or light are updated here as in the game; getHeight rescans the stored
        // column instead.
        int index = column(pos.getX(), pos.getZ());
        if (state.isAir()) {
            if (columns[index] != null) {
                columns[index].remove(pos.getY());
            }
        } else {
            if (columns[index] == null) {
                columns[index] = new TreeMap<>();
            }
            columns[index].put(pos.getY(), state);
        }
        Block block = state.getBlock();
        boolean hadBlockEntity = old.hasBlockEntity();
        if (!level.isClientSide()) {
            old.onRemove(level, pos, state, isMoving);
        } else if ((!old.is(block) || !state.hasBlockEntity()) && hadBlockEntity) {
            removeBlockEntity(pos);
        }
        if (!getBlockState(pos).is(block)) {
            return null;
        }
        if (!level.isClientSide()) {
            state.onPlace(level, pos, old, isMoving);
        }
        if (state.hasBlockEntity()) {
            BlockEntity blockEntity = getBlockEntity(pos, EntityCreationType.CHECK);
            if (blockEntity == null) {
                blockEntity = ((EntityBlock) block).newBlockEntity(pos.immutable(), state);
                if (blockEntity != null) {
                    addAndRegisterBlockEntity(blockEntity);
                }
            } else {
                blockEntity.setBlockState(state);
                updateBlockEntityTicker(blockEntity);
            }
        }
        this.unsaved = true;
        return old;
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return getBlockEntity(pos, EntityCreationType.CHECK);
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos, LevelChunk.EntityCreationType creationType) {
        BlockEntity blockEntity = blockEntities.get(pos);
        // A removed entity is dropped and, for IMMEDIATE, replaced by a new one; the game answers
        // null for a removed entity whatever the creation type, and first promotes pending saved
        // tags, which this stub lacks.
        if (blockEntity != null && blockEntity.isRemoved()) {
            blockEntities.remove(pos);
            blockEntity = null;
        }
        if (blockEntity == null && creationType == EntityCreationType.IMMEDIATE) {
            BlockState state = getBlockState(pos);
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                blockEntity = entityBlock.newBlockEntity(pos.immutable(), state);
                if (blockEntity != null) {
                    addAndRegisterBlockEntity(blockEntity);
                }
            }
        }
        return blockEntity;
    }

    public void addAndRegisterBlockEntity(BlockEntity blockEntity) {
        setBlockEntity(blockEntity);
        // This depends only on the side; the game gates it on isInLevel, true for a loaded chunk
        // or any client level, so client chunks register tickers there but not here.
        if (!level.isClientSide()) {
            updateBlockEntityTicker(blockEntity);
            blockEntity.onLoad();
        }
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos().immutable();
        if (!getBlockState(pos).hasBlockEntity()) {
            return;
        }
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) {
            old.setRemoved();
        }
    }

    @Override
    public void removeBlockEntity(BlockPos pos) {
        // The ticker is dropped only when an entity was stored; the game drops it for the position
        // in every case.
        BlockEntity blockEntity = blockEntities.remove(pos);
        if (blockEntity != null) {
            blockEntity.setRemoved();
            removeBlockEntityTicker(pos);
        }
    }

    @Override
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return Collections.unmodifiableMap(blockEntities);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Heights come from scanning stored states on each call, not from a heightmap the game
        // keeps up to date.
        TreeMap<Integer, BlockState> column = columns[column(x, z)];
        if (column != null) {
            Iterator<Map.Entry<Integer, BlockState>> it = column.descendingMap().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, BlockState> entry = it.next();
                if (type.isOpaque().test(entry.getValue())) {
                    return entry.getKey();
                }
            }
        }
        return getMinBuildHeight() - 1;
    }

    /** Finds the block's ticker for the block entity and keeps the level's ticking wrapper bound to it. */
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> void updateBlockEntityTicker(T blockEntity) {
        BlockState state = blockEntity.getBlockState();
        BlockEntityTicker<T> ticker = state.getTicker(level, (BlockEntityType<T>) blockEntity.getType());
        if (ticker == null) {
            removeBlockEntityTicker(blockEntity.getBlockPos());
            return;
        }
        BoundTickingBlockEntity<T> bound = new BoundTickingBlockEntity<>(blockEntity, ticker);
        RebindableTickingBlockEntityWrapper wrapper = tickersInLevel.get(blockEntity.getBlockPos());
        if (wrapper != null) {
            wrapper.rebind(bound);
        } else {
            wrapper = new RebindableTickingBlockEntityWrapper(bound);
            tickersInLevel.put(blockEntity.getBlockPos().immutable(), wrapper);
            level.addBlockEntityTicker(wrapper);
        }
    }

    private void removeBlockEntityTicker(BlockPos pos) {
        RebindableTickingBlockEntityWrapper wrapper = tickersInLevel.remove(pos);
        if (wrapper != null) {
            wrapper.rebind(NULL_TICKER);
        }
    }

    private static final TickingBlockEntity NULL_TICKER = new TickingBlockEntity() {
        @Override
        public void tick() {
        }

        @Override
        public boolean isRemoved() {
            return true;
        }

        @Override
        public BlockPos getPos() {
            return BlockPos.ZERO;
        }

        @Override
        public String getType() {
            return "<null>";
        }
    };

    class RebindableTickingBlockEntityWrapper implements TickingBlockEntity {
        private TickingBlockEntity ticker;

        RebindableTickingBlockEntityWrapper(TickingBlockEntity ticker) {
            this.ticker = ticker;
        }

        void rebind(TickingBlockEntity ticker) {
            this.ticker = ticker;
        }

        @Override
        public void tick() {
            ticker.tick();
        }

        @Override
        public boolean isRemoved() {
            return ticker.isRemoved();
        }

        @Override
        public BlockPos getPos() {
            return ticker.getPos();
        }

        @Override
        public String getType() {
            return ticker.getType();
        }
    }

    class BoundTickingBlockEntity<T extends BlockEntity> implements TickingBlockEntity {
        private final T blockEntity;
        private final BlockEntityTicker<T> ticker;

        BoundTickingBlockEntity(T blockEntity, BlockEntityTicker<T> ticker) {
            this.blockEntity = blockEntity;
            this.ticker = ticker;
        }

        @Override
        public void tick() {
            // Ticks without the game's check that the position is ticking, and without its
            // invalid-state warning or crash report on a throw.
            if (!blockEntity.isRemoved() && blockEntity.hasLevel()) {
                BlockPos pos = blockEntity.getBlockPos();
                BlockState state = getBlockState(pos);
                if (blockEntity.getType().isValid(state)) {
                    ticker.tick(level, pos, state, blockEntity);
                }
            }
        }

        @Override
        public boolean isRemoved() {
            return blockEntity.isRemoved();
        }

        @Override
        public BlockPos getPos() {
            return blockEntity.getBlockPos();
        }

        @Override
        public String getType() {
            return String.valueOf(BlockEntityType.getKey(blockEntity.getType()));
        }
    }

    public enum EntityCreationType {
        IMMEDIATE,
        QUEUED,
        CHECK
    }
}
