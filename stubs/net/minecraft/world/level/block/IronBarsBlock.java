// Stand-in for Minecraft's IronBarsBlock: iron bars (and glass panes), joining their neighbours.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class IronBarsBlock extends CrossCollisionBlock {
    public IronBarsBlock(BlockBehaviour.Properties properties) {
        super(1.0F, 1.0F, 16.0F, 16.0F, 16.0F, properties);
    }

    @Override
    public MapCodec<? extends IronBarsBlock> codec() {
        // This gives null, whereas Minecraft returns the bars' codec.
        return null;
    }
}
