// Stand-in for Minecraft's ModelManager: baked models by location; nothing is baked here, so unknown ones answer the missing model.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager implements AutoCloseable {
    private final Map<ModelResourceLocation, BakedModel> bakedRegistry = new HashMap<>();
    private final BakedModel missingModel = new BakedModel() {
        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction direction, RandomSource random) {
            // Empty for every face, unlike Minecraft's missing model, whose faces show the missing
            // texture.
            return List.of();
        }
    };

    /** The stand-in's constructor: a manager with only the missing model. */
    public ModelManager() {
    }

    public BakedModel getModel(ModelResourceLocation modelLocation) {
        return bakedRegistry.getOrDefault(modelLocation, missingModel);
    }

    public BakedModel getMissingModel() {
        return missingModel;
    }

    @Override
    public void close() {
    }
}
