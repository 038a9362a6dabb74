// Stand-in for FML's ModConfigs: every registered config, by type and by mod; the loader loads them from here.
package net.neoforged.fml.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.neoforged.fml.ModContainer;

public final class ModConfigs {
    private static final EnumMap<ModConfig.Type, Set<ModConfig>> CONFIG_SETS = new EnumMap<>(ModConfig.Type.class);
    private static final List<ModConfig> ALL = new ArrayList<>();

    public static synchronized ModConfig register(ModContainer container, ModConfig.Type type, IConfigSpec spec, String fileName) {
        for (ModConfig existing : ALL) {
            if (existing.getFileName().equals(fileName)) {
                throw new IllegalStateException("Config file " + fileName + " is already registered by " + existing.getModId());
            }
        }
        // Registering loads nothing here; NeoForge reads a STARTUP config as soon as it is
        // registered.
        ModConfig config = new ModConfig(type, spec, container, fileName);
        CONFIG_SETS.computeIfAbsent(type, t -> new LinkedHashSet<>()).add(config);
        ALL.add(config);
        return config;
    }

    public static synchronized Set<ModConfig> getConfigSet(ModConfig.Type type) {
        return Collections.unmodifiableSet(CONFIG_SETS.getOrDefault(type, Set.of()));
    }

    public static synchronized List<ModConfig> getModConfigs(String modId) {
        return ALL.stream().filter(c -> c.getModId().equals(modId)).toList();
    }

    private ModConfigs() {}
}
