// Stand-in for NeoForge's BaseCapability: a capability's name, value type and context type.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.ResourceLocation;

/**
 * NeoForge's BaseCapability also exposes typeClass and contextClass through accessors; here they
 * are only stored.
 */
public abstract class BaseCapability<T, C> {
    private final ResourceLocation name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;

    protected BaseCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
    }

    public final ResourceLocation name() {
        return name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
