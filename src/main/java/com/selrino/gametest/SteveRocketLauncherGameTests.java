/*
 * Game tests for how each Commando Steve boss handles its rocket launcher: when a volley may
 * start, when the launcher is put away, and whether the boss keeps moving while it holds the
 * launcher or shows an aura. Every scenario spawns a standing zombie target and a boss through
 * steve(), which removes the cover goal and clears the rocket cooldown. Per-tick listeners
 * registered with onEachTick write what they observe into a list or one-element arrays, and a
 * runAfterDelay callback later reads that record, asserts on it and ends the test. The listeners
 * also call RealTime.pace on every tick. Each scenario runs for all three boss types, and each
 * scenario's three tests share a batch.
 */
package com.selrino.gametest;

import com.selrino.SelriNo;
import com.selrino.boss.CommandoSteve;
import com.selrino.mob.ai.TakeCoverGoal;
import com.selrino.registry.CommandoBoss;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The Commando Steve bosses and their rocket launcher.
 *
 * <p>Volleys may only start from afar, the launcher is put away when the enemy comes close, and
 * the boss keeps moving while it holds the launcher or shows an aura.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class SteveRocketLauncherGameTests {

    /** The distance the volley is meant to start from. */
    static final double ROCKETS_FROM = 16.0;

    /** Spawns a boss aimed at the target, without its cover goal and with the rocket cooldown cleared. */
    static CommandoSteve steve(GameTestHelper helper, EntityType<? extends CommandoSteve> type,
                               BlockPos pos, LivingEntity target) {
        // The boss comes from the shared combat-movement helper, already placed at pos and given
        // the target.
        CommandoSteve steve = SteveCombatMovementGameTests.steve(helper, type, pos, 180f, target);
        // Keep it from running for cover.
        steve.goalSelector.removeAllGoals(g -> g instanceof TakeCoverGoal);
        // Round-tripping through save data is how the cooldown is cleared here. The key must match
        // the one the boss reads back, and 0 lets a volley start at once.
        CompoundTag tag = new CompoundTag();
        // The current data is written out first, so reading it back restores every other saved
        // field unchanged and only the cooldown key is overwritten.
        steve.addAdditionalSaveData(tag);
        tag.putInt("selrino:rocket_cooldown", 0);
        steve.readAdditionalSaveData(tag);
        return steve;
    }

    /** Records how far the target was each time the launcher was brought up. */
    static List<Double> volleyStarts(GameTestHelper helper, CommandoSteve steve, LivingEntity target) {
        List<Double> starts = new ArrayList<>();
        // was starts false, so a volley that is already active on the first observed tick still
        // counts as a start.
        boolean[] was = {false};
        helper.onEachTick(() -> {
            RealTime.pace(helper.getLevel());
            boolean now = steve.rocketsActive();
            // Only rising edges are recorded, one entry per volley start. A volley still running
            // on later ticks adds nothing.
            if (now && !was[0]) starts.add((double) steve.distanceTo(target));
            was[0] = now;
        });
        // The list is empty when returned and fills only as ticks pass, so callers read it from
        // delayed callbacks.
        return starts;
    }

    static void noRocketsUpClose(GameTestHelper helper, EntityType<? extends CommandoSteve> type) {
        // The target and boss are 12 blocks apart, inside ROCKETS_FROM, so any volley start fails
        // the check. No volley at all passes.
        Zombie target = SteveCombatMovementGameTests.standingTarget(helper, new BlockPos(10, 2, 3));
        // The boss stands at z = 15 and the target at z = 3, the same x, giving 12 blocks.
        CommandoSteve steve = steve(helper, type, new BlockPos(10, 2, 15), target);
        List<Double> starts = volleyStarts(helper, steve, target);
        // The check runs after 160 ticks, within the 220-tick timeout.
        helper.runAfterDelay(160, () -> {
            SelriNo.LOGGER.info("rockets close {}: volleys started at {}", type, starts);
            // An empty list skips the loop, which is what lets a test with no volley pass.
            for (double start : starts) {
                helper.assertTrue(start >= ROCKETS_FROM,
                        type + " fires rockets only from afar (started at " + start + " blocks)");
            }
            // The shared done helper ends the test and is handed the target zombie.
            SteveCombatMovementGameTests.done(helper, target);
        });
    }

    @GameTest(template = "platform_wide", timeoutTicks = 220, batch = "steve_rockets_close")
    public static void sigmaNoRocketsUpClose(GameTestHelper helper) {
        noRocketsUpClose(helper, CommandoBoss.COMMANDO_STEVE.get());
    }

    @GameTest(template = "platform_wide", timeoutTicks = 220, batch = "steve_rockets_close")
    public static void gigaNoRocketsUpClose(GameTestHelper helper) {
        noRocketsUpClose(helper, CommandoBoss.GIGA_STEVE.get());
    }

    @GameTest(template = "platform_wide", timeoutTicks = 220, batch = "steve_rockets_close")
    public static void herobrineNoRocketsUpClose(GameTestHelper helper) {
        noRocketsUpClose(helper, CommandoBoss.HEROBRINE_STEVE.get());
    }

    static void rocketsFromAfar(GameTestHelper helper, EntityType<? extends CommandoSteve> type) {
        // The target and boss are 20 blocks apart, beyond ROCKETS_FROM.
        Zombie target = SteveCombatMovementGameTests.standingTarget(helper, new BlockPos(10, 2, 0));
        // The boss at z = 20 and the target at z = 0 on the same x are 20 blocks apart.
        CommandoSteve steve = steve(helper, type, new BlockPos(10, 2, 20), target);
        List<Double> starts = volleyStarts(helper, steve, target);
        // The check runs after 120 ticks, within the 180-tick timeout.
        helper.runAfterDelay(120, () -> {
            SelriNo.LOGGER.info("rockets far {}: volleys started at {}", type, starts);
            // At range a volley must still start.
            helper.assertFalse(starts.isEmpty(), type + " still fires rockets from afar");
            for (double start : starts) {
                helper.assertTrue(start >= ROCKETS_FROM,
                        type + " fires rockets from afar (started at " + start + " blocks)");
            }
            SteveCombatMovementGameTests.done(helper, target);
        });
    }

    @GameTest(template = "platform_wide", timeoutTicks = 180, batch = "steve_rockets_far")
    public static void sigmaRocketsFromAfar(GameTestHelper helper) {
        rocketsFromAfar(helper, CommandoBoss.COMMANDO_STEVE.get());
    }

    @GameTest(template = "platform_wide", timeoutTicks = 180, batch = "steve_rockets_far")
    public static void gigaRocketsFromAfar(GameTestHelper helper) {
        rocketsFromAfar(helper, CommandoBoss.GIGA_STEVE.get());
    }

    @GameTest(template = "platform_wide", timeoutTicks = 180, batch = "steve_rockets_far")
    public static void herobrineRocketsFromAfar(GameTestHelper helper) {
        rocketsFromAfar(helper, CommandoBoss.HEROBRINE_STEVE.get());
    }

    /**
     * Once a volley is under way, an enemy that comes close makes the boss put the launcher away
     * and take its pistols back.
     */
    static void putsTheLauncherAwayWhenTheEnemyComesClose(GameTestHelper helper,
                                                          EntityType<? extends CommandoSteve> type) {
        Zombie target = SteveCombatMovementGameTests.standingTarget(helper, new BlockPos(10, 2, 0));
        // This uses the same 20-block layout as the far test, so the forced volley begins at
        // range.
        CommandoSteve steve = steve(helper, type, new BlockPos(10, 2, 20), target);
        // The volley is started directly rather than waiting for the boss to choose one.
        steve.startRocketVolley();
        // The volley is already active in the same tick it was started.
        helper.assertTrue(steve.rocketsActive(), type + " starts a volley");
        // No state is recorded in this test. The listener only keeps the per-tick pacing that the
        // other tests use.
        helper.onEachTick(() -> RealTime.pace(helper.getLevel()));

        // Three ticks into the volley, the target is moved close.
        helper.runAfterDelay(3, () -> {
            // multiply(1, 0, 1) drops the vertical part of the look before normalizing, so the
            // target lands 6 blocks in front at the boss's height. If the boss looks straight up
            // or down, normalize yields a zero vector and the target lands on the boss.
            Vec3 close = steve.position().add(steve.getLookAngle().multiply(1, 0, 1).normalize().scale(6));
            // The height is taken from the boss rather than from close.y, which already matches it
            // because the vertical part was dropped.
            target.teleportTo(close.x, steve.getY(), close.z);
        });
        // This runs 17 ticks after the target moved close, within the 80-tick timeout.
        helper.runAfterDelay(20, () -> {
            // The volley is over and the pistols are back in hand.
            helper.assertFalse(steve.rocketsActive(),
                    type + " puts the launcher away with the enemy " + steve.distanceTo(target)
                            + " blocks away");
            // Only the main hand is checked, so a launcher in the off hand would not fail this.
            helper.assertFalse(SteveWeaponGameTests.isLauncher(steve.getMainHandItem()),
                    type + " pistols back in hand");
            SteveCombatMovementGameTests.done(helper, target);
        });
    }

    @GameTest(template = "platform_wide", timeoutTicks = 80, batch = "steve_launcher_abort")
    public static void sigmaPutsTheLauncherAway(GameTestHelper helper) {
        putsTheLauncherAwayWhenTheEnemyComesClose(helper, CommandoBoss.COMMANDO_STEVE.get());
    }

    @GameTest(template = "platform_wide", timeoutTicks = 80, batch = "steve_launcher_abort")
    public static void gigaPutsTheLauncherAway(GameTestHelper helper) {
        putsTheLauncherAwayWhenTheEnemyComesClose(helper, CommandoBoss.GIGA_STEVE.get());
    }

    @GameTest(template = "platform_wide", timeoutTicks = 80, batch = "steve_launcher_abort")
    public static void herobrinePutsTheLauncherAway(GameTestHelper helper) {
        putsTheLauncherAwayWhenTheEnemyComesClose(helper, CommandoBoss.HEROBRINE_STEVE.get());
    }

    /** Horizontal distance walked, ticks spent moving and ticks counted. */
    record Motion(double path, int moving, int ticks) {

        double share() {
            // Zero counted ticks gives 0 instead of dividing by zero. For example, 30 moving ticks
            // out of 40 gives 0.75.
            return ticks == 0 ? 0 : moving / (double) ticks;
        }
    }

    /** Sums the boss's horizontal movement over the ticks on which {@code during} holds. */
    static Motion[] track(GameTestHelper helper, CommandoSteve steve,
                          BooleanSupplier during) {
        // These are one-element arrays so the tick lambda can update them. The returned array is
        // filled in later, so read it only from callbacks that run after some ticks.
        Motion[] motion = {new Motion(0, 0, 0)};
        // last starts at the spawn position, so the first step is measured from where the boss
        // stood when tracking began.
        Vec3[] last = {steve.position()};
        helper.onEachTick(() -> {
            RealTime.pace(helper.getLevel());
            Vec3 now = steve.position();
            if (during.getAsBoolean()) {
                // Only x and z count, so jumping or falling adds nothing. A tick counts as moving
                // when the step exceeds 0.01 blocks.
                double step = Math.sqrt(Math.pow(now.x - last[0].x, 2) + Math.pow(now.z - last[0].z, 2));
                // Motion is an immutable record, so every counted tick replaces the array's
                // element with a new one.
                motion[0] = new Motion(motion[0].path() + step,
                        motion[0].moving() + (step > 0.01 ? 1 : 0), motion[0].ticks() + 1);
            }
            // last moves on every tick, even when during is false. The first counted step
            // therefore covers one tick of movement, not the time since tracking began.
            last[0] = now;
        });
        // The array is empty of progress when returned and is updated by the listener, so it
        // should be read only after some ticks.
        return motion;
    }

    /** While the launcher is up, the boss must keep moving most of the time. */
    static void keepsMovingWithTheLauncher(GameTestHelper helper,
                                           EntityType<? extends CommandoSteve> type) {
        // Eighteen blocks apart, beyond ROCKETS_FROM.
        Zombie target = SteveCombatMovementGameTests.standingTarget(helper, new BlockPos(10, 2, 1));
        CommandoSteve steve = steve(helper, type, new BlockPos(10, 2, 19), target);
        // The volley is started directly, so tracking does not depend on the boss choosing to
        // fire.
        steve.startRocketVolley();

        // The method reference is evaluated every tick. Once the volley ends, counting stops, so
        // ticks equals the number of ticks the launcher was up.
        Motion[] motion = track(helper, steve, steve::rocketsActive);
        // This runs after 120 ticks, within the 180-tick timeout.
        helper.runAfterDelay(120, () -> {
            SelriNo.LOGGER.info("launcher motion {}: {} blocks, moving {}/{} ticks",
                    type, motion[0].path(), motion[0].moving(), motion[0].ticks());
            // At least 40 ticks with the launcher up, moving on most of them.
            helper.assertTrue(motion[0].ticks() >= 40,
                    type + " uses the launcher a while (" + motion[0].ticks() + " ticks)");
            // At least 1 block of horizontal travel is required, on top of the share of moving
            // ticks checked below.
            helper.assertTrue(motion[0].path() >= 1.0,
                    type + " moves with the launcher (" + motion[0].path() + " blocks)");
            // With 40 counted ticks, at least 24 of them must be moving ticks.
            helper.assertTrue(motion[0].share() >= 0.6,
                    type + " moves most of the time with the launcher (" + motion[0].share() + ")");
            SteveCombatMovementGameTests.done(helper, target);
        });
    }

    @GameTest(template = "platform_wide", timeoutTicks = 180, batch = "steve_launcher_motion")
    public static void sigmaKeepsMovingWithTheLauncher(GameTestHelper helper) {
        keepsMovingWithTheLauncher(helper, CommandoBoss.COMMANDO_STEVE.get());
    }

    @GameTest(template = "platform_wide", timeoutTicks = 180, batch = "steve_launcher_motion")
    public static void gigaKeepsMovingWithTheLauncher(GameTestHelper helper) {
        keepsMovingWithTheLauncher(helper, CommandoBoss.GIGA_STEVE.get());
    }

    @GameTest(template = "platform_wide", timeoutTicks = 180, batch = "steve_launcher_motion")
    public static void herobrineKeepsMovingWithTheLauncher(GameTestHelper helper) {
        keepsMovingWithTheLauncher(helper, CommandoBoss.HEROBRINE_STEVE.get());
    }

    /**
     * While the boss shows the given aura (action 4 is the taunt), it must keep walking most of
     * the time.
     */
    static void keepsMovingDuringItsAura(GameTestHelper helper,
                                         EntityType<? extends CommandoSteve> type, int aura) {
        // The target and boss are 16 blocks apart.
        Zombie target = SteveCombatMovementGameTests.standingTarget(helper, new BlockPos(10, 2, 2));
        // Starting 16 blocks from the target, the boss is at the distance the volley is meant to
        // start from.
        CommandoSteve steve = steve(helper, type, new BlockPos(10, 2, 18), target);
        // Action 4 goes through startTaunt. Every other value is passed to startAura.
        if (aura == 4) steve.startTaunt(); else steve.startAura(aura);

        // Only ticks where the action equals the given one and the ability is busy are counted.
        Motion[] motion = track(helper, steve, () -> steve.action() == aura && steve.abilityBusy());
        // This runs after 70 ticks, within the 120-tick timeout.
        helper.runAfterDelay(70, () -> {
            SelriNo.LOGGER.info("aura motion {} {}: {} blocks, moving {}/{} ticks",
                    type, aura, motion[0].path(), motion[0].moving(), motion[0].ticks());
            // At least 30 of the 70 ticks must fall inside the aura.
            helper.assertTrue(motion[0].ticks() >= 30,
                    type + " shows its aura a while (" + motion[0].ticks() + " ticks)");
            // Moving for most of the aura, not all of it.
            helper.assertTrue(motion[0].path() >= 0.6,
                    type + " keeps walking during its aura (" + motion[0].path() + " blocks)");
            // With 30 counted ticks, at least 18 must be moving ticks to reach the 0.6 share.
            helper.assertTrue(motion[0].share() >= 0.6,
                    type + " moves most of its aura (" + motion[0].share() + ")");
            SteveCombatMovementGameTests.done(helper, target);
        });
    }

    @GameTest(template = "platform_wide", timeoutTicks = 120, batch = "steve_aura_motion")
    public static void sigmaKeepsMovingWhileSmoking(GameTestHelper helper) {
        // The action value given here must match the one the boss reports while its aura runs, or
        // no tick is counted and the 30-tick check fails.
        keepsMovingDuringItsAura(helper, CommandoBoss.COMMANDO_STEVE.get(), 12);
    }

    @GameTest(template = "platform_wide", timeoutTicks = 120, batch = "steve_aura_motion")
    public static void gigaKeepsMovingWithCrossedArms(GameTestHelper helper) {
        keepsMovingDuringItsAura(helper, CommandoBoss.GIGA_STEVE.get(), 13);
    }

    @GameTest(template = "platform_wide", timeoutTicks = 120, batch = "steve_aura_motion")
    public static void herobrineKeepsMovingWithItsShades(GameTestHelper helper) {
        keepsMovingDuringItsAura(helper, CommandoBoss.HEROBRINE_STEVE.get(), 7);
    }

    @GameTest(template = "platform_wide", timeoutTicks = 120, batch = "steve_taunt_motion")
    public static void sigmaKeepsMovingWhileTaunting(GameTestHelper helper) {
        // Value 4 takes the startTaunt branch, and the test is held in its own batch apart from
        // the aura tests.
        keepsMovingDuringItsAura(helper, CommandoBoss.COMMANDO_STEVE.get(), 4);
    }
}
