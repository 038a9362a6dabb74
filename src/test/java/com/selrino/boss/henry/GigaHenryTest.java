/*
 * Spawns Giga Henry into the level with a spec health of 6000 and checks how damage reaches him.
 * The tests cover scaling onto the real health bar, immunity during the phase change, the Lenz cap
 * and its reflected excess, and pylon halving and healing. They also cover the quench being
 * blocked by iron and the death sequence. Every entity a test adds goes into the spawned list and
 * is discarded after each test.
 */
package com.selrino.boss.henry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.SelriNo;
import com.selrino.TestMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Giga Henry fight's damage model, on a boss spawned into the level as the arrival spawns him. */
class GigaHenryTest {

    /**
     * JUnit makes a new instance for each test by default, so this list starts empty in every
     * test.
     */
    private final List<Entity> spawned = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        spawned.forEach(Entity::discard);
    }

    /**
     * Builds a boss at y 70; passing ai as false turns his AI off. His health is filled only after
     * his spec health is set and he is in the level.
     */
    private GigaHenry boss(ServerLevel level, double x, double z, boolean ai) {
        GigaHenry boss = HenryEntities.GIGA_HENRY.get().create(level);
        boss.moveTo(x, 70, z, 0, 0);
        boss.setSpecHealth(6000.0);
        boss.setNoAi(!ai);
        level.addFreshEntity(boss);
        boss.setHealth(boss.getMaxHealth());
        spawned.add(boss);
        return boss;
    }


    @Test
    void withSpecHealthHeTakesScaledDamageAndEntersPhaseTwo() {
        ServerLevel level = TestMod.level();
        GigaHenry boss = boss(level, 4000.5, 4000.5, false);
        ServerPlayer p = TestMod.player(4004.5, 70, 4000.5);
        spawned.add(p);
        // 100 of his 6000 spec health is 100 * 1024 / 6000 of the real bar.
        float before = boss.getHealth();
        assertTrue(boss.hurt(level.damageSources().playerAttack(p), 100));
        // 100 * 1024 / 6000 is about 17.07 real health.
        assertEquals(100 * 1024 / 6000f, before - boss.getHealth(), 0.01f);

        // Setting health to 65 % and calling updatePhase by hand moves him into phase two, and the
        // very next hit must then be refused.
        boss.setHealth(boss.getMaxHealth() * 0.65f);
        boss.updatePhase(level);
        assertEquals(2, boss.phase());
        assertFalse(boss.hurt(level.damageSources().playerAttack(p), 100), "untouchable in the phase change");
    }

    @Test
    void inPhaseTwoLenzLetsTwoPercentThroughAndArcsTheExcessBack() {
        ServerLevel level = TestMod.level();
        GigaHenry boss = boss(level, 4100.5, 4100.5, false);
        ServerPlayer p = TestMod.player(4104.5, 70, 4100.5);
        spawned.add(p);
        // The phase is written straight into the synced data, without going through updatePhase.
        boss.getEntityData().set(GigaHenry.DATA_PHASE, 2);
        TestMod.tick(61); // past the player's spawn protection

        float before = boss.getHealth();
        boss.hurt(level.damageSources().playerAttack(p), 400);
        // 2 % of 6000 per second is 120 spec health; the excess 280 arcs back, capped at 12.
        assertEquals(120 * boss.healthScale(), before - boss.getHealth(), 0.01f);
        assertEquals(p.getMaxHealth() - GigaHenry.LENZ_REFLECT_MAX, p.getHealth(), 0.01f);
    }

    @Test
    void aStandingPylonHalvesHisDamageAndHealsHimUntilItIsShotDown() {
        ServerLevel level = TestMod.level();
        GigaHenry boss = boss(level, 4200.5, 4200.5, true);
        // The player stands more than 100 blocks away and serves only as the shooter.
        ServerPlayer p = TestMod.player(4300.5, 70, 4300.5);
        spawned.add(p);
        CoilPylon pylon = HenryEntities.COIL_PYLON.get().create(level);
        pylon.moveTo(4208.5, 70, 4208.5, 0, 0);
        level.addFreshEntity(pylon);
        spawned.add(pylon);
        // Adding the pylon's UUID to his pylons lets alivePylons count it.
        boss.pylons.add(pylon.getUUID());
        DamageSource shot = level.damageSources().playerAttack(p);
        float scale = boss.healthScale();

        float full = boss.getHealth();
        boss.hurt(shot, 100);
        assertEquals(50 * scale, full - boss.getHealth(), 0.01f, "half damage while a pylon stands");
        float hurt = boss.getHealth();
        TestMod.tick(20);
        // Twenty ticks make one second, and 0.5 % of the 1024 max is 5.12 health.
        assertEquals(hurt + boss.getMaxHealth() * 0.005f, boss.getHealth(), 0.01f, "a second's healing");

        pylon.hurt(shot, 100);
        assertFalse(pylon.isAlive(), "a pylon can be shot down");
        assertEquals(0, boss.alivePylons());
        // Zeroed so that the vanilla hurt cooldown cannot reduce or block the next hit.
        boss.invulnerableTime = 0;
        float healed = boss.getHealth();
        boss.hurt(shot, 100);
        assertEquals(100 * scale, healed - boss.getHealth(), 0.01f, "full damage without the pylon");
    }

    @Test
    void theQuenchSparesWhoeverHidesBehindIron() {
        ServerLevel level = TestMod.level();
        GigaHenry boss = boss(level, 4400.5, 4400.5, false);
        ServerPlayer open = TestMod.player(4394.5, 70, 4400.5);
        ServerPlayer caged = TestMod.player(4406.5, 70, 4400.5);
        spawned.add(open);
        spawned.add(caged);
        // An iron wall at x 4404, from y 66 to 80 and z 4394 to 4406, stands between the boss at x
        // 4400.5 and the caged player at 4406.5. The open player is 6 blocks west with nothing in
        // between.
        for (BlockPos pos : BlockPos.betweenClosed(4404, 66, 4394, 4404, 80, 4406)) {
            level.setBlock(pos, Blocks.IRON_BLOCK.defaultBlockState(), 3);
        }
        TestMod.tick(61); // past the players' spawn protection

        QuenchBlast.blast(level, boss);
        assertTrue(open.getHealth() < open.getMaxHealth(), "the quench hits the open player");
        assertEquals(caged.getMaxHealth(), caged.getHealth(), "behind iron: unharmed");
        var faraday = level.getServer().getAdvancements().get(SelriNo.id("tutorial/faraday_hatte_recht"));
        // Only the player the iron shielded earns the tutorial/faraday_hatte_recht advancement.
        assertTrue(caged.getAdvancements().getOrStartProgress(faraday).isDone());
        assertFalse(open.getAdvancements().getOrStartProgress(faraday).isDone());
    }

    @Test
    void defeatPlaysTheDeathSequenceThenCreditsWhoeverIsNear() {
        ServerLevel level = TestMod.level();
        GigaHenry boss = boss(level, 4500.5, 4500.5, false);
        ServerPlayer p = TestMod.player(4505.5, 70, 4500.5);
        spawned.add(p);
        // Rain is turned on first so that the clear sky after his death can be checked.
        level.setWeatherParameters(0, 6000, true, false);

        boss.hurt(level.damageSources().genericKill(), Float.MAX_VALUE);
        TestMod.tick(GigaHenry.DEATH_LOOT - 10);
        assertTrue(boss.dying() && !boss.isRemoved(), "still there, dying");
        // The two waits add up to DEATH_TICKS + 10 ticks, which is past the end of the sequence.
        TestMod.tick(GigaHenry.DEATH_TICKS - GigaHenry.DEATH_LOOT + 20);
        assertTrue(boss.isRemoved());
        var selbstinduktion = level.getServer().getAdvancements().get(SelriNo.id("tutorial/selbstinduktion"));
        assertTrue(p.getAdvancements().getOrStartProgress(selbstinduktion).isDone());
        assertFalse(level.getLevelData().isRaining(), "the sky clears");
        assertTrue(level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                new net.minecraft.world.phys.AABB(boss.blockPosition()).inflate(8)).stream()
                .anyMatch(e -> e.getItem().is(com.selrino.induction.InductionRegistry.HENRY_CORE.get())),
                "his loot table drops the henry core");
    }
}
