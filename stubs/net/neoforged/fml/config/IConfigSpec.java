// Stand-in for FML's IConfigSpec: a config layout that a loaded config file is handed to.
package net.neoforged.fml.config;

import org.jetbrains.annotations.Nullable;

public interface IConfigSpec {
    boolean isEmpty();

    /** Called with the loaded config when it is loaded, with null when it is unloaded. */
    void acceptConfig(@Nullable ILoadedConfig config);

    /** A loaded config file (here without NightConfig: the spec's values are the file). */
    interface ILoadedConfig {
        void save();
    }
}
