/*
 * Game tests for the rift sites WorldRiftPiece builds, the boss entrances out of a rift, the
 * collapse after the boss dies, the groundzero command and Herobrine's holy entrance. Each site
 * test builds its site far from the test area at its own offset, forces the nearby chunks and
 * places an invulnerable visitor. It then records what the Steve does from onEachTick into
 * one-element arrays and checks them in succeedWhen or a delayed callback. That same callback
 * discards the entities, removes the player and releases the chunks. holyAuraFarm is the shared
 * check for both Herobrine entrances.
 */
package com.selrino.gametest;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.selrino.SelriNo;
import com.selrino.boss.CommandoSteve;
import com.selrino.boss.GroundZeroTrigger;
import com.selrino.boss.HerobrineSteve;
import com.selrino.boss.HerobrineTrigger;
import com.selrino.boss.WorldRift;
import com.selrino.boss.WorldRiftPiece;
import com.selrino.registry.CommandoBoss;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The rift sites, the entrances of the Steves out of them, and what
 * the rift leaves behind once one dies.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class RiftGameTests {
    /**
     * Batch name shared by every test here, so they run together and must use separate far-off
     * sites.
     */
    static final String BATCH = "rift";

    /**
     * Forces the 5x5 chunk square around the block, two chunks each way; `>> 4` turns block
     * coordinates into chunk coordinates. The list is returned so release() can unforce exactly
     * these chunks.
     */
    static List<ChunkPos> force(ServerLevel level, BlockPos center) {
        // 5 x 5 = 25 chunks; for example block X 100 is chunk 6 (100 >> 4), so chunks 4 to 8 along
        // X are forced.
        List<ChunkPos> forced = new ArrayList<>();
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                forced.add(new ChunkPos((center.getX() >> 4) + dx, (center.getZ() >> 4) + dz));
        // Chunks are forced only once the list is complete, and the same list is returned for
        // release.
        forced.forEach(c -> level.setChunkForced(c.x, c.z, true));
        return forced;
    }

    /**
     * Must run at the end of every test that called force(), or the chunks stay loaded.
     */
    static void release(ServerLevel level, List<ChunkPos> forced) {
        forced.forEach(c -> level.setChunkForced(c.x, c.z, false));
    }

    /**
     * The box reaches 40 blocks along each axis, so a corner can be farther than 40 in a straight
     * line. The nearest rift is ranked by squared distance from the block's bottom centre. Null if
     * no rift is in the box.
     */
    static WorldRift riftNear(ServerLevel level, BlockPos pos) {
        // The nearest rift within 40 blocks of the asked position.
        return level.getEntitiesOfClass(WorldRift.class, new AABB(pos).inflate(40)).stream()
                .min(Comparator.comparingDouble(r -> r.distanceToSqr(Vec3.atBottomCenterOf(pos))))
                .orElse(null);
    }

    /**
     * Distance in X and Z only, from the centre of the base block. A Steve at base+(3.5, _, 4.5)
     * gives dx 3, dz 4, so 5.
     */
    static double horizontal(CommandoSteve s, BlockPos base) {
        double dx = s.getX() - base.getX() - 0.5, dz = s.getZ() - base.getZ() - 0.5;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * An invulnerable survival player 12 blocks south of the rift, facing it with yaw 180. The
     * rift stays dormant until someone comes, so the tests that need an entrance place one.
     */
    static ServerPlayer visitor(GameTestHelper helper, ServerLevel level, BlockPos base) {
        ServerPlayer p = TestPlayers.survival(helper);
        // The flag is set on the abilities object, and onUpdateAbilities follows so the change is
        // applied to the player.
        p.getAbilities().invulnerable = true;
        p.onUpdateAbilities();
        // teleportTo takes x, y, z, yaw, pitch; z + 12.5 puts the visitor 12 blocks south of the
        // base block's centre, and yaw 180 faces north, back toward the rift.
        p.teleportTo(level, base.getX() + 0.5, base.getY(), base.getZ() + 12.5, 180, 0);
        return p;
    }

    /**
     * Scans a cube 2r+1 wide, from 3 below to 6 above the base. For r = 12 that is 25 x 25 x 10 =
     * 6250 blocks.
     */
    static int chests(ServerLevel level, BlockPos base, int r) {
        int n = 0;
        // betweenClosed includes both corners, which is why each side is 2r+1 blocks and the
        // height is 10.
        for (BlockPos p : BlockPos.betweenClosed(base.offset(-r, -3, -r), base.offset(r, 6, r)))
            if (level.getBlockEntity(p) instanceof ChestBlockEntity) n++;
        return n;
    }

    /** The rift site replaces the bunker, and its rift does nothing until someone comes. */
    @GameTest(template = "platform", batch = BATCH)
    public static void riftSiteHasADormantRift(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Sites are built 3000 blocks from the test, each test at its own Z 400 blocks apart, so
        // no riftNear() or force() box overlaps another test's site.
        BlockPos far = helper.absolutePos(BlockPos.ZERO).offset(3000, 0, 1000);
        // RANDOM leaves the boss to the site; this test checks only the dormant rift and the site
        // around it, not which boss it names.
        WorldRiftPiece site = WorldRiftPiece.buildAt(level, far.getX(), far.getZ(), GroundZeroTrigger.Boss.RANDOM);
        BlockPos base = site.riftBase();

        WorldRift rift = riftNear(level, base);
        // A failing assertTrue throws, so the next line never sees a null rift. Under 4 squared
        // means within 2 blocks.
        helper.assertTrue(rift != null && rift.distanceToSqr(Vec3.atBottomCenterOf(base)) < 4, "a rift stands at the site");
        helper.assertValueEqual(rift.state(), WorldRift.State.DORMANT, "dormant until someone comes");

        // The dais, and the light around the rift.
        BlockState below = level.getBlockState(base.below());
        // Only the block directly under the rift base is checked for the dais.
        helper.assertTrue(below.is(Blocks.OBSIDIAN) || below.is(Blocks.CRYING_OBSIDIAN),
                "the rift stands on an obsidian dais (" + below + ")");
        boolean light = false;
        int crying = 0;
        // A 25 x 17 x 25 box: 12 blocks each way sideways, from 6 below to 10 above the base.
        for (BlockPos p : BlockPos.betweenClosed(base.offset(-12, -6, -12), base.offset(12, 10, 12))) {
            BlockState s = level.getBlockState(p);
            if (s.is(Blocks.LIGHT)) light = true;
            if (s.is(Blocks.CRYING_OBSIDIAN)) crying++;
        }
        helper.assertTrue(light, "the rift lights the night");
        // Five or more crying obsidian blocks anywhere in that box count as the cracks.
        helper.assertTrue(crying >= 5, "glowing cracks around the rift (" + crying + " crying obsidian)");
        // The bunker's chests are gone.
        helper.assertValueEqual(chests(level, base, 12), 0, "no bunker chests – the rift gives the loot");
        // The site is far from the test area, so the test removes its own rift.
        rift.discard();
        helper.succeed();
    }

    /** Sigma steps out of the rift, lighting his cigar. */
    @GameTest(template = "platform", timeoutTicks = 420, batch = BATCH)
    public static void sigmaStepsOutOfTheRift(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Z 1400 is this test's own slot, 400 blocks after the first test's 1000.
        BlockPos far = helper.absolutePos(BlockPos.ZERO).offset(3000, 0, 1400);
        BlockPos base = WorldRiftPiece.buildAt(level, far.getX(), far.getZ(), GroundZeroTrigger.Boss.SIGMA).riftBase();
        // The chunks are forced before the rift is looked up and the visitor arrives, so the site
        // stays loaded for the whole test.
        List<ChunkPos> forced = force(level, base);
        WorldRift rift = riftNear(level, base);
        ServerPlayer p = visitor(helper, level, base);

        // One-element arrays let the tick lambdas keep state between ticks; captured locals must
        // be effectively final.
        CommandoSteve[] steve = {null};
        double[] farthest = {0};
        boolean[] puff = {false}, shades = {false};
        boolean[] hurt = {false};
        helper.onEachTick(() -> {
            // The visitor is advanced by hand with doTick on every game tick.
            p.doTick();
            if (steve[0] == null) {
                // The first CommandoSteve within 16 blocks of the base is taken; once set it is
                // never replaced, so all later ticks follow the same entity.
                steve[0] = level.getEntitiesOfClass(CommandoSteve.class, new AABB(base).inflate(16))
                        .stream().findFirst().orElse(null);
                // The hit lands on the first tick he is found, while his entrance is surely still
                // running.
                if (steve[0] != null) {
                    // Hit him the moment he appears: the entrance must shield him.
                    float before = steve[0].getHealth();
                    steve[0].hurt(level.damageSources().generic(), 20f);
                    // hurt is true only if health dropped below the value read just before the
                    // 20-point hit.
                    hurt[0] = steve[0].getHealth() < before;
                }
            } else {
                CommandoSteve s = steve[0];
                // Only ticks inside the entrance count toward the distance and the two actions.
                if (s.entranceTicks() > 0) {
                    farthest[0] = Math.max(farthest[0], horizontal(s, base));
                    // With |=, a single entrance tick showing action 12 or action 7 sets that flag
                    // for the rest of the test.
                    puff[0] |= s.action() == 12;
                    shades[0] |= s.action() == 7;
                }
            }
        });

        // Retried every tick until no assertion fails or the 420-tick timeout ends. The
        // entranceTicks check holds back the rest until the entrance is over. The cleanup below
        // runs only on the pass that succeeds.
        helper.succeedWhen(() -> {
            // The assertions run in order, so a missing Steve fails here before getType is called
            // on it.
            helper.assertTrue(steve[0] != null, "a Steve came out of the rift");
            helper.assertValueEqual(steve[0].getType(), CommandoBoss.COMMANDO_STEVE.get(), "Sigma-Steve");
            helper.assertValueEqual(steve[0].entrance(), CommandoSteve.Entrance.RIFT, "he comes out of the rift");
            helper.assertValueEqual(steve[0].entranceTicks(), 0, "entrance over");
            SelriNo.LOGGER.info("sigma rift: stepped {} blocks out, puff {}, shades {}",
                    farthest[0], puff[0], shades[0]);
            helper.assertFalse(hurt[0], "untouchable while he steps out");
            // farthest is the largest horizontal distance from the base centre seen during the
            // entrance; 2.5 passes and 1.9 fails.
            helper.assertTrue(farthest[0] >= 2,
                    "steps out of the light (" + farthest[0] + " blocks)");
            helper.assertTrue(puff[0] && shades[0], "lights his cigar and fixes his shades");
            // The rift only disappears once he does.
            helper.assertValueEqual(rift.state(), WorldRift.State.OPEN, "the rift stays open while he lives");
            // The cleanup discards the Steve and the rift, removes the visitor and unforces the
            // chunks, and runs only once every check above has passed.
            steve[0].discard();
            rift.discard();
            TestPlayers.remove(helper, p);
            release(level, forced);
        });
    }

    /** Giga-Steve leaps: high into the air and a spin on the way down. */
    @GameTest(template = "platform", timeoutTicks = 420, batch = BATCH)
    public static void gigaLeapsOutOfTheRift(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Z 1800 is this test's own slot.
        BlockPos far = helper.absolutePos(BlockPos.ZERO).offset(3000, 0, 1800);
        BlockPos base = WorldRiftPiece.buildAt(level, far.getX(), far.getZ(), GroundZeroTrigger.Boss.GIGA).riftBase();
        List<ChunkPos> forced = force(level, base);
        ServerPlayer p = visitor(helper, level, base);

        CommandoSteve[] steve = {null};
        // Starts at minus infinity so the first sampled height always wins.
        double[] highest = {Double.NEGATIVE_INFINITY};
        boolean[] flex = {false};
        float[] turned = {0};
        // NaN means no earlier yaw yet, so the first sample adds no turn.
        float[] lastYaw = {Float.NaN};
        helper.onEachTick(() -> {
            p.doTick();
            if (steve[0] == null) {
                steve[0] = level.getEntitiesOfClass(CommandoSteve.class,
                        new AABB(base).inflate(16)).stream().findFirst().orElse(null);
            } else {
                CommandoSteve s = steve[0];
                if (s.entranceTicks() > 0) {
                    highest[0] = Math.max(highest[0], s.getY());
                    flex[0] |= s.action() == 4;
                    // A spin is the yaw turning while the feet leave the ground.
                    if (!Float.isNaN(lastYaw[0]) && !s.onGround()) {
                        // wrapDegrees keeps each step within ±180, so a turn from 359 to 1 counts
                        // as 2 degrees, not 358.
                        turned[0] += Math.abs(Mth.wrapDegrees(s.getYRot() - lastYaw[0]));
                    }
                    // lastYaw is also updated on ground ticks, so the first tick in the air
                    // measures its turn from the last yaw on the ground.
                    lastYaw[0] = s.getYRot();
                }
            }
        });

        helper.succeedWhen(() -> {
            helper.assertTrue(steve[0] != null, "a Steve came out of the rift");
            helper.assertValueEqual(steve[0].getType(), CommandoBoss.GIGA_STEVE.get(), "Giga-Steve");
            helper.assertValueEqual(steve[0].entranceTicks(), 0, "entrance over");
            SelriNo.LOGGER.info("giga rift: {} blocks high, landed {} blocks out, turned {} degrees, flex {}",
                    highest[0] - base.getY(), horizontal(steve[0], base), turned[0], flex[0]);
            // highest is an absolute Y, so the base height is subtracted; base Y 64 and a peak of
            // 66.7 give 2.7, which passes.
            helper.assertTrue(highest[0] - base.getY() >= 2.5,
                    "leaps out of the rift (" + (highest[0] - base.getY()) + " blocks high)");
            // He has to land clear of the rift, not drop back into it.
            helper.assertTrue(horizontal(steve[0], base) >= 3,
                    "lands well in front of the rift (" + horizontal(steve[0], base) + ")");
            // 300 degrees is most of a full turn, summed only over ticks in the air.
            helper.assertTrue(turned[0] >= 300, "spins in the air (" + turned[0] + " degrees)");
            helper.assertTrue(steve[0].onGround(), "stands on the ground");
            helper.assertTrue(flex[0], "flexes after the landing");
            steve[0].discard();
            // This test keeps no rift reference, so it looks the rift up again. It may already be
            // gone.
            WorldRift rift = riftNear(level, base);
            if (rift != null) rift.discard();
            TestPlayers.remove(helper, p);
            release(level, forced);
        });
    }

    /** Kill the Steve: the rift collapses and leaves its loot. */
    @GameTest(template = "platform", timeoutTicks = 500, batch = BATCH)
    public static void riftClosesAndLeavesTheLoot(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Z 2200 is this test's own slot, the last of the four used by the site tests.
        BlockPos far = helper.absolutePos(BlockPos.ZERO).offset(3000, 0, 2200);
        BlockPos base = WorldRiftPiece.buildAt(level, far.getX(), far.getZ(), GroundZeroTrigger.Boss.SIGMA).riftBase();
        List<ChunkPos> forced = force(level, base);
        WorldRift rift = riftNear(level, base);
        ServerPlayer p = visitor(helper, level, base);

        boolean[] killed = {false};
        boolean[] closing = {false};
        helper.onEachTick(() -> {
            p.doTick();
            // He is killed on the first tick he is found, and only once.
            if (!killed[0]) {
                level.getEntitiesOfClass(CommandoSteve.class, new AABB(base).inflate(16)).stream()
                        .findFirst().ifPresent(s -> {
                            s.kill();
                            killed[0] = true;
                        });
            }
            // CLOSING is short-lived and the rift is removed after it, so any tick in that state
            // is remembered.
            if (rift.state() == WorldRift.State.CLOSING) closing[0] = true;
        });

        helper.succeedWhen(() -> {
            helper.assertTrue(killed[0], "the Steve came and died");
            helper.assertTrue(closing[0], "the rift collapsed");
            // isRemoved on the reference kept from the start shows that the rift entity has left
            // the level.
            helper.assertTrue(rift.isRemoved(), "the rift is gone");
            // The reward is waiting where it stood.
            BlockPos chest = null;
            // Takes the last chest with a loot table in a 7x7x7 box. immutable() because
            // betweenClosed reuses one mutable position.
            for (BlockPos q : BlockPos.betweenClosed(base.offset(-3, -2, -3), base.offset(3, 4, 3))) {
                // With several loot chests, the one betweenClosed visits last wins; any one of
                // them passes the check.
                if (level.getBlockEntity(q) instanceof ChestBlockEntity c && c.getLootTable() != null) chest = q.immutable();
            }
            helper.assertTrue(chest != null, "a loot chest where the rift was");
            // The chest found is turned to air, so it is not left in the world after the test.
            level.setBlockAndUpdate(chest, Blocks.AIR.defaultBlockState());
            TestPlayers.remove(helper, p);
            release(level, forced);
        });
    }

    /**
     * Turns a syntax error into an unchecked failure that names the command, since the tick
     * lambdas cannot throw checked exceptions. The command's result value is ignored.
     */
    static void run(CommandSourceStack source, String command) {
        try {
            // execute parses and runs the command against the given source; a parse failure is
            // rethrown below with the command text.
            source.getServer().getCommands().getDispatcher().execute(command, source);
        } catch (CommandSyntaxException e) {
            throw new IllegalStateException("/" + command + ": " + e.getMessage(), e);
        }
    }

    static CommandSourceStack source(ServerLevel level) {
        // Level 4 is the highest operator level, so a permission check does not reject the
        // command. Suppressed output keeps command feedback out of chat.
        return level.getServer().createCommandSourceStack().withLevel(level).withPermission(4).withSuppressedOutput();
    }

    /** The command venue spawns the rift site and never the bunker, and names the Steve in it. */
    @GameTest(template = "platform", batch = BATCH)
    public static void commandBuildsARift(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // These sites sit at X -3000, on the opposite side from the other tests' +3000, and reuse
        // their Z slots of 1000, 1400 and 1800.
        BlockPos a = helper.absolutePos(BlockPos.ZERO).offset(-3000, 0, 1000);
        BlockPos b = helper.absolutePos(BlockPos.ZERO).offset(-3000, 0, 1400);
        BlockPos c = helper.absolutePos(BlockPos.ZERO).offset(-3000, 0, 1800);
        // The three forms: explicit coordinates and a boss, a source position and a boss, a source
        // position alone, which should give RANDOM.
        run(source(level), "groundzero " + a.getX() + " " + a.getY() + " " + a.getZ() + " giga");
        // Without coordinates the command builds at the source's position, which is why b and c
        // are given through withPosition.
        run(source(level).withPosition(Vec3.atBottomCenterOf(b)), "groundzero herobrine");
        run(source(level).withPosition(Vec3.atBottomCenterOf(c)), "groundzero");
        Map<BlockPos, GroundZeroTrigger.Boss> expected = Map.of(
                a, GroundZeroTrigger.Boss.GIGA,
                b, GroundZeroTrigger.Boss.HEROBRINE,
                c, GroundZeroTrigger.Boss.RANDOM);
        // Map.of has no fixed order. Each entry is checked on its own.
        expected.forEach((pos, boss) -> {
            WorldRift rift = riftNear(level, pos);
            helper.assertTrue(rift != null, "a rift near " + pos);
            helper.assertValueEqual(rift.boss(), boss, "the chosen Steve");
            helper.assertValueEqual(rift.state(), WorldRift.State.DORMANT, "dormant");
            // This scan is centred on the rift entity's own block position rather than on a site
            // base.
            helper.assertValueEqual(chests(level, rift.blockPosition(), 12), 0, "no bunker");
            rift.discard();
        });
        helper.succeed();
    }

    /** Every Steve the rift can name is a spawnable type: all of them come out. */
    @GameTest(template = "platform", batch = BATCH)
    public static void everySteveCanBeChosen(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // All three bosses spawn at the same spot, and each one is discarded before the next
        // spawns.
        BlockPos at = helper.absolutePos(new BlockPos(4, 2, 4));
        // RANDOM is absent: it names no single type.
        Map<GroundZeroTrigger.Boss, EntityType<? extends CommandoSteve>> expected = Map.of(
                GroundZeroTrigger.Boss.SIGMA, CommandoBoss.COMMANDO_STEVE.get(),
                GroundZeroTrigger.Boss.GIGA, CommandoBoss.GIGA_STEVE.get(),
                GroundZeroTrigger.Boss.HEROBRINE, CommandoBoss.HEROBRINE_STEVE.get());
        expected.forEach((boss, type) -> {
            CommandoSteve steve = GroundZeroTrigger.spawnBoss(level, at, boss);
            // A null from spawnBoss fails this assertion, which throws before discard could be
            // called on it.
            helper.assertTrue(steve != null && steve.getType() == type, boss + " spawns " + type);
            steve.discard();
        });
        helper.succeed();
    }

    /** The holy entrance: Herobrine spawned like any mob rises in the light. */
    @GameTest(template = "platform_wide", timeoutTicks = 260, batch = BATCH)
    public static void herobrineRisesInHolyLight(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Clears players named "tm-test" left by earlier tests, since the end of holyAuraFarm
        // removes such players and the light show is watched by nearby players.
        SteveAiGameTests.removeStrayTestPlayers(helper);
        HerobrineSteve hero = helper.spawn(CommandoBoss.HEROBRINE_STEVE.get(), new BlockPos(10, 2, 10));
        // Spawned vanilla-style: the spawn method arms the entrance by itself.
        hero.finalizeSpawn(level, level.getCurrentDifficultyAt(hero.blockPosition()),
                MobSpawnType.SPAWN_EGG, null);
        // No packets are recorded here, so the title check passes by default.
        holyAuraFarm(helper, level, hero, CommandoSteve.Entrance.HOLY, List.of());
    }

    /** The nuke turns Sigma into Herobrine, and no title text is sent. */
    @GameTest(template = "platform_wide", timeoutTicks = 300, batch = BATCH)
    public static void nukeTurnsSigmaIntoHerobrineWithoutTitles(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        java.util.List<Packet<?>> sent = new java.util.ArrayList<>();
        // The same sent list is later passed to holyAuraFarm, which scans it for title packets;
        // the holy-light test passes an empty list instead.
        ServerPlayer watcher = TestPlayers.recording(helper, sent);
        watcher.getAbilities().invulnerable = true;
        watcher.onUpdateAbilities();
        CommandoSteve sigma = TacticalMobGameTests.spawn(helper, CommandoBoss.COMMANDO_STEVE.get(), new BlockPos(10, 2, 10));
        HerobrineSteve hero = HerobrineTrigger.transform(sigma);
        helper.assertTrue(hero != null, "Sigma turned into Herobrine");
        holyAuraFarm(helper, level, hero, CommandoSteve.Entrance.NUKE, sent);
    }

    /** The shared tail of both holy entrances: the light show of the fight. */
    static void holyAuraFarm(GameTestHelper helper, ServerLevel level, HerobrineSteve hero,
                             CommandoSteve.Entrance kind, java.util.List<Packet<?>> sent) {
        // The hit is tried before any tick runs, at the very start of the entrance.
        helper.assertValueEqual(hero.entrance(), kind, "Herobrine's entrance");
        // startY is read before any tick, so the rise is measured from where the entrance begins.
        double startY = hero.getY();
        double[] highest = {startY};
        boolean[] bolt = {false}, vanilla = {false};
        boolean[] ascend = {false}, cross = {false};
        boolean[] hurt = {false};

        // Nothing may touch him while he rises.
        float health = hero.getHealth();
        hero.hurt(level.damageSources().generic(), 20f);
        hurt[0] = hero.getHealth() < health;

        // entranceLength is read once here, and it fixes when the final check runs.
        int length = hero.entranceLength();
        // Counts a lightning impact sound within 10 blocks of him as his own bolt. Real bolt
        // entities are tracked apart in `vanilla`.
        java.util.function.Consumer<net.neoforged.neoforge.event.PlayLevelSoundEvent.AtPosition> impact = e -> {
            if (e.getLevel() == level && e.getSound() != null
                    && e.getSound().value() == net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_IMPACT
                    && e.getPosition().distanceToSqr(hero.position()) < 100) {
                bolt[0] = true;
            }
        };
        // Registered on the global bus. It stays there until the delayed check below unregisters
        // it.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(impact);

        helper.onEachTick(() -> {
            // highest starts at startY, so the measured rise is never negative.
            highest[0] = Math.max(highest[0], hero.getY());
            // Any lightning bolt entity within 6 blocks sideways or 12 up or down of him fails the
            // test.
            if (!level.getEntitiesOfClass(LightningBolt.class, hero.getBoundingBox().inflate(6, 12, 6)).isEmpty()) {
                vanilla[0] = true;
            }
            // Actions 16 and 13 each need to appear on only one tick, at any point before the
            // final check.
            ascend[0] |= hero.action() == 16;
            cross[0] |= hero.action() == 13;
        });

        // Checked once, 30 ticks after the entrance length, with no retry. length + 30 must stay
        // below each caller's timeout, or the test times out first and the listener is never
        // removed.
        helper.runAfterDelay(length + 30, () -> {
            // The listener is removed before any assertion can throw, so a failed check still
            // takes it off the bus.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.unregister(impact);
            SelriNo.LOGGER.info(
                    "herobrine {}: rose {} blocks, lightning {}, ascend {}, cross {}, packets {}",
                    kind, highest[0] - startY, bolt[0], ascend[0], cross[0],
                    sent.stream().map(x -> x.getClass().getSimpleName()).distinct().toList());
            helper.assertFalse(hurt[0], "untouchable during the aura farm");
            helper.assertValueEqual(hero.entranceTicks(), 0, "entrance over");
            helper.assertTrue(highest[0] - startY >= 2.5,
                    "rises in the light (" + (highest[0] - startY) + " blocks)");
            helper.assertTrue(hero.onGround(), "back on the ground");
            helper.assertTrue(bolt[0], "lightning around him (own sky bolts)");
            helper.assertFalse(vanilla[0], "no Minecraft lightning: it lights up the whole world");
            helper.assertTrue(ascend[0] && cross[0], "arms spread while rising, crossed when he lands");
            // Only these three title packet types count; any other packet in sent is allowed.
            helper.assertTrue(sent.stream().noneMatch(x ->
                            x instanceof net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket
                                    || x instanceof net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket
                                    || x instanceof net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket),
                    "no text on top of the screen");
            // discardSteves clears the bosses before the test players are removed and the test
            // succeeds.
            SteveBossGameTests.discardSteves(helper);
            // Copied so removing players does not change the list being looped over.
            for (ServerPlayer pl : java.util.List.copyOf(level.players()))
                if ("tm-test".equals(pl.getGameProfile().getName()))
                    TestPlayers.remove(helper, pl);
            helper.succeed();
        });
    }
}
