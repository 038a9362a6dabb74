// Stand-in for Minecraft's BakedModel: a baked model's quads per face.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.extensions.IBakedModelExtension;

public interface BakedModel extends IBakedModelExtension {
    List<BakedQuad> getQuads(BlockState state, Direction direction, RandomSource random);
}
