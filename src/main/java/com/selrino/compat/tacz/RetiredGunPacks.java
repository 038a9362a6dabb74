package com.selrino.compat.tacz;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves retired gun packs of this mod out of the TacZ folder into a backup folder.
 *
 * Only names listed in {@link #NAMES} are touched, and only when the pack carries this mod's
 * namespace. Packs are moved, never deleted: a retired pack leaves {@code <gamedir>/tacz/}
 * for {@code <gamedir>/tacz_backup/<name>/} under a timestamped name. On a later launch the
 * source is absent and nothing is done.
 */
public final class RetiredGunPacks {
    /** Exported pack names this mod has retired. */
    public static final List<String> NAMES = List.of("selrino_rpg29");

    private static final Logger LOG = LoggerFactory.getLogger(RetiredGunPacks.class);
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private RetiredGunPacks() {
    }

    /**
     * Moves each retired pack out of {@code taczDir} into {@code backupDir/<name>/} under a
     * timestamped name. Returns the paths it produced, for logging.
     */
    static List<Path> retire(Path taczDir, Path backupDir) {
        List<Path> moved = new ArrayList<>();
        for (String name : NAMES) {
            Path old = taczDir.resolve(name);
            // The namespace check leaves a user's own pack of the same name in place.
            if (!isOurPack(old)) {
                continue;
            }
            try {
                // Does nothing when the backup folder already exists.
                Path dir = Files.createDirectories(backupDir.resolve(name));
                // The stamp has one-second resolution, so two retirements within a second would
                // collide. The loop then tries retired-<stamp>-2, -3 and so on.
                String base = "retired-" + LocalDateTime.now().format(STAMP);
                Path target = dir.resolve(base);
                for (int i = 2; Files.exists(target); i++) { // never clobber an earlier backup
                    target = dir.resolve(base + "-" + i);
                }
                // A directory that cannot simply be renamed, for example across file stores, makes
                // this throw. The pack then stays and the move is tried again on the next launch.
                Files.move(old, target);
                moved.add(target);
            } catch (IOException e) {
                // Leave it where it is rather than take the game down over bookkeeping.
                LOG.warn("Could not move the retired gun pack {} out of the TacZ folder: {}",
                    old, e.toString());
            }
        }
        return moved;
    }

    /**
     * A pack directory this mod wrote: its {@code gunpack.meta.json} declares this mod's
     * namespace.
     */
    private static boolean isOurPack(Path dir) {
        Path meta = dir.resolve("gunpack.meta.json");
        if (!Files.isRegularFile(meta)) {
            return false;
        }
        try {
            // A file that is not valid UTF-8 fails here with an IOException and counts as not
            // ours.
            JsonObject json = JsonParser.parseString(Files.readString(meta)).getAsJsonObject();
            // A namespace that is not a string, or a top level that is not an object, throws a
            // RuntimeException, which is caught below.
            return json.has("namespace") && "selrino".equals(json.get("namespace").getAsString());
        } catch (IOException | RuntimeException e) {
            // Unreadable or not JSON: not a pack we wrote.
            return false;
        }
    }
}
