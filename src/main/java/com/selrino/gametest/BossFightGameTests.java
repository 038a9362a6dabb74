/*
 * Game tests for the boss fights: they spawn the three CommandoSteve boss types and other boss
 * mobs, check boss bar styles and the bar link sent to clients, and check that shakes and flashes
 * reach players by distance and facing. Move tests start a signature move by action id with
 * startMove against a pig without AI. They then use runAfterDelay at chosen ticks to check the
 * windup, the BossFx entities nearby and whether the target was hurt. Packets are captured by
 * handing TestPlayers.withChannels a list and filtering it with payloads. Every test calls cleanUp
 * to remove fake players and discard spawned entities before it succeeds.
 */
package com.selrino.gametest;

import com.selrino.boss.BossEffects;
import com.selrino.boss.CommandoSteve;
import com.selrino.boss.NukeStrike;
import com.selrino.boss.fight.BossFx;
import com.selrino.boss.fight.Claymore;
import com.selrino.boss.fight.FightNet;
import com.selrino.boss.fight.Flashbang;
import com.selrino.boss.fight.GigaBoulder;
import com.selrino.boss.fight.HerobrineMoves;
import com.selrino.boss.fight.Shake;
import com.selrino.boss.fight.SignatureMove;
import com.selrino.mob.tactical.BanditMobs;
import com.selrino.mob.tactical.BossBar;
import com.selrino.mob.tactical.MachineMobs;
import com.selrino.registry.CommandoBoss;
import com.selrino.registry.ModEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Zombie;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Boss fight: bar styles and links, camera shake, the phase change show,
 * and every signature move in turn.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class BossFightGameTests {

    /**
     * Most tests share this batch; the phase, flashbang and claymore tests name batches of their
     * own, so they run apart from it.
     */
    static final String BATCH = "boss_fight";

    /**
     * Takes varargs, so a caller can pass a slot that may still be null, such as a pig created
     * only inside a delayed task.
     */
    static void cleanUp(GameTestHelper helper, Entity... entities) {
        for (Entity e : entities) {
            // Players leave through TestPlayers.remove. Other entities are discarded only if they
            // are still present, and nulls are skipped.
            if (e instanceof ServerPlayer p) TestPlayers.remove(helper, p);
            else if (e != null && !e.isRemoved()) e.discard();
        }
    }

    /**
     * Keeps only custom-payload packets whose payload is an instance of the given class, in the
     * order they were recorded; other packets are skipped.
     */
    static <T extends CustomPacketPayload> List<T> payloads(List<Packet<?>> sent, Class<T> type) {
        List<T> out = new java.util.ArrayList<>();
        // The loop runs over a snapshot, so a packet recorded into sent while this runs can't
        // break the iteration.
        for (Packet<?> p : List.copyOf(sent)) {
            // The pattern binding and isInstance check make the cast on the next line unable to
            // fail.
            if (p instanceof ClientboundCustomPayloadPacket c && type.isInstance(c.payload())) {
                out.add(type.cast(c.payload()));
            }
        }
        return out;
    }

    /**
     * Returns 0 when no shake packet was sent, so a "> x" check on the result fails if nothing
     * shook.
     */
    static float strongestShake(List<Packet<?>> sent) {
        // Starts at 0 so strengths are only ever raised by packets actually found.
        float max = 0;
        for (FightNet.ShakePacket s : payloads(sent, FightNet.ShakePacket.class))
            max = Math.max(max, s.strength());
        return max;
    }

    /**
     * Generic over the boss type so the caller gets back the exact subtype it spawned.
     */
    static <T extends CommandoSteve> T steve(GameTestHelper helper, net.minecraft.world.entity.EntityType<T> type, BlockPos rel) {
        // spawn takes a position relative to the test structure.
        T s = helper.spawn(type, rel);
        // Every boss spawned here has already skipped his entrance, so startMove and the tick
        // delays in the tests count from spawn.
        s.skipEntrance();
        return s;
    }

    /**
     * All move tests use these pigs as targets; hurt reads their health afterwards.
     */
    static Pig dummy(GameTestHelper helper, BlockPos rel) {
        Pig pig = helper.spawn(EntityType.PIG, rel);
        // Without AI the pig stays where it was put, so the line, circle and distance checks hit a
        // fixed spot.
        pig.setNoAi(true);
        return pig;
    }

    /**
     * Searches the entity's bounding box grown by range on every side, so a range of 4 finds
     * effects up to about 4 blocks from its edges, and keeps only those of the given kind.
     */
    static java.util.List<BossFx> fx(GameTestHelper helper, Entity near, BossFx.Kind kind, double range) {
        return helper.getLevel().getEntitiesOfClass(BossFx.class, near.getBoundingBox().inflate(range),
                f -> f.kind() == kind);
    }

    /**
     * A pig that died counts as hurt too, so a killing blow still passes.
     */
    static boolean hurt(Pig pig) {
        // Any loss of health below the maximum counts, however small.
        return !pig.isAlive() || pig.getHealth() < pig.getMaxHealth();
    }


    // ---- Layer 1: bar styles --------------------------------------------

    @GameTest(template = "platform", batch = BATCH)
    public static void everyBossBarHasItsStyle(GameTestHelper helper) {
        // Spawned with helper.spawn rather than steve, so their entrances are not skipped; the
        // style is read straight after spawning.
        CommandoSteve sigma = helper.spawn(CommandoBoss.COMMANDO_STEVE.get(), new BlockPos(1, 2, 1));
        CommandoSteve giga = helper.spawn(CommandoBoss.GIGA_STEVE.get(), new BlockPos(3, 2, 1));
        CommandoSteve hero = helper.spawn(CommandoBoss.HEROBRINE_STEVE.get(), new BlockPos(5, 2, 1));
        // The warlord and colossus are other mob classes, yet they expose bossBar the same way as
        // the bosses.
        BanditMobs.Warlord warlord = helper.spawn(ModEntities.BANDIT_WARLORD.get(), new BlockPos(1, 2, 5));
        MachineMobs.Colossus colossus = helper.spawn(ModEntities.IRON_COLOSSUS.get(), new BlockPos(5, 2, 5));

        // Each boss type must map to its own style, with no two sharing one.
        helper.assertValueEqual(sigma.bossBar().style(), BossBar.Style.SIGMA, "sigma style");
        helper.assertValueEqual(giga.bossBar().style(), BossBar.Style.GIGA, "giga style");
        helper.assertValueEqual(hero.bossBar().style(), BossBar.Style.HEROBRINE, "herobrine style");
        helper.assertValueEqual(warlord.bossBar().style(), BossBar.Style.WARLORD, "warlord style");
        helper.assertValueEqual(colossus.bossBar().style(), BossBar.Style.COLOSSUS, "colossus style");

        // The client reads these from the bar link.
        helper.assertValueEqual(giga.bossBar().link().entity(), giga.getId(), "link points to the boss");
        // The link sends the style as its ordinal. Reordering BossBar.Style changes the number the
        // client reads.
        helper.assertValueEqual(giga.bossBar().link().style(), BossBar.Style.GIGA.ordinal(),
                "link carries the style");

        cleanUp(helper, sigma, giga, hero, warlord, colossus);
        helper.succeed();
    }

    @GameTest(template = "platform", batch = BATCH)
    public static void shakeReachesOnlyNearPlayers(GameTestHelper helper) {
        // Both players start at the same spot; only the far one is moved.
        ServerPlayer near = TestPlayers.survival(helper);
        ServerPlayer far = TestPlayers.survival(helper);
        // 60 blocks away, well beyond the 24-block radius passed to Shake.recipients below.
        far.moveTo(near.getX() + 60, near.getY(), near.getZ());

        // The source is 3 blocks east of the near player, with strength 0.8 and radius 24; the
        // result maps each player reached to the strength he gets.
        java.util.Map<ServerPlayer, Float> hits = Shake.recipients(helper.getLevel(),
                near.position().add(3, 0, 0), 0.8f, 24);
        // Exactly one entry, and it must be the near player; the far one at 60 blocks must be
        // absent, not merely weaker.
        helper.assertTrue(hits.size() == 1 && hits.containsKey(near), "only the near player shakes: "
                + hits.size());

        // Shakes get weaker with distance.
        float s = hits.get(near);
        // The source is 3 blocks from the near player inside a 24-block radius, so the strength he
        // gets must sit below the full 0.8 and above 0.6.
        helper.assertTrue(s > 0.6f && s < 0.8f, "weaker with distance: " + s);

        cleanUp(helper, near, far);
        helper.succeed();
    }

    @GameTest(template = "platform", batch = BATCH)
    public static void barLinkReachesTheClient(GameTestHelper helper) {
        // withChannels records every packet sent to the watcher into this list, which payloads
        // reads afterwards.
        java.util.List<Packet<?>> sent = new java.util.ArrayList<>();
        ServerPlayer watcher = TestPlayers.withChannels(helper, sent);
        CommandoSteve giga = helper.spawn(CommandoBoss.GIGA_STEVE.get(), new BlockPos(1, 2, 6));
        // Skipped by hand because this boss was spawned with helper.spawn, not steve.
        giga.skipEntrance();

        // The watcher starting to see the boss makes the bar reach them.
        giga.startSeenByPlayer(watcher);

        // Read straight after startSeenByPlayer, so the link must be sent in the same call.
        java.util.List<FightNet.BarLink> links = payloads(sent, FightNet.BarLink.class);
        helper.assertTrue(links.stream().anyMatch(l -> l.entity() == giga.getId()
                        && l.style() == BossBar.Style.GIGA.ordinal()),
                "bar link for giga: " + links);
        // viewers must count exactly the one watcher.
        helper.assertValueEqual(giga.bossBar().viewers(), 1, "the bar is shown");

        cleanUp(helper, giga, watcher);
        helper.succeed();
    }


    // ---- Layer 2: the phase change --------------------------------------

    @GameTest(template = "platform_wide", batch = "boss_fight_phase", timeoutTicks = 200)
    public static void phaseChangesAreShowsInTheirOwnStyle(GameTestHelper helper) {
        // The watcher's list collects the shake packets checked at tick 46.
        java.util.List<Packet<?>> sent = new java.util.ArrayList<>();
        ServerPlayer watcher = TestPlayers.withChannels(helper, sent);
        net.minecraft.server.level.ServerLevel level = helper.getLevel();

        // The three bosses are set far apart on the wide platform so each fx search of 4 blocks
        // finds only his own effects.
        CommandoSteve sigma = steve(helper, CommandoBoss.COMMANDO_STEVE.get(), new BlockPos(2, 2, 2));
        CommandoSteve giga = steve(helper, CommandoBoss.GIGA_STEVE.get(), new BlockPos(18, 2, 2));
        CommandoSteve hero = steve(helper, CommandoBoss.HEROBRINE_STEVE.get(), new BlockPos(10, 2, 18));

        // Heights are taken before any tick so the tick-30 check can tell whether Sigma or Giga
        // left the ground; Herobrine's height is not checked.
        double sigmaY = sigma.getY();
        double gigaY = giga.getY();

        // Knock all three to 59% in the same tick.
        for (CommandoSteve s : java.util.List.of(sigma, giga, hero)) {
            // 59% lands in phase 2. No updatePhase call is made here; the check at tick 3 relies
            // on the boss noticing by itself.
            s.setHealth(s.getMaxHealth() * 0.59f);
        }

        // The ticks 3, 30, 46 and 66 walk through the show in order. By tick 66 it must be over,
        // within the 200-tick timeout.
        helper.runAfterDelay(3, () -> {
            for (CommandoSteve s : java.util.List.of(sigma, giga, hero)) {
                // Phase 2 must already be set by tick 3 without any updatePhase call from the
                // test.
                helper.assertValueEqual(s.phase(), 2, "phase 2");
                helper.assertTrue(s.untouchable(), "untouchable during the show");

                // Hits do nothing - full stop, not just less damage.
                float before = s.getHealth();
                // hurt must report false and leave health exactly as it was, not just take less.
                helper.assertFalse(s.hurt(level.damageSources().generic(), 30),
                        "no damage during the show");
                helper.assertValueEqual(s.getHealth(), before, "health unchanged");
            }

            // Each one gathers in his own style.
            helper.assertValueEqual(hero.action(), 27, "Herobrine gathers light");
            // action() is compared with fixed ids; the messages state what each id is expected to
            // show.
            helper.assertValueEqual(giga.action(), 4, "Giga roars and flexes");
            helper.assertValueEqual(sigma.action(), 13, "Sigma waits in the smoke");
        });

        // Tick 30 lies between the gathering checked at tick 3 and the burst at tick 46.
        helper.runAfterDelay(30, () -> {
            // Giga raises his fists.
            helper.assertValueEqual(giga.action(), 21, "Giga raises his fists");

            // Sigma and Giga stay on the ground.
            helper.assertTrue(Math.abs(sigma.getY() - sigmaY) < 0.1 && Math.abs(giga.getY() - gigaY) < 0.1,
                    "Sigma and Giga do not float");
        });

        // The burst effects must exist at tick 46; the search uses the same 4-block range as
        // elsewhere.
        helper.runAfterDelay(46, () -> {
            // The burst: a ring of light for Herobrine, a ground wave for Giga.
            helper.assertFalse(fx(helper, hero, BossFx.Kind.RING, 4).isEmpty(), "Herobrine bursts in a ring of light");
            helper.assertFalse(fx(helper, giga, BossFx.Kind.QUAKE, 4).isEmpty(), "Giga's fists send a ground wave");
            helper.assertTrue(fx(helper, giga, BossFx.Kind.RING, 4).isEmpty()
                            && fx(helper, sigma, BossFx.Kind.RING, 4).isEmpty(),
                    "no glowing ring for Sigma and Giga");

            // The screen shakes for a player close to the show.
            helper.assertTrue(strongestShake(sent) > 0.5f, "screen shakes: " + strongestShake(sent));

            // Sigma steps out with his shades on.
            helper.assertValueEqual(sigma.action(), 7, "Sigma steps out with his shades");
        });

        // By tick 66 the show must be over for all three.
        helper.runAfterDelay(66, () -> {
            // After the show they fight for real.
            for (CommandoSteve s : java.util.List.of(sigma, giga, hero)) {
                // Both untouchable and a successful hurt are required, so either one left over
                // fails the test.
                helper.assertFalse(s.untouchable(), "touchable again");
                // 5 damage here also lowers their health. Nothing after this depends on it.
                helper.assertTrue(s.hurt(level.damageSources().generic(), 5), "takes damage again");
            }
            cleanUp(helper, sigma, giga, hero, watcher);
            helper.succeed();
        });
    }


    // ---- Layer 3: impacts shake the close ones --------------------------

    @GameTest(template = "platform", batch = BATCH)
    public static void impactsShakeTheCamera(GameTestHelper helper) {
        // The watcher's list records the shakes from both blasts.
        java.util.List<Packet<?>> sent = new java.util.ArrayList<>();
        ServerPlayer watcher = TestPlayers.withChannels(helper, sent);
        net.minecraft.server.level.ServerLevel level = helper.getLevel();
        // Sigma is only the source entity passed to impact and detonate; he is not attacked here.
        CommandoSteve sigma = helper.spawn(CommandoBoss.COMMANDO_STEVE.get(), new BlockPos(1, 2, 1));
        sigma.skipEntrance();

        // Small explosions shake a little.
        net.minecraft.world.phys.Vec3 air = watcher.position().add(8, 12, 0);
        // The small impact is 8 blocks out and 12 up from the watcher.
        BossEffects.impact(level, sigma, air, 3.5f);
        // Read before the list is cleared, so the nuke's packets are measured on their own.
        float strike = strongestShake(sent);

        // The nuke sends the strongest.
        sent.clear();
        // The nuke goes off farther away (30 blocks) yet still has to shake harder than the near
        // impact.
        NukeStrike.detonate(level, sigma, watcher.position().add(30, 12, 0));
        float nuke = strongestShake(sent);

        // The near impact must exceed 0.15, so a missing shake (0) fails.
        helper.assertTrue(strike > 0.15f, "strike shakes: " + strike);
        // Comparing with the impact reading keeps the nuke check relative, whatever the impact's
        // exact strength.
        helper.assertTrue(nuke > strike, "the nuke shakes harder: " + nuke + " vs " + strike);

        cleanUp(helper, sigma, watcher);
        helper.succeed();
    }


    // ---- Layer 4: Sigma's moves -----------------------------------------

    @GameTest(template = "platform_wide", batch = BATCH, timeoutTicks = 120)
    public static void laserHitsWhoStaysInTheLine(GameTestHelper helper) {
        // Boss at x 3 and pig at x 17 on the same z give a straight 14-block line with nothing
        // between.
        CommandoSteve sigma = steve(helper, CommandoBoss.COMMANDO_STEVE.get(), new BlockPos(3, 2, 10));
        Pig stays = dummy(helper, new BlockPos(17, 2, 10));

        // startMove returns true when the move is accepted; 18 is the one move Sigma has in phase
        // 1, as movesUnlockPerPhase checks.
        helper.assertTrue(sigma.startMove(18, stays), "laser starts");

        // Tick 30 falls in the aiming window. By tick 48 the shot has landed.
        helper.runAfterDelay(30, () -> {
            // Nothing yet - he is aiming - and the target sees the laser.
            helper.assertFalse(hurt(stays), "no damage while aiming");
            // The beam effect must be within 4 blocks of Sigma while he aims.
            helper.assertFalse(fx(helper, sigma, BossFx.Kind.BEAM, 4).isEmpty(),
                    "laser visible while aiming");
        });

        // Tick 48 is the same point at which the dodge and wall test expects no hit.
        helper.runAfterDelay(48, () -> {
            // The message records pig health, Sigma's position, life, move and action, so a miss
            // can be traced.
            helper.assertTrue(hurt(stays), "hit after the lock: pig " + stays.getHealth() + "/" +
                            stays.getMaxHealth() + ", sigma " + sigma.position() + " alive=" + sigma.isAlive() + " move=" + sigma.currentMove()
                            + " action=" + sigma.action());
            cleanUp(helper, sigma, stays);
            helper.succeed();
        });
    }

    @GameTest(template = "platform_wide", batch = BATCH, timeoutTicks = 120)
    public static void laserCanBeDodgedAndWallsStopIt(GameTestHelper helper) {
        // Two lanes, at z 4 and z 16, each with its own Sigma and pig, run side by side in one
        // test.
        CommandoSteve sigma = steve(helper, CommandoBoss.COMMANDO_STEVE.get(), new BlockPos(3, 2, 4));
        Pig dodger = dummy(helper, new BlockPos(17, 2, 4));

        // A wall in front of the second target.
        CommandoSteve sigma2 = steve(helper, CommandoBoss.COMMANDO_STEVE.get(), new BlockPos(3, 2, 16));
        // Same 14-block distance as in the first lane; only the wall differs.
        Pig hidden = dummy(helper, new BlockPos(17, 2, 16));
        // A stone column at x=10, y 2..5, stands between sigma2 at x=3 and the pig at x=17.
        for (int y = 2; y <= 5; y++) helper.setBlock(new BlockPos(10, y, 16), net.minecraft.world.level.block.Blocks.STONE);

        // Both lasers start in the same tick, so the dodge at tick 37 and the wall are measured on
        // the same timing.
        sigma.startMove(18, dodger);
        sigma2.startMove(18, hidden);

        // Step out of the locked line before the shot.
        helper.runAfterDelay(37, () -> dodger.teleportTo(dodger.getX(), dodger.getY(), dodger.getZ() + 3));

        // Neither pig may be hurt at tick 48.
        helper.runAfterDelay(48, () -> {
            helper.assertFalse(hurt(dodger), "stepped out of the locked line");
            helper.assertFalse(hurt(hidden), "the wall stopped the shot");
            cleanUp(helper, sigma, sigma2, dodger, hidden);
            helper.succeed();
        });
    }

    /**
     * Runs in its own batch, apart from the other boss tests.
     */
    @GameTest(template = "platform_wide", batch = "boss_fight_flash", timeoutTicks = 120)
    public static void flashbangBlindsWhoLooksAndSigmaRushes(GameTestHelper helper) {
        // Sigma at x 3 and the target at x 15 start 12 blocks apart; the rush check needs that to
        // drop below 9.
        CommandoSteve sigma = steve(helper, CommandoBoss.COMMANDO_STEVE.get(), new BlockPos(3, 2, 10));
        // The pig at x 15, z 10 is where the grenade is aimed and where the two players stand
        // around.
        Pig target = dummy(helper, new BlockPos(15, 2, 10));
        // Invulnerable so the target is still there for the distance check at tick 54.
        target.setInvulnerable(true);

        // Two players: one looking right at the flash, one looking away.
        java.util.List<Packet<?>> seesIt = new java.util.ArrayList<>();
        java.util.List<Packet<?>> looksAway = new java.util.ArrayList<>();
        // Each player gets his own packet list, so flash strengths can be compared per player.
        ServerPlayer watcher = TestPlayers.withChannels(helper, seesIt);
        ServerPlayer turned = TestPlayers.withChannels(helper, looksAway);

        // One on each side of the target, both facing the same way.
        net.minecraft.world.phys.Vec3 w = helper.absoluteVec(new net.minecraft.world.phys.Vec3(15.5, 2, 13.5));
        // 3.5 blocks on the other side of the target from the watcher.
        net.minecraft.world.phys.Vec3 u = helper.absoluteVec(new net.minecraft.world.phys.Vec3(15.5, 2, 7.5));
        // Yaw 180 faces −Z. The watcher at z 13.5 looks toward the target at z 10, tilted 10°
        // down. The turned player at z 7.5 has it behind him.
        watcher.moveTo(w.x, w.y, w.z, 180, 10);
        turned.moveTo(u.x, u.y, u.z, 180, 0);

        // Taken before the move starts, as the baseline for the rush check.
        double before = sigma.distanceTo(target);
        // 19 is one of the moves Sigma gains by phase 3 in movesUnlockPerPhase, yet it is started
        // here at full health.
        helper.assertTrue(sigma.startMove(19, target), "flashbang starts");

        // A Flashbang entity must be within 20 blocks of Sigma at tick 10.
        helper.runAfterDelay(10, () -> {
            // The grenade is in the air.
            helper.assertFalse(helper.getLevel().getEntitiesOfClass(Flashbang.class,
                    sigma.getBoundingBox().inflate(20)).isEmpty(), "grenade in the air");
        });

        helper.runAfterDelay(34, () -> {
            // Strengths are the highest FlashPacket value each player received; 0 if none arrived.
            float seen = strongestFlash(seesIt);
            float away = strongestFlash(looksAway);
            // The bounds are 0.6 for the one looking and 0.3 for the one looking away. A flash
            // that ignores facing fails one of them.
            helper.assertTrue(seen > 0.6f, "the watcher is blinded: " + seen);
            helper.assertTrue(away < 0.3f, "looking away helps: " + away);
        });

        // Tick 54 leaves time after the flash at about tick 34 for Sigma to close in.
        helper.runAfterDelay(54, () -> {
            // Rushing means closing at least 3 blocks of the starting distance.
            helper.assertTrue(sigma.distanceTo(target) < before - 3,
                    "Sigma rushed in: " + before + " -> " + sigma.distanceTo(target));
            cleanUp(helper, sigma, target, watcher, turned);
            helper.succeed();
        });
    }

    /**
     * Same shape as strongestShake: 0 when no flash packet arrived, the highest strength
     * otherwise.
     */
    static float strongestFlash(java.util.List<Packet<?>> sent) {
        float max = 0;
        for (FightNet.FlashPacket f : payloads(sent, FightNet.FlashPacket.class))
            max = Math.max(max, f.strength());
        return max;
    }

    /**
     * Claymore test runs in its own batch, with a 140-tick timeout.
     */
    @GameTest(template = "platform_wide", batch = "boss_fight_claymore", timeoutTicks = 140)
    public static void claymoresGoOffWhenSomeoneCrossesTheLaser(GameTestHelper helper) {
        // Sigma at x 4 and the target at x 16 put the target 12 blocks away.
        CommandoSteve sigma = steve(helper, CommandoBoss.COMMANDO_STEVE.get(), new BlockPos(4, 2, 10));
        Pig target = dummy(helper, new BlockPos(16, 2, 10));
        // Made invulnerable so the target stays for the whole test; the hurt check is done on a
        // different pig.
        target.setInvulnerable(true);

        // 20 is the third move Sigma gains by phase 3 in movesUnlockPerPhase.
        helper.assertTrue(sigma.startMove(20, target), "claymores start");

        // One-element arrays carry values out of the lambda, since captured locals must be
        // effectively final.
        final Pig[] walker = {null};
        final Claymore[] tripped = {null};
        // By tick 46 all three mines must be placed and armed.
        helper.runAfterDelay(46, () -> {
            java.util.List<Claymore> mines = helper.getLevel().getEntitiesOfClass(Claymore.class,
                    sigma.getBoundingBox().inflate(12));
            // Exactly three mines within 12 blocks of Sigma.
            helper.assertValueEqual(mines.size(), 3, "three claymores");
            helper.assertTrue(mines.stream().allMatch(Claymore::armed), "armed");

            // Put a pig where one of them is armed and looking.
            Claymore mid = mines.stream()
                    .min(java.util.Comparator.comparingDouble(m -> Math.abs(m.getZ() - target.getZ())))
                    .orElseThrow();
            // The chosen mine is kept so the tick-54 checks can ask whether that one was removed.
            tripped[0] = mid;

            // 2 blocks along the mine's facing puts the pig on its wire.
            net.minecraft.world.phys.Vec3 onWire = mid.position().add(mid.facing().scale(2));
            // Created and added by hand because onWire is an absolute position, while helper.spawn
            // takes positions relative to the test.
            Pig p = net.minecraft.world.entity.EntityType.PIG.create(helper.getLevel());
            // Yaw and pitch 0; the pig is placed on the wire, not walked into it.
            p.moveTo(onWire.x, onWire.y, onWire.z, 0, 0);
            // Without AI the pig stays on the wire until the mine fires.
            p.setNoAi(true);
            // Only now in the level, so the mine can only trip after tick 46.
            helper.getLevel().addFreshEntity(p);
            walker[0] = p;
        });

        // Eight ticks after the pig was placed on the wire.
        helper.runAfterDelay(54, () -> {
            // The null check guards the case where the tick-46 task never set the walker.
            helper.assertTrue(walker[0] != null && hurt(walker[0]), "crossing the laser set it off");
            // The chosen mine must be gone while the other two remain.
            helper.assertTrue(tripped[0].isRemoved(), "that claymore is gone");

            // The same 12-block search as at tick 46, so the count compares like with like.
            java.util.List<Claymore> left = helper.getLevel().getEntitiesOfClass(Claymore.class,
                    sigma.getBoundingBox().inflate(12));
            // Exactly two left shows that only the tripped mine went off.
            helper.assertValueEqual(left.size(), 2, "the others are still there");

            // The floor survived - no craters.
            net.minecraft.core.BlockPos floor = net.minecraft.core.BlockPos.containing(tripped[0].position()).below();
            // A 5 by 5 patch of floor centred under the mine must hold no air.
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                helper.assertFalse(helper.getLevel().getBlockState(floor.offset(dx, 0, dz)).isAir(),
                        "floor intact");
            }

            // Leftover mines are discarded here because cleanUp only gets the listed entities.
            for (Claymore c : left) c.discard();
            // walker[0] is passed even though it may be null; cleanUp skips nulls.
            cleanUp(helper, sigma, target, walker[0]);
            helper.succeed();
        });
    }


    // ---- Layer 5: Giga's moves ------------------------------------------

    @GameTest(template = "platform_wide", batch = BATCH, timeoutTicks = 120)
    public static void quakeRingSparesWhoJumps(GameTestHelper helper) {
        // Giga sits at (10, 10); the two pigs are 6 blocks away, one east and one south.
        CommandoSteve giga = steve(helper, CommandoBoss.GIGA_STEVE.get(), new BlockPos(10, 2, 10));
        // Spawned with helper.spawn, not dummy, so this pig keeps its AI.
        Pig grounded = helper.spawn(EntityType.PIG, new BlockPos(16, 2, 10));
        Pig jumping = dummy(helper, new BlockPos(10, 2, 16));
        // No gravity and 1.5 blocks up keep this pig in the air for the whole wave.
        jumping.setNoGravity(true);
        // Teleported after gravity is turned off, so it stays 1.5 blocks up.
        jumping.teleportTo(jumping.getX(), jumping.getY() + 1.5, jumping.getZ());

        // 21 is Giga's only move in phase 1.
        helper.assertTrue(giga.startMove(21, grounded), "quake starts");

        // The ground wave must be visible by tick 16.
        helper.runAfterDelay(16, () ->
                helper.assertFalse(fx(helper, giga, BossFx.Kind.QUAKE, 4).isEmpty(), "ground wave"));

        // By tick 45 the grounded pig must be hurt and the floating one not.
        helper.runAfterDelay(45, () -> {
            helper.assertTrue(hurt(grounded), "the wave hit the pig on the ground");
            helper.assertFalse(hurt(jumping), "the pig in the air was spared");
            cleanUp(helper, giga, grounded, jumping);
            helper.succeed();
        });
    }

    @GameTest(template = "platform_wide", batch = BATCH, timeoutTicks = 140)
    public static void boulderHitsTheTargetWithoutBreakingBlocks(GameTestHelper helper) {
        // Giga at x 3 and the target at x 15 give a 12-block throw.
        CommandoSteve giga = steve(helper, CommandoBoss.GIGA_STEVE.get(), new BlockPos(3, 2, 10));
        // The target stands on the floor block recorded below.
        Pig target = dummy(helper, new BlockPos(15, 2, 10));

        // The floor block is relative, one below the target's spawn at y 2, and it is read with
        // the relative helper.getBlockState.
        net.minecraft.core.BlockPos floor = new net.minecraft.core.BlockPos(15, 1, 10);
        // Stored so the end check can require the very same block state, not just any solid block.
        net.minecraft.world.level.block.state.BlockState before = helper.getBlockState(floor);

        // 22 is one of Giga's phase-3 moves in movesUnlockPerPhase.
        helper.assertTrue(giga.startMove(22, target), "boulder starts");

        // Held over his head during the windup.
        helper.runAfterDelay(16, () -> {
            // Exactly one GigaBoulder within 6 blocks of Giga during the windup.
            java.util.List<GigaBoulder> held = helper.getLevel().getEntitiesOfClass(GigaBoulder.class,
                    giga.getBoundingBox().inflate(6));
            helper.assertValueEqual(held.size(), 1, "one boulder");
            // More than 2 blocks above Giga's feet.
            helper.assertTrue(held.get(0).getY() > giga.getY() + 2.0,
                    "held over his head: " + (held.get(0).getY() - giga.getY()));
        });

        // Tick 80 leaves time for the boulder to travel 12 blocks and land.
        helper.runAfterDelay(80, () -> {
            helper.assertTrue(hurt(target), "the boulder hit");
            // No boulder may be left within 30 blocks once it has hit.
            helper.assertTrue(helper.getLevel().getEntitiesOfClass(GigaBoulder.class,
                    giga.getBoundingBox().inflate(30)).isEmpty(), "boulder gone");

            // The floor is intact.
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                // helper.getBlockState reads relative positions, so the 5 by 5 patch is around the
                // target's spawn, not the boulder's landing spot.
                helper.assertTrue(!helper.getBlockState(floor.offset(dx, 0, dz)).isAir(),
                        "floor intact at " + dx + "," + dz);
            }
            // The centre block must equal the recorded state.
            helper.assertValueEqual(helper.getBlockState(floor), before, "same floor block");

            cleanUp(helper, giga, target);
            helper.succeed();
        });
    }

    @GameTest(template = "platform_wide", batch = BATCH, timeoutTicks = 160)
    public static void chargeHitsAndWallsStunGiga(GameTestHelper helper) {
        // The runner's lane is at z 4 with the victim 10 blocks away and no wall.
        CommandoSteve runner = steve(helper, CommandoBoss.GIGA_STEVE.get(), new BlockPos(2, 2, 4));
        Pig victim = dummy(helper, new BlockPos(12, 2, 4));

        // The crasher's lane is at z 16, with the pig 14 blocks away behind a wall.
        CommandoSteve crasher = steve(helper, CommandoBoss.GIGA_STEVE.get(), new BlockPos(2, 2, 16));
        Pig behindWall = dummy(helper, new BlockPos(16, 2, 16));
        // A wall at x=9, five blocks wide (z 14..18) and y 2..5, lies in the crasher's path to the
        // pig at x=16.
        for (int y = 2; y <= 5; y++) for (int z = 14; z <= 18; z++) {
            // Blocks set with relative positions, like the spawns.
            helper.setBlock(new net.minecraft.core.BlockPos(9, y, z), net.minecraft.world.level.block.Blocks.STONE);
        }

        // 23 is one of Giga's phase-3 moves in movesUnlockPerPhase.
        helper.assertTrue(runner.startMove(23, victim), "charge starts");
        helper.assertTrue(crasher.startMove(23, behindWall), "second charge starts");

        // Taken before any tick passes, so the check at tick 12 measures movement during the
        // pawing.
        final net.minecraft.world.phys.Vec3 start = runner.position();
        // At tick 12 Giga is still in the warning.
        helper.runAfterDelay(12, () -> {
            // Paws at the ground - stands still, no glowing lines (it is not
            // magic), and the victim has time to move.
            helper.assertTrue(runner.position().subtract(start).horizontalDistance() < 0.5,
                    "he paws in place before he runs");
            // Any BossFx of any kind within 3 blocks fails this, not just one kind.
            helper.assertTrue(helper.getLevel().getEntitiesOfClass(BossFx.class,
                    runner.getBoundingBox().inflate(3)).isEmpty(), "no glowing line (no magic)");
            // The victim must be unhurt while the runner paws.
            helper.assertFalse(hurt(victim), "no hit during the warning");
        });

        // By tick 32 the runner has reached the victim and the crasher has hit the wall.
        helper.runAfterDelay(32, () -> {
            helper.assertTrue(hurt(victim), "the charge hit");
            // stunned() must report true for the one that hit the wall.
            helper.assertTrue(crasher.stunned(), "ran into the wall and is stunned");

            // A stunned Giga is hurt harder.
            net.minecraft.server.level.ServerLevel level = helper.getLevel();
            // Health is read just before each hit so the loss is measured on its own.
            float a0 = runner.getHealth();
            float b0 = crasher.getHealth();
            runner.hurt(level.damageSources().generic(), 20);
            crasher.hurt(level.damageSources().generic(), 20);
            float lossRunner = a0 - runner.getHealth();
            // For example, if the runner loses 10, the crasher must lose more than 13.
            float lossCrasher = b0 - crasher.getHealth();
            // Taking the same 20 damage, the stunned one must lose over 1.3 times what the running
            // one loses.
            helper.assertTrue(lossCrasher > lossRunner * 1.3f,
                    "stunned takes more damage: " + lossCrasher + " vs " + lossRunner);

            cleanUp(helper, runner, crasher, victim, behindWall);
            helper.succeed();
        });
    }


    // ---- Layer 6: Herobrine's moves -------------------------------------

    @GameTest(template = "platform_wide", batch = BATCH, timeoutTicks = 120)
    public static void judgmentStrikesWhoStaysAndSparesWhoRuns(GameTestHelper helper) {
        // Lane A at z 4 keeps its pig in place; lane B at z 16 moves its pig.
        CommandoSteve heroA = steve(helper, CommandoBoss.HEROBRINE_STEVE.get(), new BlockPos(2, 2, 4));
        Pig stays = dummy(helper, new BlockPos(10, 2, 4));
        CommandoSteve heroB = steve(helper, CommandoBoss.HEROBRINE_STEVE.get(), new BlockPos(2, 2, 16));
        Pig runs = dummy(helper, new BlockPos(10, 2, 16));

        // 24 is Herobrine's only move in phase 1.
        helper.assertTrue(heroA.startMove(24, stays), "judgment starts");
        helper.assertTrue(heroB.startMove(24, runs), "second judgment starts");

        // The circle is on the floor from the first few ticks.
        helper.runAfterDelay(6, () -> {
            // At least one marker within 3 blocks of the target itself.
            helper.assertTrue(fx(helper, stays, BossFx.Kind.MARKER, 3).size() >= 1, "a warning circle under the target");
            // Index 0 of JUDGMENT_MARKS is the count for phase 1.
            helper.assertTrue(fx(helper, heroA, BossFx.Kind.MARKER, 20).size() >=
                    HerobrineMoves.JUDGMENT_MARKS[0], "three circles in phase 1");
        });

        // Tick 20 lies inside the warning: no damage yet, and time for the second pig to leave.
        helper.runAfterDelay(20, () -> {
            helper.assertFalse(hurt(stays), "no damage during the warning");
            // The second target steps out of the circle during it.
            runs.teleportTo(runs.getX() + 10, runs.getY(), runs.getZ() + 4);
        });

        // By tick 36 the strike has landed on whoever stayed in a circle.
        helper.runAfterDelay(36, () -> {
            helper.assertTrue(hurt(stays), "struck");
            helper.assertFalse(hurt(runs), "ran out of the circles");
            cleanUp(helper, heroA, heroB, stays, runs);
            helper.succeed();
        });
    }

    @GameTest(template = "platform_wide", batch = BATCH, timeoutTicks = 100)
    public static void blinkLandsBehindTheTarget(GameTestHelper helper) {
        // Herobrine at x 3 and the target at x 12 start 9 blocks apart.
        CommandoSteve hero = steve(helper, CommandoBoss.HEROBRINE_STEVE.get(), new BlockPos(3, 2, 10));
        Pig target = dummy(helper, new BlockPos(12, 2, 10));
        // Yaw 90 faces −X, toward the hero at x=3, so "behind" is the +X side checked below.
        target.setYRot(90); // facing -X
        // Head and body yaw are set too, so every yaw the entity holds faces -X.
        target.setYHeadRot(90);
        target.yBodyRot = 90;

        // 25 is one of Herobrine's phase-3 moves in movesUnlockPerPhase.
        helper.assertTrue(hero.startMove(25, target), "blink starts");

        // Tick 12 is when he must already have landed.
        helper.runAfterDelay(12, () -> {
            // Vector from the target to Herobrine; a positive x is the +X side, behind the target.
            net.minecraft.world.phys.Vec3 toHero = hero.position().subtract(target.position());
            helper.assertTrue(toHero.x > 0, "behind the target: " + toHero);
            // Horizontal distance only, so standing a little higher does not count against the 4.5
            // limit.
            helper.assertTrue(toHero.horizontalDistance() <= 4.5, "close: " + toHero.horizontalDistance());
            // Passes if he is on the ground or less than 1.5 blocks above the target's feet.
            helper.assertTrue(hero.onGround() || hero.getY() - target.getY() < 1.5, "standing, not inside a block");

            cleanUp(helper, hero, target);
            helper.succeed();
        });
    }

    @GameTest(template = "platform_wide", batch = BATCH, timeoutTicks = 160)
    public static void holyBeamSweepsThroughTheTarget(GameTestHelper helper) {
        // Herobrine at z 4 and the target at z 14 give a 10-block line along z.
        CommandoSteve hero = steve(helper, CommandoBoss.HEROBRINE_STEVE.get(), new BlockPos(10, 2, 4));
        Pig target = dummy(helper, new BlockPos(10, 2, 14));

        // Ground height is taken before the move so both the rise and the landing are measured
        // from it.
        double ground = hero.getY();
        // 26 is one of Herobrine's phase-3 moves in movesUnlockPerPhase.
        helper.assertTrue(hero.startMove(26, target), "beam starts");

        helper.runAfterDelay(18, () -> {
            // By tick 18 he must be at least 3 blocks up. By tick 92 he must be back within 0.6
            // with gravity restored.
            helper.assertTrue(hero.getY() - ground >= 3.0, "rose up: " + (hero.getY() - ground));
            helper.assertFalse(hurt(target), "not yet");
        });

        // The beam must be within 4 blocks of Herobrine by tick 43.
        helper.runAfterDelay(43, () -> {
            helper.assertFalse(fx(helper, hero, BossFx.Kind.BEAM, 4).isEmpty(), "the beam is there");
        });

        // At tick 92 the move must be over: target hit, Herobrine down, gravity on.
        helper.runAfterDelay(92, () -> {
            helper.assertTrue(hurt(target), "the beam swept through the target");
            helper.assertTrue(hero.getY() - ground < 0.6, "landed again: " + (hero.getY() - ground));
            helper.assertFalse(hero.isNoGravity(), "gravity back");
            cleanUp(helper, hero, target);
            helper.succeed();
        });
    }


    // ---- Layer 7: moves per phase and picking them in a fight -----------

    static java.util.List<Integer> actions(java.util.List<SignatureMove> moves) {
        // The lists compare in order, so unlockedMoves must list earlier phases' moves first.
        return moves.stream().map(SignatureMove::action).toList();
    }

    /**
     * Checks the move lists at full health, then after dropping to 29%, in the same tick.
     */
    @GameTest(template = "platform_wide", batch = BATCH)
    public static void movesUnlockPerPhase(GameTestHelper helper) {
        CommandoSteve sigma = steve(helper, CommandoBoss.COMMANDO_STEVE.get(), new BlockPos(2, 2, 2));
        CommandoSteve giga = steve(helper, CommandoBoss.GIGA_STEVE.get(), new BlockPos(10, 2, 2));
        CommandoSteve hero = steve(helper, CommandoBoss.HEROBRINE_STEVE.get(), new BlockPos(18, 2, 2));
        Pig pig = dummy(helper, new BlockPos(10, 2, 12));

        // At full health each boss has a single move.
        helper.assertValueEqual(actions(sigma.unlockedMoves()),
                java.util.List.of(18), "sigma phase 1");
        helper.assertValueEqual(actions(giga.unlockedMoves()),
                java.util.List.of(21), "giga phase 1");
        helper.assertValueEqual(actions(hero.unlockedMoves()),
                java.util.List.of(24), "herobrine phase 1");

        // Health is set from each boss's own maximum, so the bosses can differ in health and all
        // still land in phase 3.
        for (CommandoSteve s : java.util.List.of(sigma, giga, hero)) {
            // 29% is phase 3. updatePhase is called directly because the checks below run in the
            // same tick.
            s.setHealth(s.getMaxHealth() * 0.29f);
            // Without this call the lists below would still read as phase 1 in this tick.
            s.updatePhase();
        }

        // Everything from earlier phases stays, plus the new moves.
        helper.assertValueEqual(actions(sigma.unlockedMoves()),
                java.util.List.of(18, 19,
                        20), "sigma phase 3");
        helper.assertValueEqual(actions(giga.unlockedMoves()),
                java.util.List.of(21, 22,
                        23), "giga phase 3");
        helper.assertValueEqual(actions(hero.unlockedMoves()),
                java.util.List.of(24, 25,
                        26), "herobrine phase 3");

        // Each only throws his own moves.
        helper.assertFalse(sigma.startMove(21, pig), "Sigma has no quake");
        helper.assertFalse(giga.startMove(24, pig), "Giga has no judgment");

        cleanUp(helper, sigma, giga, hero, pig);
        helper.succeed();
    }

    /**
     * The long 900-tick timeout leaves Giga time to pick moves on his own until the quake comes
     * up.
     */
    @GameTest(template = "platform_wide", batch = BATCH, timeoutTicks = 900)
    public static void stevesPickTheirOwnMovesInAFight(GameTestHelper helper) {
        // Giga at x 4 and the zombie at x 14 start 10 blocks apart.
        CommandoSteve giga = steve(helper, CommandoBoss.GIGA_STEVE.get(), new BlockPos(4, 2, 10));
        Zombie zombie = helper.spawn(EntityType.ZOMBIE, new BlockPos(14, 2, 10));
        // Without AI the zombie neither moves nor fights back.
        zombie.setNoAi(true);
        // An invulnerable zombie without AI keeps the fight going until Giga picks a quake.
        zombie.setInvulnerable(true);

        // The target is set directly; no startMove is called in this test.
        giga.setTarget(zombie);

        // A quake is thrown on its own during the fight - nobody started it.
        helper.succeedWhen(() -> {
            // currentMove may be null between moves, which the check below treats as not yet.
            SignatureMove m = giga.currentMove();
            // Only action 21 passes; any other move keeps the test waiting.
            helper.assertTrue(m != null && m.action() == 21, "waiting for the quake");
            // Reached only on the tick when Giga is throwing the quake.
            cleanUp(helper, giga, zombie);
        });
    }
}
