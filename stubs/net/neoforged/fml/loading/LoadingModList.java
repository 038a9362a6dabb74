// Stand-in for FML's LoadingModList: the mod files found before the mods are constructed.
package net.neoforged.fml.loading;

import java.util.List;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import org.jetbrains.annotations.Nullable;

public class LoadingModList {
    private static LoadingModList INSTANCE;
    private final List<ModFileInfo> modFiles;

    private LoadingModList(List<ModFileInfo> modFiles) {
        this.modFiles = List.copyOf(modFiles);
    }

    /** Set up by the stand-in loader with the mod files it found. */
    public static LoadingModList of(List<ModFileInfo> modFiles) {
        INSTANCE = new LoadingModList(modFiles);
        return INSTANCE;
    }

    /** Null until the loader set it up. */
    public static LoadingModList get() {
        return INSTANCE;
    }

    @Nullable
    public ModFileInfo getModFileById(String modid) {
        for (ModFileInfo file : modFiles) {
            if (file.getModIds().contains(modid)) {
                return file;
            }
        }
        return null;
    }
}
