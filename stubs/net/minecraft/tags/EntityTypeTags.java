// Stand-in for Minecraft's EntityTypeTags: the vanilla EntityType<?> tag keys the mod checks.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public interface EntityTypeTags {
    TagKey<EntityType<?>> UNDEAD = bind("undead");
    TagKey<EntityType<?>> ZOMBIES = bind("zombies");

    private static TagKey<EntityType<?>> bind(String name) {
        return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name));
    }
}
