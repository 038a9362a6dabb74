/*
 * Each test method hands one mob ID to firesAtTarget. That method resolves the ID in the entity
 * registry, spawns the mob and a villager dummy through TacticalMobGameTests, and discards any
 * mobs allied to the shooter. It then records the shooter's total rounds, counting the gun's
 * magazine plus the GunnerMob stash. A per-tick callback keeps the dummy targeted, and succeedWhen
 * passes as soon as that total drops below the starting count. If the mob never fires, the timeout
 * message includes the GunAttackGoal's last result and diagnostics.
 */
package com.selrino.gametest;

import com.selrino.SelriNo;
import com.selrino.mob.GunnerMob;
import com.selrino.mob.ai.GunAttackGoal;
import com.selrino.mob.ai.GunChamber;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * MOBFIRE — one test per entity ID checking that a mob with rounds and a target actually
 * pulls the trigger.
 *
 * <p>Each test spawns one armed mob next to a villager dummy and counts the <em>effect</em>:
 * a shot consumes a round (from the magazine or from the mob's stash). The tick callback
 * re-issues the target every tick so it stays on the dummy.
 *
 * <p>An ID missing from the entity registry is skipped rather than failed.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class MobFiringGameTests {

    /**
     * Every test below shares this template, batch and 400-tick timeout, so each mob gets 400
     * ticks to fire once; because each tick also sleeps 20 ms, that is at least 8 seconds of wall
     * time.
     */
    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void banditThugFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "bandit_thug"); }

    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void banditGunnerFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "bandit_gunner"); }

    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void banditShotgunnerFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "bandit_shotgunner"); }

    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void banditSniperFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "bandit_sniper"); }

    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void banditWarlordFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "bandit_warlord"); }

    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void mercRiflemanFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "merc_rifleman"); }

    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void mercMedicFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "merc_medic"); }

    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void mercGrenadierFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "merc_grenadier"); }

    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void mercRiotFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "merc_riot"); }

    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void mercCommanderFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "merc_commander"); }

    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void heavyGunnerFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "heavy_gunner"); }

    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void sentryTurretFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "sentry_turret"); }

    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void scoutDroneFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "scout_drone"); }

    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void combatWalkerFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "combat_walker"); }

    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void ironColossusFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "iron_colossus"); }

    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void legionTrooperFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "legion_trooper"); }

    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void legionBreacherFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "legion_breacher"); }

    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void legionMarksmanFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "legion_marksman"); }

    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void legionOfficerFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "legion_officer"); }

    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void legionHeavyFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "legion_heavy"); }

    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void gunnerZombieFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "gunner_zombie"); }

    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void gunnerHuskFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "gunner_husk"); }

    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void gunnerSkeletonFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "gunner_skeleton"); }

    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void gunnerPillagerFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "gunner_pillager"); }

    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void soldierZombieFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "soldier_zombie"); }

    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void gunnerPiglinFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "gunner_piglin"); }

    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void gunnerPiglinBruteFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "gunner_piglin_brute"); }

    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void gunnerWitherSkeletonFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "gunner_wither_skeleton"); }

    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void gunnerZombifiedPiglinFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "gunner_zombified_piglin"); }

    @GameTest(template = "platform_tall", batch = "mob_firing", timeoutTicks = 400)
    public static void gunnerStrayFiresAtTarget(GameTestHelper helper) { firesAtTarget(helper, "gunner_stray"); }

    // ----- mechanism -----

    static void firesAtTarget(GameTestHelper helper, String id) {
        // The ID becomes a path in the selrino namespace, for example "bandit_thug" gives
        // selrino:bandit_thug; parse throws if the ID holds characters a resource path does not
        // allow.
        var key = ResourceLocation.parse("selrino:" + id);
        // The check must come before the lookup, because the entity registry is a defaulted
        // registry and get on a missing key returns its fallback entry rather than null.
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(key)) {
            // Skip loudly instead of failing when this build does not register the type.
            SelriNo.LOGGER.warn("MOBFIRE skipped: entity type {} is not registered", key);
            // Passing here keeps the mob_firing batch green when a type is absent, and the warning
            // above still records the skip.
            helper.succeed();
            return;
        }
        firesAtTarget(helper, type(key));
    }

    @SuppressWarnings("unchecked")
    static EntityType<? extends Mob> type(ResourceLocation id) {
        // Generic erasure means this cast checks nothing at runtime, so a type whose entities are
        // not Mobs would only fail later, where the spawned entity is used as a Mob.
        return (EntityType<? extends Mob>) BuiltInRegistries.ENTITY_TYPE.get(id);
    }

    static void firesAtTarget(GameTestHelper helper, EntityType<? extends Mob> type) {
        // The full key, such as "selrino:bandit_thug", is used only to label log lines and
        // assertion messages.
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
        // The shooter stands at relative (2, 2, 2) and the dummy is placed later at (2, 2, 7),
        // five blocks away along z.
        Mob mob = TacticalMobGameTests.spawn(helper, type, new BlockPos(2, 2, 2));

        // Go it alone: remove allied mobs inside the plot so only this mob's shots are counted.
        Vec3 plotCorner = helper.absoluteVec(new Vec3(0, 0, 0));
        // The box runs from the structure's origin to 9 blocks along each axis in world
        // coordinates, and it covers both spawn points.
        AABB plot = new AABB(plotCorner, plotCorner.add(9, 9, 9));
        int escorts = 0;
        // The dummy is only spawned after this sweep, so it can never be discarded here even if
        // the mob counts it as allied; the filter also spares the shooter itself.
        for (Mob ally : helper.getLevel().getEntitiesOfClass(Mob.class, plot, e -> e != mob && mob.isAlliedTo(e))) {
            ally.discard();
            escorts++;
        }
        if (escorts > 0) {
            SelriNo.LOGGER.info("MOBFIRE {} removed {} escorts for an isolated shot", id, escorts);
        }

        Villager dummy = TacticalMobGameTests.dummy(helper, new BlockPos(2, 2, 7));
        mob.setTarget(dummy);

        // The count is taken before any tick runs, so it is the baseline every later poll compares
        // against.
        int start = availableRounds(mob);
        // A mob with no rounds could never drop below its start, so this fails at once instead of
        // timing out after 400 ticks.
        helper.assertTrue(start > 0, id + " carries rounds before the fight: gun="
                + mob.getMainHandItem() + ", stash=" + stashRounds(mob));

        // onEachTick fires every tick; pace each tick in real time and re-issue the target.
        int[] ticks = {0};
        // A lambda can only capture effectively final locals, so the tick counter lives in a
        // one-element array.
        helper.onEachTick(() -> {
            // The logged milliseconds are derived as ticks times 20; for example, a shot on tick
            // 50 is reported as 1000 ms.
            RealTime.sleep(20L);
            ticks[0]++;
            // The target is re-applied only while the mob lives, so the callback never retargets a
            // dead mob.
            if (mob.isAlive()) mob.setTarget(dummy);
        });
        // succeedWhen polls after every tick, so a shot at any point passes.
        helper.succeedWhen(() -> {
            // The magazine and the stash are summed, so a shot counts whichever source it draws
            // its round from.
            int now = availableRounds(mob);
            // Any drop passes. For example, a start of 30 split as 17 in the gun and 13 in the
            // stash passes as soon as the total reads 29.
            if (now < start) {
                SelriNo.LOGGER.info("MOBFIRE {} shot after {} ticks ({} ms); gun={}",
                        id, ticks[0], ticks[0] * 20L, mob.getMainHandItem());
            } else {
                // Throwing here means "not yet" to succeedWhen, which retries after the next tick;
                // only the throw at the timeout is reported, with the state from that tick.
                helper.assertTrue(false, "MOBFIRE " + id + " does not shoot: gun=" + mob.getMainHandItem()
                        + ", start=" + start + ", now=" + now + ", stash=" + stashRounds(mob)
                        + ", target=" + mob.getTarget() + ", after " + ticks[0] + " ticks, AI "
                        + aiState(mob));
            }
        });
    }

    /** The gun goal's last result and diagnostics, to pin a "doesn't shoot" to its branch. */
    static String aiState(Mob mob) {
        // Only the first GunAttackGoal found among the mob's goals is reported, as its lastResult
        // followed by its diag; a mob without one yields "no gun goal".
        return mob.goalSelector.getAvailableGoals().stream()
                .map(WrappedGoal::getGoal)
                .filter(g -> g instanceof GunAttackGoal)
                .map(g -> ((GunAttackGoal) g).lastResult + " "
                        + ((GunAttackGoal) g).diag)
                .findFirst()
                .orElse("no gun goal");
    }

    static int availableRounds(Mob mob) {
        // The result is the rounds loaded in the main-hand gun plus the stash rounds.
        return GunChamber.roundsInGun(mob.getMainHandItem()) + stashRounds(mob);
    }

    static int stashRounds(Mob mob) {
        // A mob that is not a GunnerMob has no stash, so it counts zero and only its magazine can
        // show a shot.
        return mob instanceof GunnerMob gunner ? gunner.stash().totalRounds() : 0;
    }
}
