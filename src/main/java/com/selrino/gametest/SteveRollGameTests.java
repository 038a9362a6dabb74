/*
 * Game tests that make a Commando Steve roll away from a threat placed due north, then check where
 * the roll took it. rollingSteve removes the spawned mob's goals and turns it to face -Z, so each
 * test's own startRoll call is the only thing moving it. Each test waits in a per-tick callback
 * until the mob is on the ground and canRoll reports true, then starts the roll once. A check 30
 * ticks after the test began measures horizontal distance, height or eastward travel. The lava and
 * drop tests place blocks before spawning and use the same threat geometry, so only the hazard
 * differs.
 */
package com.selrino.gametest;

import com.selrino.boss.CommandoSteve;
import com.selrino.registry.CommandoBoss;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Rolling away from a threat: the roll covers a good distance the instant it
 * starts, and it steers clear of lava and ledges.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class SteveRollGameTests {

    /**
     * Spawns a Steve with every goal and target goal removed, so only the test's own startRoll
     * call moves it. It faces -Z, so a threat at z 1.5 lies straight ahead.
     */
    static CommandoSteve rollingSteve(GameTestHelper helper, EntityType<? extends CommandoSteve> type, BlockPos pos) {
        // Stray test players are removed before the spawn, so the new Steve appears in a level
        // with no leftover players from other tests.
        SteveAiGameTests.removeStrayTestPlayers(helper);
        CommandoSteve steve = TacticalMobGameTests.spawn(helper, type, pos);
        // The always-true predicate matches every goal in both selectors, so no AI goal can start
        // a roll or move the mob while the test measures it.
        steve.goalSelector.removeAllGoals(g -> true);
        steve.targetSelector.removeAllGoals(g -> true);
        steve.setYRot(180); // facing -Z
        // Body and head yaw are set along with the yaw so all three agree on facing -Z from the
        // first tick.
        steve.yBodyRot = 180;
        steve.yHeadRot = 180;
        return steve;
    }

    /**
     * The three per-type tests share this body. It starts one roll as soon as the given type may
     * roll, then requires at least 2.5 blocks after 5 ticks and 5 blocks by the delayed check.
     */
    static void rollsAFewBlocksAtOnce(GameTestHelper helper, EntityType<? extends CommandoSteve> type) {
        CommandoSteve steve = rollingSteve(helper, type, new BlockPos(10, 2, 10));
        // The threat is on the spawn's own x column, 9 blocks north of the spawn block's centre at
        // z 10.5, so it lies dead ahead of the -Z facing.
        Vec3 threat = helper.absoluteVec(new Vec3(10.5, 2.0, 1.5));

        // One-element arrays let the tick lambda update state, because lambdas may only capture
        // effectively final locals.
        Vec3[] start = {null};
        double[] at5 = {-1}; // horizontal displacement after 5 ticks of rolling
        int[] tick = {0};
        helper.onEachTick(() -> {
            if (start[0] == null) {
                // Waits until the spawned Steve has landed and may roll. Until then start stays
                // null and no ticks are counted, so tick 5 is five ticks after the roll began.
                if (!steve.onGround() || !steve.canRoll()) return;
                start[0] = steve.position();
                // The start position is already recorded, so a false return has to fail here;
                // otherwise ticks would be counted for a roll that never began.
                helper.assertTrue(steve.startRoll(threat, true), type + " starts a roll");
            }
            tick[0]++;
            // If the roll never starts, at5 stays -1 and the first assertion fails.
            if (tick[0] == 5) at5[0] = steve.position().subtract(start[0]).horizontalDistance();
        });

        // The 30 ticks count from the start of the test, not of the roll, so any wait for landing
        // shortens the roll's window.
        helper.runAfterDelay(30L, () -> {
            // Only the horizontal part of the offset from the pre-roll position counts, so a drop
            // or hop adds nothing to the distance.
            double total = steve.position().subtract(start[0]).horizontalDistance();
            // At 2.5 blocks in 5 ticks, the roll averages at least half a block per tick from the
            // moment it starts.
            helper.assertTrue(at5[0] >= 2.5,
                    type + " covers a few blocks right away (" + String.format("%.2f", at5[0]) + " after 5 ticks)");
            // The total must reach 5 blocks, twice the 2.5 required at tick 5, so a roll that
            // stops right after the 2.5 mark fails.
            helper.assertTrue(total >= 5.0,
                    type + " rolls a long way (" + String.format("%.2f", total) + " blocks)");
            SteveBossGameTests.discardSteves(helper);
            helper.succeed();
        });
    }

    /**
     * All three per-type tests use the platform_wide template and the steve_roll_path batch, and
     * the 60-tick timeout leaves room beyond the 30-tick check.
     */
    @GameTest(template = "platform_wide", timeoutTicks = 60, batch = "steve_roll_path")
    public static void sigmaRollsAFewBlocksAtOnce(GameTestHelper helper) {
        rollsAFewBlocksAtOnce(helper, CommandoBoss.COMMANDO_STEVE.get());
    }

    @GameTest(template = "platform_wide", timeoutTicks = 60, batch = "steve_roll_path")
    public static void gigaRollsAFewBlocksAtOnce(GameTestHelper helper) {
        rollsAFewBlocksAtOnce(helper, CommandoBoss.GIGA_STEVE.get());
    }

    @GameTest(template = "platform_wide", timeoutTicks = 60, batch = "steve_roll_path")
    public static void herobrineRollsAFewBlocksAtOnce(GameTestHelper helper) {
        rollsAFewBlocksAtOnce(helper, CommandoBoss.HEROBRINE_STEVE.get());
    }

    /**
     * A threat to the north and a pool of lava to the west: the roll has to
     * end up on the safe, eastern side.
     */
    @GameTest(template = "platform_wide", timeoutTicks = 60, batch = "steve_roll_path")
    public static void rollAvoidsLava(GameTestHelper helper) {
        // Lava fills the floor at x 2..8, z 6..14, just west of Steve at x 10, z 10, so a roll
        // that drifts west ends in it.
        for (int x = 2; x <= 8; x++) {
            for (int z = 6; z <= 14; z++) {
                // Placed at y 1, the floor layer directly under an entity standing at y 2, so lava
                // replaces ground Steve could land on.
                helper.setBlock(new BlockPos(x, 1, z), Blocks.LAVA);
            }
        }
        CommandoSteve steve = rollingSteve(helper, CommandoBoss.COMMANDO_STEVE.get(), new BlockPos(10, 2, 10));
        Vec3 threat = helper.absoluteVec(new Vec3(10.5, 2.0, 1.5));
        // startX is the absolute x of the spawn block's centre, the baseline for measuring travel
        // east.
        double startX = helper.absoluteVec(new Vec3(10.5, 2.0, 10.5)).x;

        boolean[] rolled = {false};
        boolean[] lava = {false};
        helper.onEachTick(() -> {
            if (!rolled[0] && steve.onGround() && steve.canRoll()) {
                // Retried every tick until startRoll accepts. Once it returns true, the roll is
                // never started again.
                rolled[0] = steve.startRoll(threat, true);
            }
            if (steve.isInLava()) lava[0] = true; // checked every tick, not just at the end
        });

        // The check runs 30 ticks after the test started, so rolled is still false if Steve never
        // landed and became able to roll within that time.
        helper.runAfterDelay(30L, () -> {
            helper.assertTrue(rolled[0], "Sigma rolls");
            helper.assertFalse(lava[0], "Sigma never rolls into the lava");
            // The threat is due north on Steve's own x, and west is lava. Only a roll east can
            // gain 3 blocks of x.
            helper.assertTrue(steve.getX() - startX >= 3.0,
                    "Sigma rolls to the safe side (moved " + String.format("%.2f", steve.getX() - startX) + " east)");
            SteveBossGameTests.discardSteves(helper);
            helper.succeed();
        });
    }

    /**
     * Sigma stands near the western edge of a raised platform: the roll has
     * to stay on top and go east.
     */
    @GameTest(template = "platform_wide", timeoutTicks = 60, batch = "steve_roll_path")
    public static void rollAvoidsADrop(GameTestHelper helper) {
        // The platform spans x 7..17 at y 6, so Steve at x 8 stands one block in from its western
        // edge, on a top surface at y 7.
        for (int x = 7; x <= 17; x++) {
            for (int z = 6; z <= 14; z++) {
                helper.setBlock(new BlockPos(x, 6, z), Blocks.STONE); // raised platform top
            }
        }
        // Steve stands at y 7, directly on the stone placed at y 6, so leaving the platform on the
        // west side means a fall.
        CommandoSteve steve = rollingSteve(helper, CommandoBoss.COMMANDO_STEVE.get(), new BlockPos(8, 7, 10));
        Vec3 threat = helper.absoluteVec(new Vec3(8.5, 7.0, 1.5));
        // top is the height Steve stands at on the platform, the reference for the height check
        // below.
        double top = helper.absoluteVec(new Vec3(8.5, 7.0, 10.5)).y;
        double startX = helper.absoluteVec(new Vec3(8.5, 7.0, 10.5)).x;

        boolean[] rolled = {false};
        // The roll is retried until startRoll accepts it, as in the lava test. No per-tick hazard
        // check is needed because a fall shows up in the final height.
        helper.onEachTick(() -> {
            if (!rolled[0] && steve.onGround() && steve.canRoll()) {
                rolled[0] = steve.startRoll(threat, true);
            }
        });

        helper.runAfterDelay(30L, () -> {
            helper.assertTrue(rolled[0], "Sigma rolls");
            // Within half a block of the top means Steve never fell off; a fall would drop him a
            // full block or more.
            helper.assertTrue(Math.abs(steve.getY() - top) < 0.5,
                    "Sigma stays on the platform (y " + String.format("%.2f", steve.getY() - top) + ")");
            // From x 8.5, a 3-block move east reaches x 11.5, well inside the platform, which ends
            // at x 17.
            helper.assertTrue(steve.getX() - startX >= 3.0,
                    "Sigma rolls to the safe side (moved " + String.format("%.2f", steve.getX() - startX) + " east)");
            SteveBossGameTests.discardSteves(helper);
            helper.succeed();
        });
    }
}
