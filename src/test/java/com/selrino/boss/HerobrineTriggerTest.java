/*
 * Spawns Commando Steve and sets off an explosion beside him, once large and once small, with
 * ExplosionInteraction.NONE so that no blocks break. The large blast must remove him and leave
 * exactly one Herobrine Steve nearby at full health, with thunder after the next level tick. The
 * small blast must change nothing.
 */
package com.selrino.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.registry.CommandoBoss;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** A nuclear blast turns a Commando Steve into Herobrine Steve. */
class HerobrineTriggerTest {

    @Test
    void nuclearExplosionBesideSteveTurnsHimIntoHerobrine() {
        ServerLevel level = TestMod.level();
        BlockPos at = new BlockPos(1300, 64, 1200);
        CommandoSteve steve = CommandoBoss.COMMANDO_STEVE.get().spawn(level, at, MobSpawnType.COMMAND);
        // 12 blocks of radius counts as nuclear until the config says otherwise.
        level.explode(null, at.getX() + 2, at.getY(), at.getZ(), 14F, Level.ExplosionInteraction.NONE);

        // The search box reaches 4 blocks around Steve's spawn block, so Herobrine must appear
        // close to where Steve stood.
        List<HerobrineSteve> heroes = level.getEntitiesOfClass(HerobrineSteve.class, new AABB(at).inflate(4));
        try {
            assertTrue(steve.isRemoved(), "the Steve is gone");
            assertEquals(1, heroes.size());
            assertEquals(heroes.getFirst().getMaxHealth(), heroes.getFirst().getHealth(), "unhurt by the blast");
            level.tick(() -> true);
            assertTrue(level.getLevelData().isThundering(), "his arrival brings a thunderstorm");
        } finally {
            heroes.forEach(HerobrineSteve::discard);
        }
    }

    @Test
    void smallOrdinaryBlastLeavesHimCommandoSteve() {
        ServerLevel level = TestMod.level();
        BlockPos at = new BlockPos(1300, 64, 1300);
        CommandoSteve steve = CommandoBoss.COMMANDO_STEVE.get().spawn(level, at, MobSpawnType.COMMAND);
        try {
            // Radius 3 is far under the nuclear 12, so Steve must still be in the level
            // afterwards.
            level.explode(null, at.getX() + 1, at.getY(), at.getZ(), 3F, Level.ExplosionInteraction.NONE);
            assertFalse(steve.isRemoved());
            assertTrue(level.getEntitiesOfClass(HerobrineSteve.class, new AABB(at).inflate(4)).isEmpty());
        } finally {
            steve.discard();
        }
    }
}
