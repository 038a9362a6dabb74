// Stand-in for Minecraft's StructureBlockEntity: a structure block's mode and metadata (data markers).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.StructureBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.StructureMode;

/**
 * Unlike the game, only the mode and metadata string are kept; the structure name, size, offset,
 * rotation and other settings are neither stored nor saved.
 */
public class StructureBlockEntity extends BlockEntity {
    private String metaData = "";
    private StructureMode mode;

    public StructureBlockEntity(BlockPos pos, BlockState blockState) {
        super(BlockEntityType.STRUCTURE_BLOCK, pos, blockState);
        this.mode = blockState.getValue(StructureBlock.MODE);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("metadata", metaData);
        tag.putString("mode", mode.toString());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        metaData = tag.getString("metadata");
        try {
            mode = StructureMode.valueOf(tag.getString("mode"));
        } catch (IllegalArgumentException e) {
            mode = StructureMode.DATA;
        }
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public StructureMode getMode() {
        return mode;
    }

    public void setMode(StructureMode mode) {
        this.mode = mode;
        BlockState state = getBlockState();
        if (state.is(net.minecraft.world.level.block.Blocks.STRUCTURE_BLOCK) && level != null) {
            level.setBlock(getBlockPos(), state.setValue(StructureBlock.MODE, mode), 2);
        }
    }
}
