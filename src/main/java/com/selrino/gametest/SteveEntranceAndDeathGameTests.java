/*
 * Game tests for how the three boss types arrive and leave. An entrance test finishes a spawn the
 * way a spawn egg would and checks at once that he cannot be hurt. Each tick it then records his
 * height and any bolt entities near him, while a listener on the global bus marks any lightning
 * impact sound close by. After the entrance length plus 40 ticks it checks he is on the ground and
 * can be hurt. A death test kills the boss at tick 2 and records his height at death, his last
 * height before removal and the removal tick. It then checks he was removed late enough, that the
 * floor is still whole and, for Herobrine, that the bolt sound was heard and he rose.
 */
package com.selrino.gametest;

import com.selrino.SelriNo;
import com.selrino.boss.CommandoSteve;
import com.selrino.registry.CommandoBoss;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The arrival: Sigma, Giga and Herobrine make an entrance when spawned like an
 * egg, cannot be hurt while it lasts and stand on the ground once it is over
 * (Giga drops in from above, Herobrine comes with a sky bolt of his own). And
 * the other end: their death takes a while before they vanish, Herobrine
 * rising as he dissolves with a bolt of his own. No Minecraft lightning bolts
 * near them at any time.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class SteveEntranceAndDeathGameTests {

    /**
     * Spawns the boss and finishes it as a spawn egg would, since the entrance is expected for
     * that kind of spawn; stray test players are removed first.
     */
    static CommandoSteve spawnLikeAnEgg(GameTestHelper helper, EntityType<? extends CommandoSteve> type, BlockPos pos) {
        // Stray test players are removed before the boss exists.
        SteveAiGameTests.removeStrayTestPlayers(helper);
        // The position is relative to the test structure; the helper places the entity in the
        // level.
        CommandoSteve steve = helper.spawn(type, pos);
        // Finish the spawn the way a spawn egg does.
        steve.finalizeSpawn(helper.getLevel(), helper.getLevel().getCurrentDifficultyAt(steve.blockPosition()),
                MobSpawnType.SPAWN_EGG, null);
        return steve;
    }

    /**
     * Counts Minecraft lightning bolt entities in the boss's box grown by 4 blocks on each side
     * and 8 above and below, so 8 blocks wider and 16 taller than the boss.
     */
    static long boltsNear(GameTestHelper helper, CommandoSteve steve) {
        // inflate(4, 8, 4) adds 4 blocks on each side horizontally and 8 above and below, so a
        // boss box 2 blocks tall becomes 18 blocks tall.
        return helper.getLevel().getEntitiesOfClass(LightningBolt.class, steve.getBoundingBox().inflate(4, 8, 4)).size();
    }

    /**
     * Listens for the lightning impact sound within 8 blocks of the Steve and
     * marks it as heard. Registered right away so an early bolt is not missed;
     * the caller unregisters the returned listener.
     */
    static Consumer<PlayLevelSoundEvent.AtPosition> skyBolts(GameTestHelper helper, CommandoSteve steve, boolean[] heard) {
        // The level check and the 8-block radius keep other sounds out; the distance is squared,
        // so 8 * 8 = 64. The boss's own bolt is known only by this sound, while a bolt entity
        // counts as Minecraft lightning.
        Consumer<PlayLevelSoundEvent.AtPosition> listener = e -> {
            if (e.getLevel() == helper.getLevel() && e.getSound() != null
                    && e.getSound().value() == SoundEvents.LIGHTNING_BOLT_IMPACT
                    && e.getPosition().distanceToSqr(steve.position()) < 8 * 8) {
                // Only ever set to true, so one matching sound during the wait is enough.
                heard[0] = true;
            }
        };
        // The listener stays on the global bus until the caller unregisters it.
        NeoForge.EVENT_BUS.addListener(listener);
        // The returned listener is the same object that was registered, so the caller can use it
        // to unregister.
        return listener;
    }

    static void makesAnEntrance(GameTestHelper helper, EntityType<? extends CommandoSteve> type) {
        // Relative position above the middle of the 21 by 21 stone floor at y 1.
        BlockPos pos = new BlockPos(10, 2, 10);
        // The boss is spawned with spawn-egg finishing, so the entrance checks below apply to this
        // kind of spawn.
        CommandoSteve steve = spawnLikeAnEgg(helper, type, pos);
        // Absolute height, because steve.getY() is absolute and the drop is measured against it.
        double startY = helper.absoluteVec(Vec3.atBottomCenterOf(pos)).y;

        // Checked right after spawning, before any tick has run.
        helper.assertTrue(steve.entranceTicks() > 0, type + " makes an entrance");
        float health = steve.getHealth();
        // 20 damage during the entrance must leave health unchanged.
        steve.hurt(helper.getLevel().damageSources().generic(), 20.0F);
        // The health check uses exact equality, so any damage at all during the entrance fails it.
        helper.assertValueEqual(steve.getHealth(), health, type + " cannot be hurt during its entrance");

        // One-element arrays let the tick lambdas update values they capture.
        double[] highest = {startY};
        boolean[] bolt = {false};
        // bolt tracks the impact sound, vanilla tracks bolt entities; the test needs the first for
        // Herobrine and forbids the second for everyone.
        boolean[] vanilla = {false};
        Consumer<PlayLevelSoundEvent.AtPosition> listener = skyBolts(helper, steve, bolt);
        helper.onEachTick(() -> {
            // Highest point over the whole wait; for Giga this is where its drop starts.
            highest[0] = Math.max(highest[0], steve.getY());
            // The box follows the boss each tick, so a drop from above is checked at every height
            // he passes.
            if (boltsNear(helper, steve) > 0) {
                vanilla[0] = true; // a Minecraft lightning bolt entity nearby
            }
        });
        // 40 ticks beyond the entrance for landing; entranceLength() + 40 must stay below the
        // 220-tick timeout, so the entrance can last at most 179 ticks.
        helper.runAfterDelay(steve.entranceLength() + 40, () -> {
            // The listener is removed before the asserts run.
            NeoForge.EVENT_BUS.unregister(listener);
            SelriNo.LOGGER.info("entrance {}: highest {} above the spawn, lightning {}", type, highest[0] - startY, bolt[0]);
            // Zero means the entrance counter has run all the way down within the wait.
            helper.assertValueEqual(steve.entranceTicks(), 0, type + " entrance over");
            helper.assertTrue(steve.onGround(), type + " stands on the ground");
            float before = steve.getHealth();
            // Clears the hurt cooldown so the 5 damage is not swallowed by one left from the
            // earlier hit or from landing.
            steve.invulnerableTime = 0;
            steve.hurt(helper.getLevel().damageSources().generic(), 5.0F);
            helper.assertTrue(steve.getHealth() < before, type + " can be hurt after its entrance");
            // The check compares against the registered entity types, so only Giga has to drop in.
            if (type == CommandoBoss.GIGA_STEVE.get()) {
                // Giga falls in from above.
                helper.assertTrue(highest[0] - startY >= 4.0, "Giga drops in from above (" + (highest[0] - startY) + ")");
            }
            if (type == CommandoBoss.HEROBRINE_STEVE.get()) {
                // He comes with a bolt of his own.
                helper.assertTrue(bolt[0], "Herobrine comes with a lightning bolt (own sky bolt)");
            }
            // Fails if a bolt entity was seen near the boss on any tick of the wait.
            helper.assertFalse(vanilla[0], type + ": no Minecraft lightning");
            // Only the Steves are discarded; this test spawned nothing else.
            SteveBossGameTests.discardSteves(helper);
            helper.succeed();
        });
    }

    @GameTest(template = "platform_wide", timeoutTicks = 220, batch = "steve_entrance_death")
    public static void sigmaMakesAnEntrance(GameTestHelper helper) {
        makesAnEntrance(helper, CommandoBoss.COMMANDO_STEVE.get());
    }

    @GameTest(template = "platform_wide", timeoutTicks = 220, batch = "steve_entrance_death")
    public static void gigaMakesAnEntrance(GameTestHelper helper) {
        makesAnEntrance(helper, CommandoBoss.GIGA_STEVE.get());
    }

    @GameTest(template = "platform_wide", timeoutTicks = 220, batch = "steve_entrance_death")
    public static void herobrineMakesAnEntrance(GameTestHelper helper) {
        makesAnEntrance(helper, CommandoBoss.HEROBRINE_STEVE.get());
    }

    static void diesEpically(GameTestHelper helper, EntityType<? extends CommandoSteve> type) {
        // Spawned at the middle of the platform, above the 21 by 21 floor at y 1.
        CommandoSteve steve = TacticalMobGameTests.spawn(helper, type, new BlockPos(10, 2, 10));
        // Without AI the boss stays put, so any change in height comes from the death alone.
        steve.setNoAi(true);
        // NaN means not recorded yet; gone stays -1 until the boss is removed.
        double[] deathY = {Double.NaN};
        // lastY keeps tracking until removal; deathY is set only once.
        double[] lastY = {Double.NaN};
        boolean[] bolt = {false};
        boolean[] vanilla = {false};
        // gone holds the test tick at which removal was first seen.
        int[] gone = {-1};
        int[] tick = {0};
        // Registered before the kill, so a bolt sound at the very start of the death is not
        // missed.
        Consumer<PlayLevelSoundEvent.AtPosition> listener = skyBolts(helper, steve, bolt);
        // Killed at tick 2, so the tick counts below include those first ticks.
        helper.runAfterDelay(2, steve::kill);
        helper.onEachTick(() -> {
            // The counter rises every tick, before any check, so gone is counted in test ticks.
            tick[0]++;
            // Height on the first tick the boss is no longer alive.
            if (!steve.isAlive() && Double.isNaN(deathY[0])) {
                deathY[0] = steve.getY();
            }
            // Only updated until removal, so it holds the last height before the boss vanished.
            if (!steve.isRemoved()) {
                lastY[0] = steve.getY();
            }
            // The box is still taken from the boss after removal, at the position where he was
            // removed.
            if (boltsNear(helper, steve) > 0) {
                vanilla[0] = true;
            }
            // Tick of removal, counted from the start of the test; 60 means about 58 ticks, nearly
            // 3 s, after the kill.
            if (steve.isRemoved() && gone[0] < 0) {
                gone[0] = tick[0];
            }
        });
        // 32 ticks is 30 after the kill, 1.5 s at 20 ticks a second.
        helper.runAfterDelay(32, () -> helper.assertFalse(steve.isRemoved(), type + " still dying after 1.5 s"));
        // Checked at 90 ticks, inside the 140-tick timeout; a boss still present at 90 fails the
        // test.
        helper.runAfterDelay(90, () -> {
            // The listener is removed before the asserts.
            NeoForge.EVENT_BUS.unregister(listener);
            SelriNo.LOGGER.info("death {}: gone after {} ticks, rose {}, lightning {}",
                    type, gone[0], lastY[0] - deathY[0], bolt[0]);
            // The boss must be gone by tick 90.
            helper.assertTrue(steve.isRemoved(), type + " gone after its death");
            // Example: removal seen at tick 70 is 68 ticks after the kill and passes; at tick 50
            // it fails.
            helper.assertTrue(gone[0] >= 60, type + " dies for " + gone[0] + " ticks");
            helper.assertFalse(vanilla[0], type + ": no Minecraft lightning at the death");
            if (type == CommandoBoss.HEROBRINE_STEVE.get()) {
                // He gets a bolt of his own and rises as he dissolves.
                helper.assertTrue(bolt[0], "lightning strikes Herobrine at his death (own sky bolt)");
                // Rise from the death height to the last height before removal must be at least
                // 0.8 blocks.
                helper.assertTrue(lastY[0] - deathY[0] >= 0.8, "Herobrine rises as he dissolves (" + (lastY[0] - deathY[0]) + ")");
            }
            // The stone floor is still whole after the death
            for (int x = 0; x < 21; x++) {
                // Relative x and z from 0 to 20 cover the full 21 by 21 floor at y 1.
                for (int z = 0; z < 21; z++) {
                    helper.assertBlockPresent(Blocks.STONE, new BlockPos(x, 1, z));
                }
            }
            // Nothing is discarded here, since the boss has already been removed.
            helper.succeed();
        });
    }

    @GameTest(template = "platform_wide", timeoutTicks = 140, batch = "steve_entrance_death")
    public static void sigmaDiesEpically(GameTestHelper helper) {
        diesEpically(helper, CommandoBoss.COMMANDO_STEVE.get());
    }

    @GameTest(template = "platform_wide", timeoutTicks = 140, batch = "steve_entrance_death")
    public static void gigaDiesEpically(GameTestHelper helper) {
        diesEpically(helper, CommandoBoss.GIGA_STEVE.get());
    }

    @GameTest(template = "platform_wide", timeoutTicks = 140, batch = "steve_entrance_death")
    public static void herobrineDiesEpically(GameTestHelper helper) {
        diesEpically(helper, CommandoBoss.HEROBRINE_STEVE.get());
    }
}
