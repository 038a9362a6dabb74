// Stand-in for Minecraft's BlockEntityType: makes one kind of block entity, for the blocks that may hold it.
package net.minecraft.world.level.block.entity;

import com.mojang.datafixers.types.Type;
import java.util.Arrays;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> CHEST = register("chest",
            BlockEntityType.Builder.of(ChestBlockEntity::new, Blocks.CHEST));
    public static final BlockEntityType<HopperBlockEntity> HOPPER = register("hopper",
            BlockEntityType.Builder.of(HopperBlockEntity::new, Blocks.HOPPER));
    public static final BlockEntityType<StructureBlockEntity> STRUCTURE_BLOCK = register("structure_block",
            BlockEntityType.Builder.of(StructureBlockEntity::new, Blocks.STRUCTURE_BLOCK));
    public static final BlockEntityType<LecternBlockEntity> LECTERN = register("lectern",
            BlockEntityType.Builder.of(LecternBlockEntity::new, Blocks.LECTERN));

    private final BlockEntityType.BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    @Nullable
    public static ResourceLocation getKey(BlockEntityType<?> blockEntityType) {
        return BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntityType);
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String key, BlockEntityType.Builder<T> builder) {
        // Passes null as the data-fixer type, and the constructor drops it, unlike the game, which
        // looks up a type for the key.
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.withDefaultNamespace(key), builder.build(null));
    }

    public BlockEntityType(BlockEntityType.BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks, @Nullable Type<?> dataType) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    @Nullable
    public T create(BlockPos pos, BlockState state) {
        return factory.create(pos, state);
    }

    public boolean isValid(BlockState state) {
        return validBlocks.contains(state.getBlock());
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public T getBlockEntity(BlockGetter level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity != null && blockEntity.getType() == this ? (T) blockEntity : null;
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntityType.BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntityType.BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        public static <T extends BlockEntity> BlockEntityType.Builder<T> of(BlockEntityType.BlockEntitySupplier<? extends T> factory,
                                                                            Block... validBlocks) {
            return new BlockEntityType.Builder<>(factory, Set.copyOf(Arrays.asList(validBlocks)));
        }

        public BlockEntityType<T> build(@Nullable Type<?> dataType) {
            return new BlockEntityType<>(factory, validBlocks, dataType);
        }
    }
}
