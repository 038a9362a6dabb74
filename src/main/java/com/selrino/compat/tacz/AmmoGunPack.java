package com.selrino.compat.tacz;

import com.tacz.guns.api.resource.ResourceManager;
import com.selrino.SelriNo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Registers the selrino_ammo gun pack for export to TACZ. An installed copy already in
 * {@code <gamedir>/tacz} is deleted first, so the pack is exported fresh from the jar on every
 * launch.
 */
public final class AmmoGunPack {
    public static final String PACK_SRC = "/assets/selrino/custom/selrino_ammo";
    public static final String PACK_NAME = "selrino_ammo";

    static void register(Path gameDir) {
        Path old = gameDir.resolve("tacz").resolve(PACK_NAME);
        // Deletes only a folder that holds a gunpack.meta.json, so a same-named folder that is not
        // a pack is left alone.
        if (Files.isRegularFile(old.resolve("gunpack.meta.json"))) {
            try (Stream<Path> walk = Files.walk(old)) {
                // Reverse path order visits children before their parent, so each directory is
                // already empty when it is deleted.
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException e) {
                SelriNo.LOGGER.warn("Could not refresh {}: {}", old, e.toString());
            }
        }
        ResourceManager.registerExportResource(SelriNo.class, PACK_SRC);
    }

    private AmmoGunPack() {
    }
}
