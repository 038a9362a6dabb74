// Stand-in for NeoForge's ModelEvent: registering extra models and the end of model baking.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import java.util.Set;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ModelEvent extends Event {
    protected ModelEvent() {
    }

    /** Posted after the models are baked. */
    public static class BakingCompleted extends ModelEvent implements IModBusEvent {
        /**
         * NeoForge's BakingCompleted also exposes getModelManager, getModels and getModelBakery,
         * but this stub stores its two values with no getters.
         */
        private final ModelManager modelManager;
        private final Map<ModelResourceLocation, BakedModel> models;

        public BakingCompleted(ModelManager modelManager, Map<ModelResourceLocation, BakedModel> models) {
            this.modelManager = modelManager;
            this.models = models;
        }
    }

    /** Registers models that are baked though no block state or item names them. */
    public static class RegisterAdditional extends ModelEvent implements IModBusEvent {
        private final Set<ModelResourceLocation> models;

        public RegisterAdditional(Set<ModelResourceLocation> models) {
            this.models = models;
        }

        public void register(ModelResourceLocation model) {
            models.add(model);
        }
    }
}
