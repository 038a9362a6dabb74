// Stand-in for Minecraft's ClientChunkCache: the client level's chunks, all of them present.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache extends ChunkSource {
    final ClientLevel level;

    /** The stand-in's constructor: the game's also takes the view distance. */
    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ, boolean load) {
        return level.getChunk(chunkX, chunkZ);
    }

    @Override
    public ClientLevel getLevel() {
        return level;
    }
}
