/*
 * Loads the ground_zero structure and structure set from the level's registries and checks what
 * the data ties together. That covers the structure's type, the set's first entry, its
 * random-spread placement, and which biomes it allows. The first test also generates a start for
 * one chunk directly, with a biome check that accepts everything. It then checks where the first
 * piece puts the crater floor.
 */
package com.selrino.boss;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.SelriNo;
import com.selrino.TestMod;
import com.selrino.registry.CommandoBoss;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

import org.junit.jupiter.api.Test;

/** The ground_zero structure from its data, and the start it generates. */
class GroundZeroStructureTest {

    @Test
    void groundZeroStartsFirstPieceIsTheCraterOnItsChunkMiddle() {
        ServerLevel level = TestMod.level();
        // registryOrThrow fails outright only if the registry itself is missing; get returns
        // whatever is stored under the id, and assertInstanceOf then rejects a null or wrong type.
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(SelriNo.id("ground_zero"));
        assertInstanceOf(GroundZeroStructure.class, structure);
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        ChunkPos chunk = new ChunkPos(250, -40);
        // The stand-in generator samples no noise, so it needs no random state.
        StructureStart start = structure.generate(level.registryAccess(), generator, generator.getBiomeSource(), null,
                level.getStructureManager(), level.getSeed(), chunk, 0, level, biome -> true);

        GroundZeroPiece piece = assertInstanceOf(GroundZeroPiece.class, start.getPieces().getFirst());
        // The world is empty: the floor stays above its bottom.
        assertTrue(piece.floorY() > level.getMinBuildHeight());
        // Chunk 250, -40 has its middle at block x 4008, z -632; the start's bounding box must
        // contain that column at the floor's height.
        assertTrue(start.getBoundingBox().isInside(new BlockPos(chunk.getMiddleBlockX(), piece.floorY(), chunk.getMiddleBlockZ())));
    }

    @Test
    void groundZeroDataLoadsWithItsSetAndLandBiomes() {
        RegistryAccess access = TestMod.level().registryAccess();
        Structure structure = access.registryOrThrow(Registries.STRUCTURE).get(SelriNo.id("ground_zero"));
        assertSame(CommandoBoss.GROUND_ZERO_TYPE.get(), structure.type());
        StructureSet set = access.registryOrThrow(Registries.STRUCTURE_SET).get(SelriNo.id("ground_zero"));
        // The set's first listed structure must be the very same object as the registry entry, not
        // an equal copy.
        assertSame(structure, set.structures().getFirst().structure().value());
        assertInstanceOf(RandomSpreadStructurePlacement.class, set.placement());

        Registry<Biome> biomes = access.registryOrThrow(Registries.BIOME);
        assertTrue(structure.biomes().contains(biomes.getHolderOrThrow(Biomes.PLAINS)));
        // Plains in and ocean out shows that the biome list is selective rather than admitting
        // every biome.
        assertFalse(structure.biomes().contains(biomes.getHolderOrThrow(Biomes.OCEAN)));
    }
}
