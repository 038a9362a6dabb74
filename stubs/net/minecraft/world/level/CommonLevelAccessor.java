// Stand-in for Minecraft's CommonLevelAccessor: a world that reads and writes blocks and finds entities.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

public interface CommonLevelAccessor extends EntityGetter, LevelReader, LevelWriter {
    @Override
    default boolean isUnobstructed(@Nullable Entity entity, VoxelShape shape) {
        return EntityGetter.super.isUnobstructed(entity, shape);
    }
}
