// Stand-in for Minecraft's EntityModelSet: the layer definitions by location; bakeLayer builds a fresh ModelPart tree.
package net.minecraft.client.model.geom;

import java.util.Map;

import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public class EntityModelSet implements ResourceManagerReloadListener {
    private Map<ModelLayerLocation, LayerDefinition> roots = Map.of();

    public ModelPart bakeLayer(ModelLayerLocation modelLayerLocation) {
        if (!roots.containsKey(modelLayerLocation)) {
            // the game loads the layers on each resource reload; here a layer not yet loaded reloads them once
            onResourceManagerReload(null);
        }
        LayerDefinition layerDefinition = roots.get(modelLayerLocation);
        if (layerDefinition == null) {
            throw new IllegalArgumentException("No model for layer " + modelLayerLocation);
        }
        return layerDefinition.bakeRoot();
    }

    @Override
    public void onResourceManagerReload(ResourceManager resourceManager) {
        roots = Map.copyOf(LayerDefinitions.createRoots());
    }
}
