/*
 * Game tests that put each Commando Boss type on the wide platform against a zombie that cannot
 * move or die, watch him for a fixed number of ticks, and check his heading, his distance and his
 * rolls. Shared helpers build the setup: standingTarget fixes the enemy, steve spawns the boss
 * with a set facing and target, yawTo turns two positions into the body yaw the checks compare
 * against, and done discards everything and passes. Each check gathers data in onEachTick or a bus
 * listener into one-element arrays, then asserts once in a runAfterDelay callback that fires
 * before the test's timeout. The per-type GameTest methods only choose the entity type.
 */
package com.selrino.gametest;

import com.tacz.guns.api.event.common.GunFireEvent;
import com.selrino.SelriNo;
import com.selrino.boss.CommandoSteve;
import com.selrino.boss.HerobrineSteve;
import com.selrino.mob.ai.TakeCoverGoal;
import com.selrino.registry.CommandoBoss;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The Commando Bosses face what they shoot at, keep their distance from it, and roll
 * when shot at.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class SteveCombatMovementGameTests {

    /**
     * Spawns a zombie at a position relative to the test structure, to serve as a fixed aim point
     * or shooter; the caller removes it later by passing it to done.
     */
    static Zombie standingTarget(GameTestHelper helper, BlockPos pos) {
        Zombie z = helper.spawn(EntityType.ZOMBIE, pos);
        // With no AI the target stays put, so every distance and yaw is measured against a fixed
        // point.
        z.setNoAi(true);
        z.setInvulnerable(true); // the test decides when this thing dies
        return z;
    }

    /**
     * Builds the boss under test: stray test players are removed first, he is spawned at a
     * relative position, and then he is given his starting facing and target before the first tick
     * runs.
     */
    static CommandoSteve steve(GameTestHelper helper, EntityType<? extends CommandoSteve> type,
                               BlockPos pos, float yaw, LivingEntity target) {
        SteveAiGameTests.removeStrayTestPlayers(helper);
        CommandoSteve steve = TacticalMobGameTests.spawn(helper, type, pos);
        // Yaw, body and head rotation are all set, so he starts facing one way throughout.
        steve.setYRot(yaw);
        steve.yBodyRot = yaw;
        steve.yHeadRot = yaw;
        // Handed over directly: the fight, not target-picking, is what is under test here.
        steve.setTarget(target);
        return steve;
    }

    /** Body yaw for facing from {@code from} to {@code to}. */
    static float yawTo(LivingEntity from, LivingEntity to) {
        // Only the horizontal offsets are used, so a height difference never changes the result.
        // Example: a target 5 blocks east gives dx=5 and dz=0, atan2(0, 5) = 0 degrees, minus 90 =
        // -90.
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        // The radian result becomes degrees. Example: Steve at z=12 and target at z=4 give
        // atan2(-8, 0) = -90 degrees, minus 90 = -180.
        return (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f;
    }

    /** Discards every Steve and the given entities, then finishes the test. */
    static void done(GameTestHelper helper, LivingEntity... others) {
        // Every Steve in the test area is discarded, not just the one under test, so none is left
        // behind for later tests in the batch.
        SteveBossGameTests.discardSteves(helper);
        for (LivingEntity e : others) {
            e.discard();
        }
        helper.succeed();
    }

    // -- He must shoot what he is facing ------------------------------------------

    /**
     * Every server-side shot (outside action 8) and every aiming tick without an action is measured
     * by how far the body yaw is off the target.
     */
    static void facesItsTargetWhenItShoots(GameTestHelper helper, EntityType<? extends CommandoSteve> type) {
        // Target at z=4 and Steve at z=12 on the same x line, so they start 8 blocks apart.
        Zombie target = standingTarget(helper, new BlockPos(10, 2, 4));
        // South of the enemy, so every shot has to turn him 180 degrees.
        CommandoSteve steve = steve(helper, type, new BlockPos(10, 2, 12), 0.0f, target);
        // Without cover-taking he stays in the open and keeps shooting, so enough shots are
        // sampled.
        steve.goalSelector.removeAllGoals(g -> g instanceof TakeCoverGoal);

        // Single-element arrays let the lambdas below update counters they can only capture as
        // effectively final.
        int[] shots = {0};
        int[] aimed = {0};
        float[] worstShot = {0.0f};
        float[] worstAim = {0.0f};
        // Listens for gun shots on the global bus; a shot is judged by Steve's body yaw at the
        // moment the event reaches this listener.
        Consumer<GunFireEvent> onShot = e -> {
            // The bus delivers every gun's shots. Only this Steve's server-side ones count, so
            // client copies are not counted twice.
            if (e.getShooter() == steve && e.getLogicalSide() == LogicalSide.SERVER
                && steve.action() != 8) {
                shots[0]++;
                // degreesDifferenceAbs gives the smallest angle between the two yaws, from 0 to
                // 180. Example: body yaw 0 against a wanted yaw of -180 counts as 180, the worst
                // possible.
                worstShot[0] = Math.max(worstShot[0],
                        Mth.degreesDifferenceAbs(steve.yBodyRot, yawTo(steve, target)));
            }
        };
        // The listener stays registered across ticks until sampling ends at the 200-tick mark.
        NeoForge.EVENT_BUS.addListener(onShot);

        helper.onEachTick(() -> {
            RealTime.pace(helper.getLevel());
            // Once he is dead nothing more is sampled, so a corpse turning away cannot raise
            // worstAim.
            if (!steve.isAlive()) {
                return;
            }
            // Only aiming ticks with action 0 are judged.
            if (steve.isAiming() && steve.action() == 0) {
                aimed[0]++;
                worstAim[0] = Math.max(worstAim[0], Mth.degreesDifferenceAbs(steve.yBodyRot, yawTo(steve, target)));
            }
        });

        // Sampled for 200 ticks, inside the 260-tick timeout.
        helper.runAfterDelay(200, () -> {
            // The listener comes off the bus before the totals are judged, so no shot is counted
            // after the check.
            NeoForge.EVENT_BUS.unregister(onShot);
            SelriNo.LOGGER.info(
                    "facing {}: {} shots (worst {} degrees), {} aiming ticks (worst {} degrees)",
                    type, shots[0], worstShot[0], aimed[0], worstAim[0]);
            // The shot count has to be checked, because with no shots worstShot stays 0 and the
            // 35-degree check below would pass without proving anything.
            helper.assertTrue(shots[0] >= 5, type + " fights (" + shots[0] + " shots)");
            // A shot may be up to 35 degrees off; plain aiming is allowed 45.
            helper.assertTrue(worstShot[0] <= 35.0f,
                    type + " never shoots with its back turned (worst " + worstShot[0] + " degrees off)");
            helper.assertTrue(worstAim[0] <= 45.0f,
                    type + " aims with its body toward the enemy (worst " + worstAim[0] + " degrees off)");
            // Only the target needs passing here, since done already removes every Steve.
            done(helper, target);
        });
    }

    /**
     * The three variants differ only in the entity type; each leaves 60 ticks between the 200-tick
     * check and the 260-tick timeout.
     */
    @GameTest(template = "platform_wide", timeoutTicks = 260, batch = "steve_facing")
    public static void sigmaFacesItsTargetWhenItShoots(GameTestHelper helper) {
        facesItsTargetWhenItShoots(helper, CommandoBoss.COMMANDO_STEVE.get());
    }

    @GameTest(template = "platform_wide", timeoutTicks = 260, batch = "steve_facing")
    public static void gigaFacesItsTargetWhenItShoots(GameTestHelper helper) {
        facesItsTargetWhenItShoots(helper, CommandoBoss.GIGA_STEVE.get());
    }

    @GameTest(template = "platform_wide", timeoutTicks = 260, batch = "steve_facing")
    public static void herobrineFacesItsTargetWhenItShoots(GameTestHelper helper) {
        facesItsTargetWhenItShoots(helper, CommandoBoss.HEROBRINE_STEVE.get());
    }

    // -- And he keeps his distance ---------------------------------------

    /**
     * Starting close to a standing enemy, after 140 ticks he must be at least {@code atLeast}
     * blocks away from it.
     */
    static void keepsItsDistance(GameTestHelper helper, EntityType<? extends CommandoSteve> type, double atLeast) {
        // Target at z=3 and Steve at z=6, with yaw 180 turning him toward the target.
        Zombie target = standingTarget(helper, new BlockPos(10, 2, 3));
        // Three blocks away: well inside the distance he wants to keep.
        CommandoSteve steve = steve(helper, type, new BlockPos(10, 2, 6), 180.0f, target);

        // After 140 ticks he must have walked out to the wanted range; the timeout is 200.
        helper.runAfterDelay(140, () -> {
            // The distance is measured once, at the check, so it does not matter how he got there,
            // only where he stands after 140 ticks.
            double distance = steve.distanceTo(target);
            // Example: a commando standing at 9.6 blocks fails his 10-block check, while Giga at
            // 9.6 passes his 8.
            helper.assertTrue(distance >= atLeast, type + " keeps its distance ("
                    + String.format("%.1f", distance) + " blocks, wants " + atLeast + ")");
            done(helper, target);
        });
    }

    /**
     * The 200-tick timeout leaves 60 ticks after the 140-tick check.
     */
    @GameTest(template = "platform_wide", timeoutTicks = 200, batch = "steve_distance")
    public static void sigmaKeepsItsDistance(GameTestHelper helper) {
        // The commando must keep 10 blocks; Giga and Herobrine need only 8.
        keepsItsDistance(helper, CommandoBoss.COMMANDO_STEVE.get(), 10.0);
    }

    @GameTest(template = "platform_wide", timeoutTicks = 200, batch = "steve_distance")
    public static void gigaKeepsItsDistance(GameTestHelper helper) {
        keepsItsDistance(helper, CommandoBoss.GIGA_STEVE.get(), 8.0);
    }

    @GameTest(template = "platform_wide", timeoutTicks = 200, batch = "steve_distance")
    public static void herobrineKeepsItsDistance(GameTestHelper helper) {
        keepsItsDistance(helper, CommandoBoss.HEROBRINE_STEVE.get(), 8.0);
    }

    // -- And he rolls when you shoot ---------------------------

    /**
     * While {@link CommandoSteve#canRoll()} holds, a shot is posted every tick; he must not stay
     * ready for more than 30 ticks in a row and must roll at least twice. Ticks where he cannot roll
     * are tallied by reason for the log.
     */
    static void rollsWhenShotAt(GameTestHelper helper, EntityType<? extends CommandoSteve> type) {
        // Shooter at z=4 and Steve at z=14: 10 blocks apart.
        Zombie shooter = standingTarget(helper, new BlockPos(10, 2, 4));
        // The pistol only gives the posted event a shooter and a gun; nothing is really fired.
        ItemStack pistol = TaczBridgeGameTests.gun("glock_17", 17);
        // The shooter holds the pistol, so the shooter and the gun posted in each event match.
        shooter.setItemInHand(InteractionHand.MAIN_HAND, pistol);
        // South of the shooter, facing him.
        CommandoSteve steve = steve(helper, type, new BlockPos(10, 2, 14), 180.0f, shooter);

        // rolls counts roll starts, readyFor the current run of ticks he could roll, longestReady
        // the longest such run, and rolling whether the previous tick was a roll.
        int[] rolls = {0};
        int[] readyFor = {0};
        int[] longestReady = {0};
        boolean[] rolling = {false};
        // Reasons he could not roll, each mapped to the number of ticks it held.
        Map<String, Integer> busy = new TreeMap<>();
        helper.onEachTick(() -> {
            RealTime.pace(helper.getLevel());
            if (!steve.isAlive()) {
                return;
            }
            // The shooter faces Steve's centre every tick, so each posted shot points at him.
            shooter.lookAt(EntityAnchorArgument.Anchor.EYES, steve.getBoundingBox().getCenter());
            // isRoll looks at his current action code, so the roll state is read fresh every tick.
            boolean roll = CommandoSteve.isRoll(steve.action());
            // Only the first tick of a roll is counted, so one roll lasting several ticks counts
            // once.
            if (roll && !rolling[0]) {
                rolls[0]++;
            }
            // Saved only after the comparison, so on the next tick it holds this tick's state.
            rolling[0] = roll;
            // One shot per tick while he could roll, posted as a GunFireEvent.
            if (steve.canRoll()) {
                // readyFor counts consecutive ticks he could roll. It resets whenever he cannot,
                // so longestReady is the longest stretch under fire without rolling.
                longestReady[0] = Math.max(longestReady[0], ++readyFor[0]);
                // Posted as a server-side event with the zombie as shooter. Example: if canRoll
                // holds for 12 ticks in a row and he then rolls, readyFor reaches 12 and
                // longestReady becomes 12.
                NeoForge.EVENT_BUS.post(new GunFireEvent(shooter, pistol, LogicalSide.SERVER));
            } else {
                // Resetting here means a roll, or anything else that stops him rolling, ends the
                // current stretch.
                readyFor[0] = 0;
                // The first matching reason wins, so a rolling tick is never filed as cover or
                // cooldown.
                String why = roll ? "rolling"
                        : steve.isInCover() ? "cover"
                        : steve.minigunActive() ? "minigun"
                        : steve.rocketsActive() ? "rockets"
                        : steve.abilityBusy() ? "action" + steve.action()
                        : !steve.onGround() ? "air" : "cooldown";
                // A TreeMap keeps the logged reasons in name order.
                busy.merge(why, 1, Integer::sum);
            }
        });

        // 260 ticks is the 13 s named in the message; the timeout is 320.
        helper.runAfterDelay(260, () -> {
            SelriNo.LOGGER.info(
                    "rolls under fire {}: {} rolls, longest ready {}, busy {}",
                    type, rolls[0], longestReady[0], busy);
            // 30 ticks is 1.5 s at 20 ticks a second.
            helper.assertTrue(longestReady[0] <= 30,
                    type + " rolls when shot at (stood " + longestReady[0] + " ticks under fire without rolling)");
            // Two roll starts are needed, so one early roll followed by nothing does not pass.
            helper.assertTrue(rolls[0] >= 2,
                    type + " rolls often under fire (" + rolls[0] + " rolls in 13 s, busy " + busy + ")");
            done(helper, shooter);
        });
    }

    @GameTest(template = "platform_wide", timeoutTicks = 320, batch = "steve_rolls_under_fire")
    public static void sigmaRollsWhenShotAt(GameTestHelper helper) {
        rollsWhenShotAt(helper, CommandoBoss.COMMANDO_STEVE.get());
    }

    @GameTest(template = "platform_wide", timeoutTicks = 320, batch = "steve_rolls_under_fire")
    public static void gigaRollsWhenShotAt(GameTestHelper helper) {
        rollsWhenShotAt(helper, CommandoBoss.GIGA_STEVE.get());
    }

    @GameTest(template = "platform_wide", timeoutTicks = 320, batch = "steve_rolls_under_fire")
    public static void herobrineRollsWhenShotAt(GameTestHelper helper) {
        rollsWhenShotAt(helper, CommandoBoss.HEROBRINE_STEVE.get());
    }

    /**
     * With the enemy held close, each roll is judged by the distance it gained after 12 ticks, and
     * the best roll must gain at least 1.5 blocks.
     */
    static void rollsAwayWhenTheEnemyComesClose(GameTestHelper helper, EntityType<? extends CommandoSteve> type) {
        // Target at z=7 and Steve at z=10.
        Zombie target = standingTarget(helper, new BlockPos(10, 2, 7));
        // Three blocks away.
        CommandoSteve steve = steve(helper, type, new BlockPos(10, 2, 10), 180.0f, target);

        // atStart holds the distance when the judged roll began; rollStart is -1 whenever no roll
        // is being judged.
        double[] atStart = {-1.0};
        double[] best = {0.0};
        int[] rollStart = {-1};
        int[] tick = {0};
        helper.onEachTick(() -> {
            // The tick counter rises before the alive check, so it stays in step with real ticks
            // even after he dies.
            tick[0]++;
            if (!steve.isAlive()) {
                return;
            }
            // Until a roll has gained distance, the enemy is pulled back to three blocks from him.
            if (rollStart[0] < 0 && best[0] == 0.0 && steve.distanceTo(target) > 3.5) {
                // Only the horizontal direction counts and the target keeps its height. Example:
                // Steve at z=10 and target drifted to z=5 move it to z=7.
                Vec3 back = target.position().subtract(steve.position()).multiply(1, 0, 1).normalize().scale(3);
                // The target keeps its own height, and only its horizontal position is reset
                // relative to Steve.
                target.teleportTo(steve.getX() + back.x, target.getY(), steve.getZ() + back.z);
            }
            boolean roll = CommandoSteve.isRoll(steve.action());
            // Rolls starting 8 or more blocks from the enemy are not judged.
            if (roll && rollStart[0] < 0 && steve.distanceTo(target) < 8.0f) {
                rollStart[0] = tick[0];
                atStart[0] = steve.distanceTo(target);
            }
            // The gain is taken exactly 12 ticks after the start. Resetting lets a later roll be
            // judged too; a roll that loses ground leaves best unchanged.
            if (rollStart[0] >= 0 && tick[0] == rollStart[0] + 12) {
                // Example: a roll starting 3.0 blocks away and ending 12 ticks later at 5.2 gains
                // 2.2 and passes the 1.5 check; one ending at 2.8 gives -0.2, and best stays 0.
                best[0] = Math.max(best[0], steve.distanceTo(target) - atStart[0]);
                rollStart[0] = -1;
            }
        });

        // Judged over 120 ticks, inside the 180-tick timeout.
        helper.runAfterDelay(120, () -> {
            // Only the best roll counts, so a single good roll passes even if others gained
            // nothing.
            helper.assertTrue(best[0] >= 1.5, type + " rolls away from a close enemy (best roll gained "
                    + String.format("%.2f", best[0]) + " blocks)");
            done(helper, target);
        });
    }

    /**
     * These two share the roll batch; 60 ticks remain between the 120-tick check and the 180-tick
     * timeout.
     */
    @GameTest(template = "platform_wide", timeoutTicks = 180, batch = "steve_rolls_under_fire")
    public static void sigmaRollsAwayWhenTheEnemyComesClose(GameTestHelper helper) {
        rollsAwayWhenTheEnemyComesClose(helper, CommandoBoss.COMMANDO_STEVE.get());
    }

    @GameTest(template = "platform_wide", timeoutTicks = 180, batch = "steve_rolls_under_fire")
    public static void herobrineRollsAwayWhenTheEnemyComesClose(GameTestHelper helper) {
        rollsAwayWhenTheEnemyComesClose(helper, CommandoBoss.HEROBRINE_STEVE.get());
    }

    // -- Full-auto is not a frozen statue ---------------

    /**
     * Herobrine firing the minigun backs off from the enemy while keeping the gun on it.
     */
    @GameTest(template = "platform_wide", timeoutTicks = 200, batch = "steve_facing")
    public static void herobrineBacksOffWhileFiringTheMinigun(GameTestHelper helper) {
        // Target at z=6 and Herobrine at z=12, with yaw 180 turning him toward it.
        Zombie target = standingTarget(helper, new BlockPos(10, 2, 6));
        // Six blocks out.
        HerobrineSteve hero = (HerobrineSteve) steve(helper,
                CommandoBoss.HEROBRINE_STEVE.get(), new BlockPos(10, 2, 12), 180.0f, target);
        // No cover-taking, so the volley is fired in the open.
        hero.goalSelector.removeAllGoals(g -> g instanceof TakeCoverGoal);

        // start stays -1 until the first minigun tick.
        double[] start = {-1.0};
        double[] gained = {0.0};
        int[] volleyTicks = {0};
        // The worst heading off the enemy while firing, not the average.
        float[] worst = {0.0f};
        helper.onEachTick(() -> {
            RealTime.pace(helper.getLevel());
            // Only ticks with the minigun running count, so walking before the volley adds no
            // gain.
            if (!hero.isAlive() || !hero.minigunActive()) {
                return;
            }
            if (start[0] < 0) {
                // The reference distance is taken on the first volley tick.
                start[0] = hero.distanceTo(target);
            }
            // volleyTicks counts minigun ticks in total, even if the minigun stops and starts
            // again.
            volleyTicks[0]++;
            // The largest gain during the volley counts, not the distance at the end.
            gained[0] = Math.max(gained[0], hero.distanceTo(target) - start[0]);
            // Heading is checked only on minigun ticks, so turning away between volleys is not
            // counted.
            worst[0] = Math.max(worst[0], Mth.degreesDifferenceAbs(hero.yBodyRot, yawTo(hero, target)));
        });

        // Judged at 160 ticks, inside the 200-tick timeout.
        helper.runAfterDelay(160, () -> {
            // At least 20 minigun ticks, so a brief burst cannot pass the distance and heading
            // checks.
            helper.assertTrue(volleyTicks[0] >= 20, "Herobrine fired a minigun volley (" + volleyTicks[0] + " ticks)");
            // Example: a volley starting 6.0 blocks away that reaches 7.8 gains 1.8 and passes.
            helper.assertTrue(gained[0] >= 1.5, "Herobrine backs off while firing ("
                    + String.format("%.2f", gained[0]) + " blocks)");
            helper.assertTrue(worst[0] <= 35.0f, "the minigun stays on the enemy (worst "
                    + worst[0] + " degrees)");
            // done also removes Herobrine, along with the target.
            done(helper, target);
        });
    }
}
