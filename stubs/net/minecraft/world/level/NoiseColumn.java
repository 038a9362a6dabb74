// Stand-in for Minecraft's NoiseColumn: a column of block states from a generator, air outside it.
package net.minecraft.world.level;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.BlockColumn;

public final class NoiseColumn implements BlockColumn {
    private final int minY;
    private final BlockState[] column;

    public NoiseColumn(int minY, BlockState[] column) {
        this.minY = minY;
        this.column = column;
    }

    @Override
    public BlockState getBlock(int y) {
        int index = y - minY;
        return index >= 0 && index < column.length ? column[index] : Blocks.AIR.defaultBlockState();
    }

    @Override
    public void setBlock(int y, BlockState state) {
        int index = y - minY;
        if (index < 0 || index >= column.length) {
            throw new IllegalArgumentException("Outside of column height: " + y);
        }
        column[index] = state;
    }
}
