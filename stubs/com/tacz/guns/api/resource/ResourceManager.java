// Stand-in for TACZ's ResourceManager: mods register gun packs (a folder in their jar) for TACZ to export; recorded here.
package com.tacz.guns.api.resource;

import java.util.ArrayList;
import java.util.List;

public final class ResourceManager {
    private static final List<String> EXPORTS = new ArrayList<>();

    private ResourceManager() {
    }

    public static void registerExportResource(Class<?> modMainClass, String extraFolderPath) {
        EXPORTS.add(modMainClass.getName() + ":" + extraFolderPath);
    }
}
