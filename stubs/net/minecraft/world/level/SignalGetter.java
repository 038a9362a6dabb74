// Stand-in for Minecraft's SignalGetter: reads redstone power around a position.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public interface SignalGetter extends BlockGetter {
    Direction[] DIRECTIONS = Direction.values();

    default int getDirectSignal(BlockPos pos, Direction direction) {
        return getBlockState(pos).getDirectSignal(this, pos, direction);
    }

    default int getDirectSignalTo(BlockPos pos) {
        int max = 0;
        for (Direction direction : DIRECTIONS) {
            max = Math.max(max, getDirectSignal(pos.relative(direction), direction));
            if (max >= 15) {
                return max;
            }
        }
        return max;
    }

    default boolean hasSignal(BlockPos pos, Direction direction) {
        return getSignal(pos, direction) > 0;
    }

    default int getSignal(BlockPos pos, Direction direction) {
        BlockState state = getBlockState(pos);
        int signal = state.getSignal(this, pos, direction);
        return state.isRedstoneConductor(this, pos) ? Math.max(signal, getDirectSignalTo(pos)) : signal;
    }

    default boolean hasNeighborSignal(BlockPos pos) {
        for (Direction direction : DIRECTIONS) {
            if (getSignal(pos.relative(direction), direction) > 0) {
                return true;
            }
        }
        return false;
    }

    default int getBestNeighborSignal(BlockPos pos) {
        int max = 0;
        for (Direction direction : DIRECTIONS) {
            max = Math.max(max, getSignal(pos.relative(direction), direction));
            if (max >= 15) {
                return 15;
            }
        }
        return max;
    }
}
