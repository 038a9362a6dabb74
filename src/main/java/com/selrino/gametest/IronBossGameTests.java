package com.selrino.gametest;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.api.item.gun.AbstractGunItem;
import com.selrino.SelriNo;
import com.selrino.mob.ai.GunAttackGoal;
import com.selrino.mob.tactical.MachineMobs;
import com.selrino.mob.tactical.TacticalMob;
import com.selrino.registry.ModEntities;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * <h2>Iron-boss game tests.</h2>
 *
 * <p>These exercise the boss weapons of the Iron Colossus and the combat
 * walker against live targets: the Colossus's minigun fed from its stash and
 * its rocket-mode volley, the walker's reload from its stash, its grenade pod,
 * and the Colossus's stomp.</p>
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class IronBossGameTests {

    /**
     * Counts stash items whose ammo id equals the main-hand gun's ammo id, summing stack sizes. It
     * returns 0 when the main hand holds no gun. If the gun is missing from the index, the ammo id
     * is null, nothing matches, and the result is also 0.
     */
    static int matchingRounds(TacticalMob mob) {
        ItemStack gun = mob.getMainHandItem();
        if (!(gun.getItem() instanceof IGun iGun)) return 0;
        ResourceLocation ammo = TimelessAPI.getCommonGunIndex(iGun.getGunId(gun))
                .map(index -> index.getGunData().getAmmoId()).orElse(null);
        int n = 0;
        for (int i = 0; i < mob.stash().getSlots(); i++) {
            ItemStack stack = mob.stash().getStackInSlot(i);
            if (stack.getItem() instanceof IAmmo iAmmo && iAmmo.getAmmoId(stack).equals(ammo)) {
                n += stack.getCount();
            }
        }
        return n;
    }

    /** Logs the mob's state every 10 ticks so a failure says WHY. */
    static void trace(GameTestHelper helper, TacticalMob mob, String tag, int ticks) {
        // Schedules one log line at ticks 10, 20, … up to and including the given count. A count
        // below 10 schedules nothing.
        for (var t = 10; t <= ticks; t += 10) {
            // The loop variable changes on each pass, so the lambda captures this per-pass copy.
            int atTick = t;
            helper.runAfterDelay(t, () -> {
                ItemStack g = mob.getMainHandItem();
                IGunOperator op = IGunOperator.fromLivingEntity(mob);
                // Reports only the first GunAttackGoal found, or "-" when the mob has none.
                String last = mob.goalSelector.getAvailableGoals().stream()
                        .map(w -> w.getGoal()).filter(x -> x instanceof GunAttackGoal).findFirst()
                        .map(x -> ((GunAttackGoal) x).lastResult + " " + ((GunAttackGoal) x).diag).orElse("-");
                SelriNo.LOGGER.info("DIAG {} t={} running={} gun={} ammo={} barrel={} stash={} reload={} shootCd={} last={}",
                        tag, atTick,
                        mob.goalSelector.getAvailableGoals().stream().filter(WrappedGoal::isRunning)
                                .map(w -> w.getGoal().getClass().getSimpleName()).toList(),
                        g.getItem() instanceof IGun ig ? ig.getGunId(g) : "-",
                        g.getItem() instanceof IGun ig ? ig.getCurrentAmmoCount(g) : -1,
                        g.getItem() instanceof IGun ig && ig.hasBulletInBarrel(g),
                        matchingRounds(mob),
                        op.getSynReloadState().getStateType(), op.getSynShootCoolDown(), last);
            });
        }
    }

    /**
     * The Colossus's stash really holds minigun ammo, and with a target in
     * range it spends it while staying on the minigun.
     */
    @GameTest(template = "platform_tall", timeoutTicks = 220)
    public static void colossusMinigunFiresFromItsStash(GameTestHelper helper) {
        MachineMobs.Colossus colossus = TacticalMobGameTests.spawn(helper, ModEntities.IRON_COLOSSUS.get(),
                new BlockPos(4, 2, 1));
        // The baseline is taken before a target is set, so the Colossus has had no reason to spend
        // rounds yet.
        int before = matchingRounds(colossus);
        helper.assertTrue(before > 0, "colossus carries minigun rounds");
        colossus.setTarget(TacticalMobGameTests.dummy(helper, new BlockPos(4, 2, 8)));
        trace(helper, colossus, "colossus", 200);

        helper.succeedWhen(() -> {
            // Both assertions must hold on the same poll. A Colossus that spent rounds but is
            // holding another weapon right then keeps the test waiting.
            helper.assertTrue(colossus.getMainHandItem().getItem() instanceof IGun ig
                    && ig.getGunId(colossus.getMainHandItem()).getPath().equals("minigun"),
                    "still on the minigun");
            int now = matchingRounds(colossus);
            // Asks for more than 5 items gone. With 64 rounds before, the stash has to reach 58 or
            // fewer.
            helper.assertTrue(now < before - 5,
                    "minigun fired from the stash (" + before + " -> " + now + ")");
        });
    }

    /**
     * A walker whose gun has been emptied, with matching rounds in its stash,
     * reloads on its own once it has a target.
     */
    @GameTest(template = "platform", timeoutTicks = 100, batch = "iron_bosses")
    public static void walkerReloadsAfterAnEmptyBelt(GameTestHelper helper) {
        TacticalMob walker = TacticalMobGameTests.spawn(helper, ModEntities.COMBAT_WALKER.get(),
                new BlockPos(4, 2, 2));
        ItemStack gun = walker.getMainHandItem();
        helper.assertTrue(gun.getItem() instanceof IGun, "walker has a gun");
        helper.assertTrue(matchingRounds(walker) > 0,
                "walker carries matching rounds (" + walker.stash().totalRounds() + " items in stash)");

        // Dry fire: empty the magazine and the barrel.
        var iGun = (IGun) gun.getItem();
        // Both the magazine and the barrel are cleared, so a later count above 0 can only come
        // from a reload.
        iGun.setCurrentAmmoCount(gun, 0);
        iGun.setBulletInBarrel(gun, false);

        walker.setTarget(TacticalMobGameTests.dummy(helper, new BlockPos(4, 2, 8)));
        trace(helper, walker, "walker", 90);

        helper.succeedWhen(() -> {
            ItemStack g = walker.getMainHandItem();
            IGunOperator op = IGunOperator.fromLivingEntity(walker);
            // Everything after the first argument only builds the failure message, so a timeout
            // shows the operator and goal state.
            helper.assertTrue(((IGun) g.getItem()).getCurrentAmmoCount(g) > 0,
                    "walker reloaded (reload=" + op.getSynReloadState().getStateType()
                            + " shootCd=" + op.getSynShootCoolDown()
                            + " drawCd=" + op.getSynDrawCoolDown()
                            + " bolting=" + op.getSynIsBolting()
                            + " canReload=" + ((AbstractGunItem) g.getItem()).canReload(walker, g)
                            + " invAmmo=" + ((AbstractGunItem) g.getItem()).useInventoryAmmo(g)
                            + " aggressive=" + walker.isAggressive()
                            + " goalsRunning=" + walker.goalSelector.getAvailableGoals().stream()
                            .filter(WrappedGoal::isRunning).map(w -> w.getGoal().getClass().getSimpleName()).toList()
                            + ")");
        });
    }

    /**
     * The walker really shoots its magazine empty in combat and then loads
     * back up from its stash.
     */
    @GameTest(template = "platform", timeoutTicks = 6000, batch = "iron_bosses")
    public static void walkerReloadsAfterReallyFiringItselfEmpty(GameTestHelper helper) {
        TacticalMob walker = TacticalMobGameTests.spawn(helper, ModEntities.COMBAT_WALKER.get(),
                new BlockPos(4, 2, 2));
        ItemStack gun = walker.getMainHandItem();
        helper.assertTrue(gun.getItem() instanceof IGun, "walker has a gun");
        var iGun = (IGun) gun.getItem();
        int stashBefore = matchingRounds(walker);
        helper.assertTrue(stashBefore > 0, "walker carries matching rounds (" + stashBefore + ")");
        // A short magazine: the walker should burn it dry in a few bursts and
        // then prove it can put the gun back together on its own.
        iGun.setCurrentAmmoCount(gun, 2);

        // Fresh operator data, draw the gun, then move the draw timestamp far
        // into the past so the draw cooldown is already over.
        var walkerOp = IGunOperator.fromLivingEntity(walker);
        // Resets the operator, draws the gun, and moves the draw timestamp 60000 back. The draw
        // cooldown then cannot hold back the first shots. The reset has to come first, or it would
        // undo the draw.
        walkerOp.initialData();
        walkerOp.draw(walker::getMainHandItem);
        walkerOp.getDataHolder().drawTimestamp -= 60000L;

        walker.setTarget(TacticalMobGameTests.dummy(helper, new BlockPos(4, 2, 8)));

        // Wall-clock time is used only in the failure messages, never in the pass condition.
        long start = System.nanoTime();
        int[] lowest = new int[]{2};
        // The minimum is tracked on every tick. The empty magazine may last only a few ticks
        // before the reload, and succeedWhen could miss it.
        helper.onEachTick(() -> {
            ItemStack g = walker.getMainHandItem();
            if (g.getItem() instanceof IGun ig) lowest[0] = Math.min(lowest[0], ig.getCurrentAmmoCount(g));
        });
        helper.succeedWhen(() -> {
            ItemStack g = walker.getMainHandItem();
            int ammo = g.getItem() instanceof IGun ig ? ig.getCurrentAmmoCount(g) : -1;
            int stashNow = matchingRounds(walker);
            String secs = String.format(Locale.ROOT, "%.1f", (System.nanoTime() - start) / 1e9);
            helper.assertTrue(lowest[0] == 0, "walker shot its magazine empty in real combat ("
                    + secs + " s, lowest ammo " + lowest[0] + ", goalsRunning="
                    + walker.goalSelector.getAvailableGoals().stream().filter(WrappedGoal::isRunning)
                    .map(w -> w.getGoal().getClass().getSimpleName()).toList() + ")");
            // A count above 0 together with a smaller stash shows the reload drew from the stash.
            helper.assertTrue(ammo > 0 && stashNow < stashBefore,
                    "walker autoloaded from its stash (" + secs + " s, ammo=" + ammo
                            + ", stash " + stashBefore + " -> " + stashNow + ")");
        });
    }

    /**
     * The Colossus's rocket mode loads a volley of at least 3 rounds
     * (magazine plus barrel).
     */
    @GameTest(template = "platform_tall", timeoutTicks = 420, batch = "iron_bosses")
    public static void colossusFiresAVolleyOfThreeRockets(GameTestHelper helper) {
        MachineMobs.Colossus colossus = TacticalMobGameTests.spawn(helper, ModEntities.IRON_COLOSSUS.get(),
                new BlockPos(1, 2, 1));
        colossus.setTarget(TacticalMobGameTests.dummy(helper, new BlockPos(7, 2, 7)));

        // Holds the largest magazine plus chambered round seen while in rocket mode. For example,
        // 2 in the magazine plus 1 in the barrel gives 3. The maximum is kept because the volley
        // drains once it fires.
        int[] seenMax = {0};
        helper.onEachTick(() -> {
            ItemStack g = colossus.getMainHandItem();
            if (colossus.action() == 1 /* rocket */
                    && g.getItem() instanceof IGun ig) {
                seenMax[0] = Math.max(seenMax[0], ig.getCurrentAmmoCount(g)
                        + (ig.hasBulletInBarrel(g) ? 1 : 0));
            }
        });
        helper.succeedWhen(() -> helper.assertTrue(seenMax[0] >= 3,
                "rocket mode loads a volley of 3 (seen " + seenMax[0] + ")"));
    }

    /** No rockets at point blank: closer than 8 blocks the Colossus stays off rocket mode. */
    @GameTest(template = "platform_tall", timeoutTicks = 330, batch = "iron_bosses")
    public static void colossusKeepsTheMinigunUpClose(GameTestHelper helper) {
        MachineMobs.Colossus colossus = TacticalMobGameTests.spawn(helper, ModEntities.IRON_COLOSSUS.get(),
                new BlockPos(4, 2, 2));
        colossus.setTarget(TacticalMobGameTests.dummy(helper, new BlockPos(4, 2, 6)));

        // Checked on every tick, not just at the end.
        helper.onEachTick(() -> helper.assertFalse(colossus.action() == 1
                        && colossus.distanceTo(colossus.getTarget()) < 8,
                "no rockets at point blank (distance " + colossus.distanceTo(colossus.getTarget()) + ")"));
        // Success is fixed just before the 330-tick timeout, so the test passes only if no tick
        // broke the rule.
        helper.runAfterDelay(320, helper::succeed);
    }

    /** The stomp really hurts what stands close. */
    @GameTest(template = "platform_tall", timeoutTicks = 140, batch = "iron_bosses")
    public static void colossusStompsWhatComesTooClose(GameTestHelper helper) {
        MachineMobs.Colossus colossus = TacticalMobGameTests.spawn(helper, ModEntities.IRON_COLOSSUS.get(),
                new BlockPos(4, 2, 4));
        Pig pig = helper.spawn(EntityType.PIG, new BlockPos(4, 2, 6));
        // Without AI the pig stays 2 blocks from the Colossus instead of wandering out of stomp
        // range.
        pig.setNoAi(true);
        colossus.setTarget(pig);

        // Full health is read before any tick runs, so any later loss counts as a hit.
        float full = pig.getHealth();
        // A dead pig also passes, since a killing stomp leaves nothing to compare.
        helper.succeedWhen(() -> helper.assertTrue(!pig.isAlive() || pig.getHealth() < full,
                "stomp hurts what is close"));
    }

    /** The walker's grenade pod fires at a target at range, counted by its pod shots. */
    @GameTest(template = "platform_tall", timeoutTicks = 320, batch = "iron_bosses")
    public static void walkerLobsGrenadesFromItsPod(GameTestHelper helper) {
        MachineMobs.Walker walker = TacticalMobGameTests.spawn(helper, ModEntities.COMBAT_WALKER.get(),
                new BlockPos(1, 2, 1));
        Villager target = TacticalMobGameTests.dummy(helper, new BlockPos(7, 2, 7));
        walker.setTarget(target);
        // The pod's own shot counter is used, so shots from the main gun do not count.
        helper.succeedWhen(() -> helper.assertTrue(walker.podShots() > 0,
                "pod fired a grenade"));
    }

    /**
     * An open-bolt launcher ({@code tacz:rpg7}) with an empty magazine counts
     * as empty for the Colossus, even with the barrel flag set.
     */
    @GameTest(template = "platform_tall", timeoutTicks = 100)
    public static void colossusTreatsAnEmptyOpenBoltLauncherAsEmpty(GameTestHelper helper) {
        MachineMobs.Colossus colossus = TacticalMobGameTests.spawn(helper, ModEntities.IRON_COLOSSUS.get(),
                new BlockPos(1, 2, 1));
        // Empty magazine while the barrel flag is still set.
        colossus.setItemSlot(EquipmentSlot.MAINHAND,
                GunItemBuilder.create()
                        .setId(ResourceLocation.fromNamespaceAndPath("tacz", "rpg7"))
                        .setAmmoCount(0).setAmmoInBarrel(true).build());

        // Checked once, right away, with no ticks run, because launcherEmpty reads only the held
        // stack.
        helper.assertTrue(colossus.launcherEmpty(),
                "an empty open-bolt launcher counts as empty");
        helper.succeed();
    }
}
