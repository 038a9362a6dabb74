/*
 * Exercises the legion's spawn rule through SpawnPlacements.checkSpawnRules on the shared test
 * level, by setting blocks under and at a position and changing the spawn-chance config. It then
 * reads each Nether biome's monster list. Each placement test uses its own column (x 80 and x 84),
 * so their blocks don't meet.
 */
package com.selrino.registry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.config.TmConfig;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The Nether Legion's spawn rule, registered for each unit through the placement event, and its biomes. */
class NetherLegionTest {

    /**
     * Asks the registered placement rule, without spawning anything, whether a LEGION_TROOPER may
     * appear at pos for the given reason. Only the trooper is checked, so the rule is tested
     * through that one unit.
     */
    private static boolean spawns(BlockPos pos, MobSpawnType reason) {
        ServerLevel level = TestMod.level();
        return SpawnPlacements.checkSpawnRules(NetherLegion.LEGION_TROOPER.get(), level, reason, pos, level.getRandom());
    }

    @Test
    void aSpawnAboveLavaIsRefused() {
        ServerLevel level = TestMod.level();
        BlockPos pos = new BlockPos(80, 64, 80);
        // Netherrack first, as a control: if this spawn were already refused, the lava check below
        // would pass for the wrong reason. Flag 3 sends the block update and notifies clients.
        level.setBlock(pos.below(), Blocks.NETHERRACK.defaultBlockState(), 3);
        assertTrue(spawns(pos, MobSpawnType.SPAWN_EGG), "control: netherrack underfoot");
        // Only the floor block changes between the two calls, so the refusal can only come from
        // the lava underfoot.
        level.setBlock(pos.below(), Blocks.LAVA.defaultBlockState(), 3);
        assertFalse(spawns(pos, MobSpawnType.SPAWN_EGG), "lava underfoot");
    }

    @Test
    void naturalSpawnsPassTheChanceAndNoSpawnIsUnderwater() {
        ServerLevel level = TestMod.level();
        BlockPos pos = new BlockPos(84, 64, 80);
        level.setBlock(pos.below(), Blocks.NETHERRACK.defaultBlockState(), 3);
        // The config value is global. It is saved here and restored in finally, so a failed
        // assertion doesn't leave chance 0 in place for later tests.
        double before = TmConfig.LEGION_SPAWN_CHANCE.get();
        try {
            TmConfig.LEGION_SPAWN_CHANCE.set(0.0);
            assertFalse(spawns(pos, MobSpawnType.NATURAL), "chance 0 refuses natural spawns");
            // Chance 0 still lets a SPAWNER-reason check pass, so the chance is not applied to
            // spawner spawns.
            assertTrue(spawns(pos, MobSpawnType.SPAWNER), "spawners skip the chance");
            TmConfig.LEGION_SPAWN_CHANCE.set(1.0);
            assertTrue(spawns(pos, MobSpawnType.NATURAL));
        } finally {
            TmConfig.LEGION_SPAWN_CHANCE.set(before);
        }
        // This step runs after the config is restored. It puts water at pos itself rather than
        // below it, and uses the SPAWNER reason so that the chance cannot be what refuses the
        // spawn.
        level.setBlock(pos, Blocks.WATER.defaultBlockState(), 3);
        assertFalse(spawns(pos, MobSpawnType.SPAWNER), "in water");
        // Clears the water so this position is air again for anything else that uses the shared
        // level.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void everyNetherBiomeListsEachUnitWithinTheLegionsWeightAndPlainsListsNone() {
        var biomes = TestMod.server().registryAccess().registryOrThrow(Registries.BIOME);
        for (var key : List.of(Biomes.NETHER_WASTES, Biomes.CRIMSON_FOREST, Biomes.WARPED_FOREST,
                Biomes.BASALT_DELTAS, Biomes.SOUL_SAND_VALLEY)) {
            var spawns = biomes.getOrThrow(key).getMobSettings().getMobs(MobCategory.MONSTER).unwrap();
            int weight = 0;
            for (var unit : NetherLegion.units()) {
                // Uses findFirst, so if a unit were listed twice only its first entry would count
                // toward the weight.
                var spawn = spawns.stream().filter(s -> s.type == unit.get()).findFirst();
                assertTrue(spawn.isPresent(), key.location() + " lists " + unit.getId());
                weight += spawn.get().getWeight().asInt();
            }
            // The units' summed weight must lie in 1..8. For example, weights 3, 3 and 2 sum to 8
            // and pass, while one more unit of weight 1 would make 9 and fail.
            assertTrue(weight > 0 && weight <= 8, key.location() + ": legion weight " + weight);
        }
        var plains = biomes.getOrThrow(Biomes.PLAINS).getMobSettings().getMobs(MobCategory.MONSTER).unwrap();
        // No plains monster entry may have the type of any legion unit.
        assertTrue(plains.stream().noneMatch(s -> NetherLegion.units().stream().anyMatch(u -> u.get() == s.type)),
                "the legion stays in the Nether");
    }
}
