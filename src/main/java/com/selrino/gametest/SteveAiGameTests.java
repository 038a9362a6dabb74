/*
 * Game tests for the three Steve bosses: CommandoSteve (called Sigma), GigaSteve and
 * HerobrineSteve. They cover which target each boss picks, how cover is chosen, and that nuclear
 * damage does not hurt them. The helpers spawn Steves and zombies with NoAI set, so a target
 * changes only through the explicit calls a test makes (retarget, setTarget, hurt). Players are
 * invulnerable and placed at y 2, relative to the structure. Tests that put players in the arena
 * first clear away stray test players. Every test discards its Steves when it ends.
 */
package com.selrino.gametest;

import com.selrino.boss.CommandoSteve;
import com.selrino.boss.GigaSteve;
import com.selrino.boss.HerobrineSteve;
import com.selrino.boss.NukeStrike;
import com.selrino.mob.ai.TakeCoverGoal;
import com.selrino.registry.CommandoBoss;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * GameTestHolder registers these tests under the selrino namespace, and
 * PrefixGameTestTemplate(false) makes "platform" resolve as-is instead of being prefixed with the
 * class name.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class SteveAiGameTests {

    /** Leftover test players near this arena would compete for the targets,
     *  so they are removed first. */
    static void removeStrayTestPlayers(GameTestHelper helper) {
        // The arena centre sits at relative (4.5, 2, 4.5), and the search reaches 128 blocks
        // around it; the players list is copied so that removing a player does not change the list
        // being looped over.
        var origin = helper.absoluteVec(new Vec3(4.5, 2, 4.5));
        for (var p : List.copyOf(helper.getLevel().players())) {
            // A player is removed only when its profile name is tm-test and it stands inside that
            // radius; any other player is left alone.
            if ("tm-test".equals(p.getGameProfile().getName())
                    && p.position().distanceTo(origin) < 128) {
                TestPlayers.remove(helper, p);
            }
        }
    }

    /** Spawns a Steve with NoAI, so he stays where he was put. */
    static <T extends CommandoSteve> T steve(GameTestHelper helper, EntityType<T> type, BlockPos pos) {
        // With NoAI the boss's goals stay idle, so the target chosen by one explicit retarget call
        // stays put until the test changes it again.
        T boss = TacticalMobGameTests.spawn(helper, type, pos);
        boss.setNoAi(true);
        return boss;
    }

    static Zombie zombie(GameTestHelper helper, BlockPos pos) {
        Zombie z = helper.spawn(EntityType.ZOMBIE, pos);
        z.setNoAi(true); // inert
        return z;
    }

    /**
     * x and z are relative to the structure and y is fixed at 2; moveTo also sets yaw and pitch to
     * 0.
     */
    static ServerPlayer player(GameTestHelper helper, double x, double z, GameType mode) {
        ServerPlayer p = TestPlayers.survival(helper);
        p.setGameMode(mode);
        p.setInvulnerable(true); // a stray zombie must not kill the test actor
        var pos = helper.absoluteVec(new Vec3(x, 2, z));
        p.moveTo(pos.x, pos.y, pos.z, 0, 0);
        return p;
    }

    @GameTest(template = "platform", batch = "steve_ai_sigma_hunts_monsters_but_leaves_players_alone")
    public static void sigmaHuntsMonstersButLeavesPlayersAlone(GameTestHelper helper) {
        removeStrayTestPlayers(helper);
        CommandoSteve sigma = steve(helper, CommandoBoss.COMMANDO_STEVE.get(), new BlockPos(1, 2, 1));
        ServerPlayer p = player(helper, 3.5, 1.5, GameType.SURVIVAL);
        zombie(helper, new BlockPos(7, 2, 7));

        // One explicit retarget is enough: the player stands about 2.5 blocks away and the zombie
        // about 8.5, so only a monster-over-player rule can make the zombie win.
        sigma.retarget();

        helper.assertTrue(sigma.getTarget() instanceof Zombie,
                "Sigma goes for a zombie, not the player (target " + sigma.getTarget() + ")");

        TestPlayers.remove(helper, p);
        SteveBossGameTests.discardSteves(helper);
        helper.succeed();
    }

    @GameTest(template = "platform", batch = "steve_ai_sigma_fights_the_attacker_before_monsters")
    public static void sigmaFightsTheAttackerBeforeMonsters(GameTestHelper helper) {
        removeStrayTestPlayers(helper);
        CommandoSteve sigma = steve(helper, CommandoBoss.COMMANDO_STEVE.get(), new BlockPos(1, 2, 1));
        Zombie z = zombie(helper, new BlockPos(2, 2, 2)); // the CLOSER target
        ServerPlayer p = player(helper, 7.5, 7.5, GameType.SURVIVAL);

        // The zombie is about 1.4 blocks from Sigma and the player about 9, so with no attacker
        // the nearer zombie is picked.
        sigma.retarget();
        helper.assertTrue(sigma.getTarget() == z, "first the zombie");

        // the player shoots him: the attacker outranks the nearer zombie
        sigma.hurt(helper.getLevel().damageSources().playerAttack(p), 2.0f);
        helper.assertTrue(sigma.getTarget() == p, "the attacker becomes the target at once");
        sigma.retarget();
        helper.assertTrue(sigma.getTarget() == p, "and stays it although the zombie is closer");

        TestPlayers.remove(helper, p);
        SteveBossGameTests.discardSteves(helper);
        helper.succeed();
    }

    @GameTest(template = "platform", batch = "steve_ai_herobrine_prefers_survival_players_over_closer_monsters")
    public static void herobrinePrefersSurvivalPlayersOverCloserMonsters(GameTestHelper helper) {
        removeStrayTestPlayers(helper);
        HerobrineSteve hero = steve(helper, CommandoBoss.HEROBRINE_STEVE.get(), new BlockPos(1, 2, 1));
        zombie(helper, new BlockPos(2, 2, 2));
        // creative players are not legit prey
        ServerPlayer creative = player(helper, 3.5, 3.5, GameType.CREATIVE);

        // The zombie is about 1.4 blocks away and the creative player about 3.5, yet the zombie
        // must win because creative players are skipped.
        hero.retarget();
        helper.assertTrue(hero.getTarget() instanceof Zombie,
                "only a creative player around: a zombie (target " + hero.getTarget() + ")");

        // a survival player appears further away: he wins without being attacked
        ServerPlayer p = player(helper, 7.5, 7.5, GameType.SURVIVAL);
        // The survival player, about 9 blocks away, beats the zombie at about 1.4 blocks, so
        // player preference outweighs distance here.
        hero.retarget();
        helper.assertTrue(hero.getTarget() == p,
                "survival player first, without being attacked (target " + hero.getTarget() + ")");

        TestPlayers.remove(helper, p);
        TestPlayers.remove(helper, creative);
        SteveBossGameTests.discardSteves(helper);
        helper.succeed();
    }

    @GameTest(template = "platform", batch = "steve_ai_giga_is_aggressive_like_herobrine")
    public static void gigaIsAggressiveLikeHerobrine(GameTestHelper helper) {
        removeStrayTestPlayers(helper);
        GigaSteve giga = steve(helper, CommandoBoss.GIGA_STEVE.get(), new BlockPos(1, 2, 1));
        // unprovoked: just a player in sight, no zombie
        ServerPlayer p = player(helper, 6.5, 6.5, GameType.SURVIVAL);
        giga.retarget();
        helper.assertTrue(giga.getTarget() == p, "Giga attacks the player unprovoked");

        // both Giga and Herobrine hunt players, Sigma does not
        HerobrineSteve hero = steve(helper, CommandoBoss.HEROBRINE_STEVE.get(), new BlockPos(7, 2, 1));
        // Only huntsPlayers is compared here; Herobrine and Sigma are placed away from Giga and
        // never retarget.
        helper.assertTrue(giga.huntsPlayers() && hero.huntsPlayers(), "both hunt players");
        CommandoSteve sigma = steve(helper, CommandoBoss.COMMANDO_STEVE.get(), new BlockPos(4, 2, 7));
        helper.assertFalse(sigma.huntsPlayers(), "Sigma does not");
        // Sight range is read from the FOLLOW_RANGE attribute of each boss.
        helper.assertTrue(giga.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE)
                        > sigma.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE),
                "Giga sees farther than Sigma");

        TestPlayers.remove(helper, p);
        SteveBossGameTests.discardSteves(helper);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void herobrineRarelyTakesCover(GameTestHelper helper) {
        // No stray-player cleanup is done because this test puts no players in the arena.
        HerobrineSteve hero = steve(helper, CommandoBoss.HEROBRINE_STEVE.get(), new BlockPos(1, 2, 1));
        CommandoSteve sigma = steve(helper, CommandoBoss.COMMANDO_STEVE.get(), new BlockPos(7, 2, 7));

        // after any number of bursts, or a hit: he keeps pushing
        for (int i = 0; i < 40; i++) {
            hero.burstFinished();
            sigma.burstFinished();
        }
        hero.hurt(helper.getLevel().damageSources().magic(), 200.0f);

        helper.assertFalse(hero.wantsCover(), "Herobrine keeps pushing after bursts and hits");
        helper.assertTrue(sigma.wantsCover(), "Sigma still takes cover after bursts");

        SteveBossGameTests.discardSteves(helper);
        helper.succeed();
    }

    @GameTest(template = "platform", batch = "steve_ai_cover_considers_up_to_four_hostile_players")
    public static void coverConsidersUpToFourHostilePlayers(GameTestHelper helper) {
        removeStrayTestPlayers(helper);
        HerobrineSteve hero = steve(helper, CommandoBoss.HEROBRINE_STEVE.get(), new BlockPos(4, 2, 4));
        // six survival players; a creative one is nobody's threat and the target is forced
        java.util.List<ServerPlayer> players = new java.util.ArrayList<>();
        // Six players stand in a row at z 8.5, x from 0.5 to 5.5, south of Herobrine at (4, 2, 4);
        // coverThreats must cap the list at four.
        for (int i = 0; i < 6; i++) {
            players.add(player(helper, 0.5 + i, 8.5, GameType.SURVIVAL));
        }
        // The creative player at (4.5, 5.5) is the closest one, so leaving it out shows that game
        // mode counts and not distance.
        ServerPlayer creative = player(helper, 4.5, 5.5, GameType.CREATIVE);
        // The forced target is the player at x 5.5; it must sit at index 0 even though the others
        // are not ranked behind it by any stated rule.
        hero.setTarget(players.get(5)); // the target gets to count first

        var threats = hero.coverThreats();
        helper.assertValueEqual(threats.size(), 4, "four threats");
        helper.assertTrue(threats.get(0) == players.get(5), "the target counts first");
        helper.assertFalse(threats.contains(creative), "creative players never count");

        // Sigma just fights his current target
        CommandoSteve sigma = steve(helper, CommandoBoss.COMMANDO_STEVE.get(), new BlockPos(1, 2, 1));
        Zombie z = zombie(helper, new BlockPos(1, 2, 7));
        sigma.setTarget(z);
        // With a zombie as target and no attacker, Sigma's list must equal exactly that one
        // zombie.
        helper.assertValueEqual(sigma.coverThreats(), java.util.List.of(z),
                "Sigma: only the zombie he fights");
        // attacked by one of the players: the attacker counts at once
        sigma.hurt(helper.getLevel().damageSources().playerAttack(players.get(0)), 1.0F);
        helper.assertTrue(sigma.coverThreats().contains(players.get(0)), "the attacker counts for Sigma's cover");

        players.forEach(p -> TestPlayers.remove(helper, p));
        TestPlayers.remove(helper, creative);
        SteveBossGameTests.discardSteves(helper);
        helper.succeed();
    }

    /** Whether a block stands between {@code from}'s eyes and the point
     *  {@code eye} above the bottom centre of {@code spot}. */
    static boolean hidden(GameTestHelper helper, LivingEntity from, BlockPos spot, double eye) {
        // The check aims at a point above the spot's bottom centre; for example, a spot at y 2
        // with an eye of 1.5 gives a target y of 3.5.
        Vec3 at = Vec3.atBottomCenterOf(spot).add(0, eye, 0);
        // The ray uses block collision shapes and ignores fluids; a BLOCK hit means something
        // blocks the line, while a miss means the line is clear.
        return helper.getLevel().clip(new net.minecraft.world.level.ClipContext(
                from.getEyePosition(), at, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, from)).getType()
                == net.minecraft.world.phys.HitResult.Type.BLOCK;
    }

    @GameTest(template = "platform", batch = "steve_ai_cover_hides_from_several_players_at_once", timeoutTicks = 60)
    public static void coverHidesFromSeveralPlayersAtOnce(GameTestHelper helper) {
        removeStrayTestPlayers(helper);
        // a stone wall north of Herobrine, and a pocket walled on the north,
        // south and east sides
        for (int x = 2; x <= 6; x++) {
            for (int y = 2; y <= 4; y++) {
                helper.setBlock(new BlockPos(x, y, 1), Blocks.STONE);
            }
        }
        // Walls at z 3 and z 5 run from x 9 to 11, and x 11 closes the east end, which leaves a
        // pocket along z 4 that is open only to the west.
        for (int y = 2; y <= 4; y++) {
            for (int x = 9; x <= 11; x++) {
                helper.setBlock(new BlockPos(x, y, 3), Blocks.STONE);
                helper.setBlock(new BlockPos(x, y, 5), Blocks.STONE);
            }
            helper.setBlock(new BlockPos(11, y, 4), Blocks.STONE); // east end
        }
        // Unlike the other tests, NoAI is not set here.
        HerobrineSteve hero = TacticalMobGameTests.spawn(helper, CommandoBoss.HEROBRINE_STEVE.get(),
                new BlockPos(4, 2, 4));
        ServerPlayer north = player(helper, 4.5, -4.5, GameType.SURVIVAL); // behind the wall
        ServerPlayer south = player(helper, 4.5, 12.5, GameType.SURVIVAL); // open ground

        // let the spawned entities settle first
        helper.runAfterDelay(5, () -> {
            try {
                hero.setTarget(north); // the target is only forced for the assertions
                var threats = hero.coverThreats();
                helper.assertTrue(threats.contains(north) && threats.contains(south), "both players are threats");
                // findCover receives both players as threats, so the spot it returns must shield
                // against both at once.
                Optional<BlockPos> cover = TakeCoverGoal.findCover(hero, threats, Integer.MAX_VALUE);
                helper.assertTrue(cover.isPresent(), "a covered spot exists");
                double eye = hero.getEyeHeight();
                // The line of sight is tested from each player's eyes to the spot at Herobrine's
                // own eye height, so the spot has to block both directions.
                helper.assertTrue(hidden(helper, north, cover.get(), eye) && hidden(helper, south, cover.get(), eye),
                        "the spot is hidden from both players (" + helper.relativePos(cover.get()) + ")");
                helper.succeed();
            } finally {
                TestPlayers.remove(helper, north);
                TestPlayers.remove(helper, south);
                SteveBossGameTests.discardSteves(helper);
            }
        });
    }

    @GameTest(template = "platform")
    public static void nuclearDamageNeverHurtsAnySteve(GameTestHelper helper) {
        // a bomb entity as the source of the nuclear explosions
        var bombType = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .getOptional(FakeNuclearCraft.BOMB).orElseThrow();
        var bomb = bombType.create(helper.getLevel());
        bomb.moveTo(helper.absoluteVec(new Vec3(0.5, 2, 0.5)));
        // The bomb is added to the level so it can act as the direct entity in the explosion
        // damage sources.
        helper.getLevel().addFreshEntity(bomb);

        CommandoSteve sigma = steve(helper, CommandoBoss.COMMANDO_STEVE.get(), new BlockPos(2, 2, 2));
        GigaSteve giga = steve(helper, CommandoBoss.GIGA_STEVE.get(), new BlockPos(6, 2, 2));
        HerobrineSteve hero = steve(helper, CommandoBoss.HEROBRINE_STEVE.get(), new BlockPos(4, 2, 6));

        // even a small nuclear hit
        float s = sigma.getHealth(), g = giga.getHealth(), h = hero.getHealth();
        sigma.hurt(helper.getLevel().damageSources().explosion(bomb, null), 10.0F);
        giga.hurt(helper.getLevel().damageSources().explosion(bomb, null), 10.0F);
        // and a full-size nuclear hit on Herobrine
        hero.hurt(helper.getLevel().damageSources().explosion(bomb, null), 900.0F);
        helper.assertValueEqual(sigma.getHealth(), s, "Sigma takes no nuclear damage");
        // isRemoved is checked because a hit that removed Sigma would leave the health check
        // meaningless.
        helper.assertFalse(sigma.isRemoved(), "a small nuclear hit does not transform Sigma");
        helper.assertValueEqual(giga.getHealth(), g, "Giga takes no nuclear damage");
        helper.assertValueEqual(hero.getHealth(), h, "Herobrine takes no nuclear damage");

        bomb.discard();
        SteveBossGameTests.discardSteves(helper);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void nuclearBlastsAndOwnNukesSpareTheSteves(GameTestHelper helper) {
        HerobrineSteve hero = steve(helper, CommandoBoss.HEROBRINE_STEVE.get(), new BlockPos(4, 2, 4));
        // a nuclear-size blast next to him does not hurt Herobrine
        float before = hero.getHealth();
        var c = helper.absoluteVec(new Vec3(4.5, 2, 6.5));
        // This is a radius-14 explosion with no source and ExplosionInteraction.NONE, two blocks
        // south of Herobrine's centre, so blocks stay intact and only the damage to entities
        // matters.
        helper.getLevel().explode(null, c.x, c.y, c.z, 14, Level.ExplosionInteraction.NONE);
        helper.assertValueEqual(hero.getHealth(), before, "a nuclear-size blast does not hurt Herobrine");

        // Sigma's own nuke spares Giga
        CommandoSteve sigma = steve(helper, CommandoBoss.COMMANDO_STEVE.get(), new BlockPos(1, 2, 1));
        GigaSteve giga = steve(helper, CommandoBoss.GIGA_STEVE.get(), new BlockPos(3, 2, 1));
        float g = giga.getHealth();
        // Sigma is passed as the source, and the blast lands about one block from Giga at relative
        // (3.5, 2, 2.5), this time breaking blocks.
        NukeStrike.explodeWithBlockDamage(helper.getLevel(), sigma,
                helper.absoluteVec(new Vec3(3.5, 2, 2.5)));
        helper.assertValueEqual(giga.getHealth(), g, "Sigma's own nuke spares Giga");
        // Giga must still exist after the blast, so the unchanged health reading comes from a live
        // entity.
        helper.assertFalse(giga.isRemoved(), "Giga is still there");

        SteveBossGameTests.discardSteves(helper);
        helper.succeed();
    }
}
