// Stand-in for FML's ModContainer: one loaded mod (id, event bus, registered configs).
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import org.jetbrains.annotations.Nullable;

public abstract class ModContainer {
    protected final String modId;
    protected final String namespace;

    /** The loader's container subclass passes the mod id (FML reads it from the mod's IModInfo). */
    protected ModContainer(String modId) {
        this.modId = modId;
        this.namespace = modId;
    }

    public final String getModId() {
        return modId;
    }

    public final String getNamespace() {
        return namespace;
    }

    /** The mod's own event bus, or null for mods without one. */
    @Nullable
    public abstract IEventBus getEventBus();

    /** Registers a config; its file name is {modid}-{type}.toml. */
    public void registerConfig(ModConfig.Type type, IConfigSpec configSpec) {
        registerConfig(type, configSpec, String.format(java.util.Locale.ROOT, "%s-%s.toml", modId, type.extension()));
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec configSpec, String fileName) {
        if (configSpec.isEmpty()) {
            return;
        }
        ModConfigs.register(this, type, configSpec, fileName);
    }
}
