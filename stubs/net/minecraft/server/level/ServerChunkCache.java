// Stand-in for Minecraft's ServerChunkCache: a server level's chunks (all loaded) and its chunk generator.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import org.jetbrains.annotations.Nullable;

public class ServerChunkCache extends ChunkSource {
    final ServerLevel level;
    private final ChunkGenerator generator;

    /** Stand-in constructor: the level and its generator. */
    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
    }

    @Nullable
    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ, boolean load) {
        return level.getChunk(chunkX, chunkZ);
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        // Every chunk counts as present here, unlike the game, which answers true only for chunks
        // that are loaded.
        return true;
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }
}
