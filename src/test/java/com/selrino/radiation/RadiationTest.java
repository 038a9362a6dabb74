/*
 * Covers three ways a point or a mob becomes irradiated: inside a Ground Zero structure plus a
 * two-block margin, through another mod's radiation damage type, and inside a temporary fallout
 * sphere. The structure test generates a start by hand and records it in its chunk, so lookups see
 * it as they would see a generated one. Each test works at its own far-apart coordinates in the
 * shared level, so their zones and mobs do not overlap.
 */
package com.selrino.radiation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.SelriNo;
import com.selrino.TestMod;
import com.selrino.mob.tactical.MachineMobs;
import com.selrino.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Ground Zero and other mods' nuclear sources irradiate; fallout spheres run out. */
class RadiationTest {

    @Test
    void groundZeroIrradiatesItsStructureAndTwoBlocksAround() {
        ServerLevel level = TestMod.level();
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(SelriNo.id("ground_zero"));
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        ChunkPos chunk = new ChunkPos(750, 40);
        // The biome predicate accepts every biome, so generation does not depend on what the test
        // world holds at chunk (750, 40).
        StructureStart start = structure.generate(level.registryAccess(), generator, generator.getBiomeSource(), null,
                level.getStructureManager(), level.getSeed(), chunk, 0, level, biome -> true);
        // What chunk generation records: the start in its chunk, and the reference to it.
        level.getChunk(chunk.x, chunk.z).setStartForStructure(structure, start);
        level.getChunk(chunk.x, chunk.z).addReferenceForStructure(structure, chunk.toLong());

        BoundingBox box = start.getBoundingBox();
        BlockPos centre = box.getCenter();
        // The centre of the bounding box lies inside the structure itself.
        assertTrue(Radiation.irradiated(level, Vec3.atCenterOf(centre)));
        // Two blocks over the top still count, three do not.
        assertTrue(Radiation.irradiated(level, Vec3.atCenterOf(centre.atY(box.maxY() + 2))));
        assertFalse(Radiation.irradiated(level, Vec3.atCenterOf(centre.atY(box.maxY() + 3))));
    }

    @Test
    void anotherModsRadiationDamageJamsARobot() {
        ServerLevel level = TestMod.level();
        MachineMobs.Walker walker = ModEntities.COMBAT_WALKER.get().create(level);
        walker.moveTo(12000.5, 70, 60.5);
        level.addFreshEntity(walker);
        DamageSource radiation = level.damageSources().source(ResourceKey.create(Registries.DAMAGE_TYPE,
                ResourceLocation.fromNamespaceAndPath("nuclearcraft", "radiation")));
        // A damage type from another namespace counts as nuclear by its id; the generic source
        // does not.
        assertTrue(Radiation.nuclear(radiation));
        assertFalse(Radiation.nuclear(level.damageSources().generic()));

        // One point of such damage is enough to jam the walker.
        walker.hurt(radiation, 1F);
        assertTrue(RobotJam.isJammed(walker));
        walker.discard();
    }

    @Test
    void falloutSphereRunsOutAfterItsTicks() {
        ServerLevel level = TestMod.level();
        Vec3 at = new Vec3(12000.5, 70, 120.5);
        // A sphere of radius 4 that lasts 5 ticks, as the checks below treat it.
        Fallout.add(level, at, 4, 5);
        // 3.9 blocks out is just inside the radius of 4.
        assertTrue(Radiation.irradiated(level, at.add(3.9, 0, 0)));
        for (int i = 0; i < 5; i++) {
            level.tick(() -> true);
        }
        // After the fifth tick even the centre is clear of radiation.
        assertFalse(Radiation.irradiated(level, at));
        assertTrue(Fallout.zones(level).stream().noneMatch(z -> z.center().equals(at)), "the expired zone is swept");
    }
}
