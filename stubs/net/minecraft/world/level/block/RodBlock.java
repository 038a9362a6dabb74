// Stand-in for Minecraft's RodBlock: a thin rod facing any direction.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Unlike Minecraft's RodBlock, no thin rod shape is defined here.
 */
public abstract class RodBlock extends DirectionalBlock {
    protected RodBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
