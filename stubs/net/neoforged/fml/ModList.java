// Stand-in for FML's ModList: the mods that are loaded, by id.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

public class ModList {
    private static ModList INSTANCE;
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    private ModList(List<? extends ModContainer> containers) {
        containers.forEach(c -> this.containers.put(c.getModId(), c));
    }

    /** Set up by the stand-in loader with the loaded mods' containers (FML builds it from the mod files). */
    public static ModList of(List<? extends ModContainer> containers) {
        INSTANCE = new ModList(containers);
        return INSTANCE;
    }

    /** The loaded mods; null before the loader set it up, as early in FML. */
    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modTarget) {
        return containers.containsKey(modTarget);
    }

    public void forEachModContainer(BiConsumer<String, ModContainer> modContainerConsumer) {
        containers.forEach(modContainerConsumer);
    }
}
