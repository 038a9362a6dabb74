// Stand-in for Minecraft's StructureTemplateManager: the structure templates by id (none are loaded here).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    private final Map<ResourceLocation, StructureTemplate> structureRepository = new HashMap<>();

    public Optional<StructureTemplate> get(ResourceLocation id) {
        // Only templates made by getOrCreate are found here. Minecraft's manager also loads
        // templates from resources and files.
        return Optional.ofNullable(structureRepository.get(id));
    }

    public StructureTemplate getOrCreate(ResourceLocation id) {
        return structureRepository.computeIfAbsent(id, key -> new StructureTemplate());
    }
}
