// Stand-in for FML's FMLPaths: the game directory and the folders under it.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR(),
    MODSDIR("mods"),
    CONFIGDIR("config");

    private final String[] relative;
    private Path absolutePath;

    FMLPaths(String... path) {
        this.relative = path;
    }

    /** Resolves every path under the given game directory (by default the working directory). */
    public static void loadAbsolutePaths(Path rootPath) {
        for (FMLPaths path : values()) {
            path.absolutePath = path.relative.length == 0 ? rootPath.toAbsolutePath().normalize()
                    : rootPath.resolve(String.join("/", path.relative)).toAbsolutePath().normalize();
        }
    }

    public Path get() {
        // Lazy fallback to the working directory; FML's get returns the path set at launch.
        if (absolutePath == null) {
            loadAbsolutePaths(Paths.get(""));
        }
        return absolutePath;
    }
}
