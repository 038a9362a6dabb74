// Stand-in for Minecraft's LevelStorageSource: the saves folder, listing and deleting worlds by folder name.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class LevelStorageSource {
    private final Path baseDir;

    private LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public static LevelStorageSource createDefault(Path savesDir) {
        return new LevelStorageSource(savesDir);
    }

    public boolean levelExists(String saveName) {
        return Files.isDirectory(baseDir.resolve(saveName));
    }

    public LevelStorageSource.LevelStorageAccess createAccess(String saveName) throws IOException {
        return new LevelStorageSource.LevelStorageAccess(saveName);
    }

    public class LevelStorageAccess implements AutoCloseable {
        private final String levelId;

        LevelStorageAccess(String levelId) {
            this.levelId = levelId;
        }

        public void deleteLevel() throws IOException {
            Path dir = baseDir.resolve(levelId);
            if (Files.exists(dir)) {
                try (Stream<Path> walk = Files.walk(dir)) {
                    for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                        Files.delete(path);
                    }
                }
            }
        }

        /**
         * This close releases nothing, whereas Minecraft's access holds a session lock on the
         * world folder until it is closed.
         */
        @Override
        public void close() throws IOException {
        }
    }
}
