// Stand-in for Minecraft's ChunkSource: hands out a level's loaded chunks.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;
import org.jetbrains.annotations.Nullable;

public abstract class ChunkSource implements AutoCloseable {
    @Nullable
    public abstract LevelChunk getChunk(int chunkX, int chunkZ, boolean load);

    @Nullable
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return getChunk(chunkX, chunkZ, false);
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return getChunk(chunkX, chunkZ, false) != null;
    }

    public abstract BlockGetter getLevel();

    @Override
    public void close() {
    }
}
