// Stand-in for Minecraft's StructureTemplate: a saved block layout (size and block infos) placed into a world unrotated.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.jetbrains.annotations.Nullable;

public class StructureTemplate {
    private final List<StructureTemplate.StructureBlockInfo> blocks = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    public Vec3i getSize() {
        return size;
    }

    /**
     * Positions are plain offsets here. Minecraft rotates and mirrors them by the settings before
     * returning them.
     */
    public List<StructureTemplate.StructureBlockInfo> filterBlocks(BlockPos pos, StructurePlaceSettings settings, Block block) {
        List<StructureTemplate.StructureBlockInfo> found = new ArrayList<>();
        BoundingBox box = settings.getBoundingBox();
        for (StructureTemplate.StructureBlockInfo info : blocks) {
            BlockPos at = pos.offset(info.pos());
            if (info.state().is(block) && (box == null || box.isInside(at))) {
                found.add(new StructureTemplate.StructureBlockInfo(at, info.state(), info.nbt()));
            }
        }
        return found;
    }

    /** Sets each block of the layout at offset + its position (inside the settings' box), loading block entity data. */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos offset, BlockPos pos, StructurePlaceSettings settings,
                                RandomSource random, int flags) {
        if (blocks.isEmpty()) {
            return false;
        }
        BoundingBox box = settings.getBoundingBox();
        for (StructureTemplate.StructureBlockInfo info : blocks) {
            BlockPos at = offset.offset(info.pos());
            if (box != null && !box.isInside(at)) {
                continue;
            }
            if (level.setBlock(at, info.state(), flags) && info.nbt() != null) {
                BlockEntity blockEntity = level.getBlockEntity(at);
                if (blockEntity != null) {
                    blockEntity.loadWithComponents(info.nbt(), level.registryAccess());
                }
            }
        }
        return true;
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {
    }
}
