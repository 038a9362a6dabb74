// Stand-in for Minecraft's LevelReader: read access to a world's chunks, heights, light, biomes and registries.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public interface LevelReader extends CollisionGetter, SignalGetter {
    ChunkAccess getChunk(int x, int z);

    default ChunkAccess getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    boolean hasChunk(int chunkX, int chunkZ);

    int getHeight(Heightmap.Types heightmapType, int x, int z);

    default BlockPos getHeightmapPos(Heightmap.Types heightmapType, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(heightmapType, pos.getX(), pos.getZ()), pos.getZ());
    }

    int getSkyDarken();

    Holder<Biome> getBiome(BlockPos pos);

    boolean isClientSide();

    RegistryAccess registryAccess();

    FeatureFlagSet enabledFeatures();

    default boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /** Open sky: nothing that blocks motion stands above the position. */
    default boolean canSeeSky(BlockPos pos) {
        // Unlike the game, which compares sky light here, this only checks the MOTION_BLOCKING
        // heightmap, so glass or water overhead counts as closed sky.
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    /** No light engine here: the sky's light (less the sky darkening) where the sky is open, else the brightest nearby block light. */
    default int getMaxLocalRawBrightness(BlockPos pos) {
        return getMaxLocalRawBrightness(pos, getSkyDarken());
    }

    default int getMaxLocalRawBrightness(BlockPos pos, int amount) {
        int sky = canSeeSky(pos) ? 15 - amount : 0;
        // No light spreads here: only the block at pos itself adds its own emission.
        return Math.max(sky, getLightEmission(pos));
    }

    default int getRawBrightness(BlockPos pos, int amount) {
        return getMaxLocalRawBrightness(pos, amount);
    }

    default boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    default boolean containsAnyLiquid(AABB box) {
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.ceil(box.maxX);
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.ceil(box.maxY);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.ceil(box.maxZ);
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                for (int z = z0; z < z1; z++) {
                    BlockState state = getBlockState(new BlockPos(x, y, z));
                    if (!state.getFluidState().isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
