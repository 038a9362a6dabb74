// Stand-in for FML's ModFileInfo: what the loader read from one mod file (here only its mod ids).
package net.neoforged.fml.loading.moddiscovery;

import java.util.List;

public class ModFileInfo {
    private final List<String> modIds;

    /** Built by the stand-in loader. */
    public ModFileInfo(List<String> modIds) {
        this.modIds = List.copyOf(modIds);
    }

    public List<String> getModIds() {
        return modIds;
    }
}
