// Stand-in for Minecraft's DefaultedRegistry: a registry that answers a default value for unknown ids.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

/**
 * Lacks Minecraft's getDefaultKey method.
 */
public interface DefaultedRegistry<T> extends Registry<T> {
    @Override
    ResourceLocation getKey(T value);

    @Override
    T get(ResourceLocation id);

    @Override
    T byId(int id);
}
