/*
 * Checks each FactionSite against the loaded registries. Each site needs a structure of the mod's
 * type, a structure set that holds it first with random spread 48/16, and sample biomes in or out
 * of three sites' sets. It also generates a bandit camp start directly and checks it yields one
 * piece for that site. Finally it checks that every site loot table and the ground zero table
 * resolve to something other than LootTable.EMPTY.
 */
package com.selrino.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.SelriNo;
import com.selrino.TestMod;
import com.selrino.boss.GroundZeroPiece;
import com.selrino.registry.FactionSites;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.ReloadableServerRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.storage.loot.LootTable;

import org.junit.jupiter.api.Test;

/** The faction sites' structure, structure set, biome and loot data, and the start a site generates. */
class FactionSiteStructureTest {

    @Test
    void eachSiteLoadsAsARareFactionSiteStructure() {
        RegistryAccess access = TestMod.level().registryAccess();
        for (FactionSite site : FactionSite.values()) {
            // The structure and the structure set share the id SelriNo.id(siteId()). A missing
            // entry makes get return null, and the assertion below then fails with a
            // NullPointerException.
            Structure structure = access.registryOrThrow(Registries.STRUCTURE).get(SelriNo.id(site.siteId()));
            assertSame(FactionSites.FACTION_SITE_TYPE.get(), structure.type(), site.siteId());
            StructureSet set = access.registryOrThrow(Registries.STRUCTURE_SET).get(SelriNo.id(site.siteId()));
            // Only the set's first entry is compared, so extra entries would go unnoticed.
            assertSame(structure, set.structures().getFirst().structure().value());
            RandomSpreadStructurePlacement placement = assertInstanceOf(RandomSpreadStructurePlacement.class, set.placement());
            // With spacing 48 and separation 16, each 48-chunk grid cell gets one start, placed
            // within its first 32 chunks, which keeps neighbouring starts at least 16 chunks
            // apart.
            assertEquals(48, placement.spacing());
            assertEquals(16, placement.separation());
        }
        Registry<Biome> biomes = access.registryOrThrow(Registries.BIOME);
        // Forest in and plains out: the outpost's biome set is checked in both directions.
        assertTrue(biomes(access, "iron_company_outpost").contains(biomes.getHolderOrThrow(Biomes.FOREST)));
        assertFalse(biomes(access, "iron_company_outpost").contains(biomes.getHolderOrThrow(Biomes.PLAINS)));
        assertTrue(biomes(access, "bandit_camp").contains(biomes.getHolderOrThrow(Biomes.DESERT)));
        assertTrue(biomes(access, "legion_outpost").contains(biomes.getHolderOrThrow(Biomes.NETHER_WASTES)));
        assertFalse(biomes(access, "legion_outpost").contains(biomes.getHolderOrThrow(Biomes.PLAINS)));
    }

    @Test
    void siteStartIsOnePieceOfItsOwnSite() {
        ServerLevel level = TestMod.level();
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(SelriNo.id("bandit_camp"));
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        // The stand-in generator samples no noise, so it needs no random state.
        StructureStart start = structure.generate(level.registryAccess(), generator, generator.getBiomeSource(), null,
                level.getStructureManager(), level.getSeed(), new ChunkPos(120, 75), 0, level, biome -> true);
        // generate is called for chunk (120, 75) with a biome predicate that accepts every biome,
        // so the result doesn't depend on the test level's biomes. A failed start comes back with
        // no pieces, so the size check catches that too.
        assertEquals(1, start.getPieces().size());
        // assertInstanceOf returns the cast piece, so site() is read straight from its result.
        assertSame(FactionSite.BANDIT_CAMP, assertInstanceOf(FactionSitePiece.class, start.getPieces().getFirst()).site());
    }

    @Test
    void everyChestLootTableTheSitesAndGroundZeroNameIsShipped() {
        ReloadableServerRegistries.Holder loot = TestMod.server().reloadableRegistries();
        for (FactionSite site : FactionSite.values()) {
            // assertNotSame compares identity with the shared EMPTY table that a missing loot file
            // resolves to.
            assertNotSame(LootTable.EMPTY, loot.getLootTable(site.lootTable()), site.lootTableId().toString());
        }
        assertNotSame(LootTable.EMPTY, loot.getLootTable(GroundZeroPiece.LOOT));
    }

    /**
     * Returns the named site's biome set. The callers pass keys to getHolderOrThrow, which throws
     * for a biome missing from the registry.
     */
    private static net.minecraft.core.HolderSet<Biome> biomes(RegistryAccess access, String site) {
        return access.registryOrThrow(Registries.STRUCTURE).get(SelriNo.id(site)).biomes();
    }
}
