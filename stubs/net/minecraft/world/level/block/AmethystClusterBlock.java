// Stand-in for Minecraft's AmethystClusterBlock: an amethyst cluster or bud, facing the way it grows.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class AmethystClusterBlock extends AmethystBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public AmethystClusterBlock(float height, float aabbOffset, BlockBehaviour.Properties properties) {
        // Height and aabbOffset are ignored, though Minecraft builds the per-facing shapes from
        // them, and there is no WATERLOGGED property.
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.UP));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
