/*
 * Game tests for how Commando Steve bosses react to a phase change, to arrow hits, to a kill and
 * to a blast. Each test places the bosses on a small platform through the spawn helpers in
 * SteveBossGameTests and TacticalMobGameTests, drives one behaviour directly and then asserts on
 * the boss's action, position or facing. The roll test spreads its work over ticks: an onEachTick
 * listener lands the hits and records when the roll begins, and a succeedWhen check measures the
 * dodge once the roll has had time to finish. Cleanup runs just before succeed, so a failing
 * assertion throws before it.
 */
package com.selrino.gametest;

import com.selrino.boss.CommandoSteve;
import com.selrino.registry.CommandoBoss;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Verhalten der Commando-Steves:
 *
 *  - Kein Titel beim Phasenwechsel.
 *  - Rollt zur Seite, quer zur Schusslinie, wenn er beschossen wird.
 *  - Farmt nach einem Kill Aura, bei allen Sorten.
 *  - Geht mit dem Ruecken zur Explosion langsam von ihr weg.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class SteveReactionGameTests {

    /**
     * Sigma, Giga and Herobrine Steve are used in this order by the aura test.
     */
    static List<EntityType<? extends CommandoSteve>> steves() {
        // The get() calls run each time steves() is called, so the registered types are read when
        // a test runs rather than when the class loads.
        return List.of(CommandoBoss.COMMANDO_STEVE.get(), CommandoBoss.GIGA_STEVE.get(),
                CommandoBoss.HEROBRINE_STEVE.get());
    }

    @GameTest(template = "platform")
    public static void phaseChangeSendsNoTitle(GameTestHelper helper) {
        // The list is handed to TestPlayers.recording, and the title check below reads it after
        // the phase changes.
        List<Packet<?>> sent = new ArrayList<>();
        ServerPlayer player = TestPlayers.recording(helper, sent);
        CommandoSteve boss = SteveBossGameTests.sigma(helper, new BlockPos(4, 2, 2));
        // With AI off the boss takes no action on its own, so only the forced health drops and
        // updatePhase calls change its state.
        boss.setNoAi(true);
        // Drops the packets sent while spawning, so only packets from the phase changes are
        // checked.
        sent.clear();

        // Two health drops, each followed by updatePhase, must end in phase 3.
        boss.setHealth(boss.getMaxHealth() * 0.59f);
        boss.updatePhase();
        boss.setHealth(boss.getMaxHealth() * 0.29f);
        boss.updatePhase();
        // assertValueEqual throws on a mismatch, so the packet check below runs only once phase 3
        // has been reached.
        helper.assertValueEqual(boss.phase(), 3, "both phase changes ran");

        // Any title or subtitle packet in the list fails the test. Every other packet type is
        // ignored.
        helper.assertTrue(sent.stream().noneMatch(p ->
                        p instanceof ClientboundSetTitleTextPacket || p instanceof ClientboundSetSubtitleTextPacket),
                "no title on a phase change");
        // These lines run only after every assertion has passed.
        TestPlayers.remove(helper, player);
        SteveBossGameTests.discardSteves(helper);
        helper.succeed();
    }

    /**
     * Shared body of the three roll tests. The shooter stands 4 blocks from the Steve along Z, so
     * the line of fire runs along Z and a sideways roll shows up mostly as movement in X.
     */
    static void rollsAsideWhenShot(GameTestHelper helper, EntityType<? extends CommandoSteve> type) {
        ServerLevel level = helper.getLevel();
        CommandoSteve steve = TacticalMobGameTests.spawn(helper, type, new BlockPos(4, 2, 5));
        Zombie shooter = helper.spawn(EntityType.ZOMBIE, new BlockPos(4, 2, 1));
        shooter.setNoAi(true);
        // The arrow is never added to the level. It serves only as the direct source of the
        // damage, with the zombie as its owner.
        Arrow arrow = EntityType.ARROW.create(level);
        arrow.setOwner(shooter);
        arrow.moveTo(shooter.getX(), shooter.getEyeY(), shooter.getZ());

        // Single-element arrays hold state that the tick lambda changes and the success check
        // reads.
        Vec3[] start = {null};
        // tick counts the ticks since the listener was registered, and a rolledAt of -1 means no
        // roll has been seen yet.
        int[] tick = {0};
        int[] rolledAt = {-1};
        helper.onEachTick(() -> {
            tick[0]++;
            // Waits at least 5 ticks and until the Steve can roll. Once the roll is recorded, no
            // more hits land.
            if (rolledAt[0] >= 0 || tick[0] < 5 || !steve.canRoll()) return;
            // The start is taken just before the hits, so the later measurement covers only the
            // roll and not any earlier walking.
            start[0] = steve.position();
            // Nicht jeder Treffer loest die Rolle aus; deshalb bis zur Rolle
            // (hoechstens 40-mal) treffen, ohne Unverwundbarkeitszeit dazwischen.
            for (int i = 0; i < 40 && !CommandoSteve.isRoll(steve.action()); i++) {
                // Clearing the invulnerability time makes every hit in the loop register.
                steve.invulnerableTime = 0;
                steve.hurt(level.damageSources().arrow(arrow, shooter), 0.5f);
            }
            // If 40 hits bring no roll, rolledAt stays -1 and the guard lets the next tick try
            // again.
            if (CommandoSteve.isRoll(steve.action())) rolledAt[0] = tick[0];
        });
        helper.succeedWhen(() -> {
            // Until the roll is seen this throws, and succeedWhen keeps retrying until the
            // 200-tick timeout.
            helper.assertTrue(rolledAt[0] >= 0, type + " rolls when shot (action " + steve.action() + ")");
            // succeedWhen retries until this holds. The position check needs at least 14 ticks
            // after the roll started.
            helper.assertTrue(tick[0] >= rolledAt[0] + 12 + 2, "the roll is over");
            // moved keeps the vertical part, but only x and z are used below, so a hop during the
            // roll does not count.
            Vec3 moved = steve.position().subtract(start[0]);
            // The horizontal unit direction from the roll start toward the shooter is the line of
            // fire.
            Vec3 line = shooter.position().subtract(start[0]).multiply(1, 0, 1).normalize();
            // Splits the horizontal movement into the part along the line and the part across it,
            // using Pythagoras. For example, moved (2, 0, 1) with line (0, 0, -1) gives along 1
            // and side 2. max(0, …) keeps rounding from producing a negative root.
            double along = Math.abs(moved.x * line.x + moved.z * line.z);
            double side = Math.sqrt(Math.max(0, moved.x * moved.x + moved.z * moved.z - along * along));
            // Both checks must pass. In the example above, side 2 is above 1.5 and above along 1.
            helper.assertTrue(side > 1.5, type + " rolled aside (" + side + " blocks)");
            helper.assertTrue(side > along, type + " rolled across the line of fire ("
                    + side + " across, " + along + " along)");
            // This cleanup sits inside the success check, so it runs only on the pass that meets
            // every assertion.
            SteveBossGameTests.discardSteves(helper);
            shooter.discard();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void sigmaRollsAsideWhenShot(GameTestHelper helper) {
        rollsAsideWhenShot(helper, CommandoBoss.COMMANDO_STEVE.get());
    }

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void gigaRollsAsideWhenShot(GameTestHelper helper) {
        rollsAsideWhenShot(helper, CommandoBoss.GIGA_STEVE.get());
    }

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void herobrineRollsAsideWhenShot(GameTestHelper helper) {
        rollsAsideWhenShot(helper, CommandoBoss.HEROBRINE_STEVE.get());
    }

    @GameTest(template = "platform")
    public static void everySteveFarmsAuraAfterAKill(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Each Steve and its victim sit 3 blocks further along X (x = 1, 4, 7) so the three pairs
        // do not overlap.
        int x = 1;
        for (EntityType<? extends CommandoSteve> type : steves()) {
            CommandoSteve steve = TacticalMobGameTests.spawn(helper, type, new BlockPos(x, 2, 2));
            steve.setNoAi(true);
            Zombie victim = helper.spawn(EntityType.ZOMBIE, new BlockPos(x, 2, 5));
            victim.setNoAi(true);
            // The damage is credited to the Steve as a mob attack, and the aura action is checked
            // in the same tick, right after the kill.
            victim.hurt(level.damageSources().mobAttack(steve), 1000f);
            helper.assertTrue(victim.isDeadOrDying(), "the victim is down");
            helper.assertTrue(CommandoSteve.isAura(steve.action()),
                    type + " farms aura after the kill (action " + steve.action() + ")");
            // After three types the Steves stand at x = 1, 4 and 7.
            x += 3;
        }
        SteveBossGameTests.discardSteves(helper);
        helper.succeed();
    }

    @GameTest(template = "platform", timeoutTicks = 100)
    public static void steveWalksAwayFromTheBlastWithHisBackTurned(GameTestHelper helper) {
        CommandoSteve steve = SteveBossGameTests.sigma(helper, new BlockPos(4, 2, 3));
        Vec3 blast = helper.absoluteVec(new Vec3(4.5, 2, 0.5));
        // The distance is taken before walkAwayFrom, so the later gain counts only the walk.
        double before = steve.position().distanceTo(blast);

        // The action and the back-turned flag are checked in the same tick, right after the call.
        steve.walkAwayFrom(blast);
        // 14: Aktion "von der Explosion weggehen"
        helper.assertValueEqual(steve.action(), 14, "walks away");
        helper.assertTrue(steve.backTurned(), "back turned to the blast");

        // 30 ticks are 1.5 s. A gain between 1 and 6 blocks counts as walking slowly away.
        helper.runAfterDelay(30, () -> {
            // gained is positive when the Steve ends farther from the blast. For example, 3 blocks
            // before and 5.5 after gives 2.5, inside the 1 to 6 window.
            double gained = steve.position().distanceTo(blast) - before;
            // Horizontal facing from the yaw alone. A dot product above 0.7 with the away
            // direction means within about 45.6 degrees of it.
            Vec3 facing = Vec3.directionFromRotation(0, steve.getYRot());
            // Like the facing vector, the away direction ignores height, so the dot product
            // compares horizontal directions.
            Vec3 away = steve.position().subtract(blast).multiply(1, 0, 1).normalize();
            helper.assertTrue(gained > 1 && gained < 6, "walks slowly away (" + gained + " blocks in 1.5 s)");
            helper.assertTrue(facing.dot(away) > 0.7, "faces away from the blast (" + facing.dot(away) + ")");
            SteveBossGameTests.discardSteves(helper);
            helper.succeed();
        });
    }
}
