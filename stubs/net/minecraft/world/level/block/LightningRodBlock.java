// Stand-in for Minecraft's LightningRodBlock: a lightning rod that lightning strikes.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * Unlike Minecraft's, it has only FACING, without the POWERED and WATERLOGGED properties, and its
 * codec is null.
 */
public class LightningRodBlock extends RodBlock {
    public LightningRodBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.UP));
    }

    @Override
    public MapCodec<LightningRodBlock> codec() {
        return null;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /** In the game this powers the rod for a moment; no redstone here. */
    public void onLightningStrike(BlockState state, Level level, BlockPos pos) {
    }
}
