// Stand-in for Minecraft's EntityRenderers: the renderer providers registered per entity type, built into renderers on reload.
package net.minecraft.client.renderer.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderers {
    /**
     * Starts empty in this stub; Minecraft's class registers a provider for every vanilla entity
     * type in its static initializer.
     */
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    public static <T extends Entity> void register(EntityType<? extends T> entityType,
            EntityRendererProvider<T> provider) {
        PROVIDERS.put(entityType, provider);
    }

    public static Map<EntityType<?>, EntityRenderer<?>> createEntityRenderers(EntityRendererProvider.Context context) {
        Map<EntityType<?>, EntityRenderer<?>> renderers = new LinkedHashMap<>();
        PROVIDERS.forEach((type, provider) -> {
            try {
                renderers.put(type, provider.create(context));
            } catch (Exception e) {
                throw new IllegalArgumentException("Failed to create model for " + BuiltInRegistries.ENTITY_TYPE.getKey(type), e);
            }
        });
        return renderers;
    }
}
