/*
 * Spawns merc support mobs into the shared test level and checks outcomes rather than internal
 * state. The medic must raise a neighbour's health. The riot trooper's loss from one hit must
 * depend on which side the hit comes from.
 */
package com.selrino.mob.tactical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/** The support roles at work: a medic heals a hurt ally, a riot trooper's shield takes the front. */
class SupportMobsTest {

    @Test
    void aMedicHealsAHurtAllyNextToIt() {
        ServerLevel level = TestMod.level();
        SupportMobs.Medic medic = ModEntities.MERC_MEDIC.get().spawn(level, new BlockPos(60, 64, 60), MobSpawnType.SPAWN_EGG);
        TacticalMob ally = ModEntities.MERC_RIFLEMAN.get().spawn(level, new BlockPos(61, 64, 60), MobSpawnType.SPAWN_EGG);
        // At 5 health, one heal of 4 brings the ally to 9, which the assertion below takes as
        // proof of at least one heal.
        ally.setHealth(5f);
        TestMod.tick(40);
        assertTrue(ally.getHealth() >= 9f, "healed by 4 at least once: " + ally.getHealth());
        medic.discard();
        ally.discard();
    }

    @Test
    void aRiotTrooperTakesAFifthOfAHitFromTheFrontAndAllOfItFromBehind() {
        ServerLevel level = TestMod.level();
        // From the front, a 10-damage hit costs 10 / 5 = 2 health; from behind, it costs the full
        // 10.
        assertEquals(2f, hurtFrom(level, 2), 1e-4, "shield");
        assertEquals(10f, hurtFrom(level, -2), 1e-4, "back");
    }

    /** Health a riot trooper facing +z loses to a 10-damage hit by a zombie standing dz blocks away. */
    private static float hurtFrom(ServerLevel level, int dz) {
        // Each call spawns a fresh trooper, so the first hit's hurt cooldown cannot swallow the
        // second.
        SupportMobs.Riot riot = ModEntities.MERC_RIOT.get().spawn(level, new BlockPos(70, 64, 70), MobSpawnType.SPAWN_EGG);
        riot.yBodyRot = 0f;
        // The zombie is never added to the level; it only gives the damage source a position in
        // front of or behind the trooper.
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.moveTo(riot.getX(), riot.getY(), riot.getZ() + dz);
        float before = riot.getHealth();
        riot.hurt(level.damageSources().mobAttack(zombie), 10f);
        float lost = before - riot.getHealth();
        riot.discard();
        return lost;
    }
}
