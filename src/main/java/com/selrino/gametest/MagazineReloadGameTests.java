/*
 * Game tests for reloading a gun by swapping whole magazines rather than loading loose rounds.
 * Each test makes a survival test player with TestPlayers and gives it a gun in the main hand
 * through withGlock. It then fills AmmoPouch slots or the inventory with MagazineItem stacks and
 * drives MagazineReload, MagazineFinder, TacZ's own reload and ammo calls, or the script API's
 * consumeAmmoFromPlayer. Finally it checks the rounds loaded, which magazine stacks remain and the
 * InsertedMagazine marker on the gun. magazinesIn lets tests see whether an ejected magazine came
 * back, and every test removes its player before it succeeds.
 */
package com.selrino.gametest;

import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.gun.AbstractGunItem;
import com.selrino.ammo.AmmoClass;
import com.selrino.magazine.InsertedMagazine;
import com.selrino.magazine.MagazineContents;
import com.selrino.magazine.MagazineForm;
import com.selrino.magazine.MagazineItem;
import com.selrino.magazine.MagazineReload;
import com.selrino.pouch.AmmoPouch;

import java.util.Optional;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class MagazineReloadGameTests {

    /**
     * Template pistol magazine with capacity 15 and no rounds; tests make loaded or re-formed
     * copies through withRounds and withForm.
     */
    static final MagazineContents GLOCK_MAG = new MagazineContents(AmmoClass.PISTOL.ammoId(), 15, 0);

    /**
     * Tests read the gun back with getMainHandItem, so they act on the stack the player actually
     * holds.
     */
    static ServerPlayer withGlock(GameTestHelper helper, int rounds) {
        ServerPlayer p = TestPlayers.survival(helper);
        p.setItemInHand(InteractionHand.MAIN_HAND, TaczBridgeGameTests.gun("glock_17", rounds));
        return p;
    }

    /**
     * Counts magazine stacks holding exactly the given round count, first across every pouch slot
     * and then across the main inventory list; non-magazine stacks yield an empty contents and are
     * skipped, and each matching stack counts once.
     */
    static int magazinesIn(ServerPlayer p, int rounds) {
        int n = 0;
        AmmoPouch pouch = AmmoPouch.of(p);
        for (int i = 0; i < pouch.getSlots(); i++) {
            Optional<MagazineContents> c = MagazineItem.contents(pouch.getStackInSlot(i));
            if (c.isPresent() && c.get().rounds() == rounds) n++;
        }
        for (net.minecraft.world.item.ItemStack s : p.getInventory().items) {
            Optional<MagazineContents> c = MagazineItem.contents(s);
            if (c.isPresent() && c.get().rounds() == rounds) n++;
        }
        return n;
    }

    @GameTest(template = "platform")
    public static void swapIntoEmptyGunWithoutInserted(GameTestHelper helper) {
        // The gun starts empty and carries no InsertedMagazine marker, so the swap has no old
        // magazine to hand back.
        ServerPlayer p = withGlock(helper, 0);
        ItemStack glock = p.getMainHandItem();
        AmmoPouch.of(p).setStackInSlot(0, MagazineItem.create(GLOCK_MAG.withRounds(15)));

        helper.assertValueEqual(MagazineReload.swap(p, glock), 15, "rounds loaded");
        helper.assertTrue(AmmoPouch.of(p).getStackInSlot(0).isEmpty(), "magazine taken from pouch");
        // Finding no zero-round magazine shows that the swap did not invent an empty magazine for
        // the missing inserted one.
        helper.assertValueEqual(magazinesIn(p, 0), 0, "no magazine created from nothing");
        // The marker is expected to be the template with form PISTOL and 0 rounds, even though 15
        // rounds went in.
        helper.assertValueEqual(
                InsertedMagazine.get(glock), Optional.of(GLOCK_MAG.withForm(MagazineForm.PISTOL)), "magazine now inserted");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void swapReturnsOldMagazine(GameTestHelper helper) {
        // The gun holds 5 rounds while its marker, GLOCK_MAG, says 0; the returned magazine is
        // expected to hold 5, so its count comes from the gun and not from the marker.
        ServerPlayer p = withGlock(helper, 5);
        ItemStack glock = p.getMainHandItem();
        InsertedMagazine.set(glock, GLOCK_MAG);
        AmmoPouch.of(p).setStackInSlot(0, MagazineItem.create(GLOCK_MAG.withRounds(15)));

        helper.assertValueEqual(MagazineReload.swap(p, glock), 15, "rounds loaded");
        helper.assertValueEqual(((IGun) glock.getItem()).getCurrentAmmoCount(glock), 0, "old rounds left the gun");
        helper.assertValueEqual(magazinesIn(p, 5), 1, "old magazine with 5 rounds returned");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void noMagazineNoReload(GameTestHelper helper) {
        // Forty loose pistol rounds and no magazine: canReload and swap must both refuse, and the
        // gun's 5 rounds and the 40-round stack must stay as they are.
        ServerPlayer p = withGlock(helper, 5);
        ItemStack glock = p.getMainHandItem();
        AmmoPouch.of(p).setStackInSlot(0, TaczBridgeGameTests.ammo(AmmoClass.PISTOL, 40));

        helper.assertFalse(((AbstractGunItem) glock.getItem()).canReload(p, glock), "loose rounds are not enough");
        helper.assertValueEqual(MagazineReload.swap(p, glock), 0, "nothing loaded");
        helper.assertValueEqual(((IGun) glock.getItem()).getCurrentAmmoCount(glock), 5, "gun unchanged");
        helper.assertValueEqual(AmmoPouch.of(p).getStackInSlot(0).getCount(), 40, "loose rounds untouched");

        // Adding a 10-round magazine to slot 1 makes canReload true, showing that the magazine,
        // not the loose rounds, is what permits a reload.
        AmmoPouch.of(p).setStackInSlot(1, MagazineItem.create(GLOCK_MAG.withRounds(10)));
        helper.assertTrue(((AbstractGunItem) glock.getItem()).canReload(p, glock), "loaded magazine allows reload");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void magazinesIndependentOfCaliberIndex(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        // Rocket ammo, capacity 4, holding 2 rounds, placed in pouch slot 2.
        MagazineContents odd = new MagazineContents(AmmoClass.ROCKET.ammoId(), 4, 2);
        AmmoPouch.of(p).setStackInSlot(2, MagazineItem.create(odd));
        // best returns the pouch slot of a matching magazine, or -1 if none matches; the three
        // queries show that a capacity-4 magazine matches a gun capacity of 4 or 5 but not 3.
        int slot = com.selrino.magazine.MagazineFinder.best(
                AmmoPouch.of(p), AmmoClass.ROCKET.ammoId(), 4);
        helper.assertValueEqual(slot, 2, "found magazine for unmapped ammo");
        helper.assertValueEqual(com.selrino.magazine.MagazineFinder.best(
                AmmoPouch.of(p), AmmoClass.ROCKET.ammoId(), 5), 2, "fits a gun with more capacity");
        helper.assertValueEqual(com.selrino.magazine.MagazineFinder.best(
                AmmoPouch.of(p), AmmoClass.ROCKET.ammoId(), 3), -1, "too big for a smaller gun");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void creativeReloadUntouched(GameTestHelper helper) {
        ServerPlayer p = withGlock(helper, 0);
        // In creative mode applies is false, so the magazine logic stays out and TacZ's own reload
        // runs.
        p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
        helper.assertFalse(MagazineReload.applies(p, p.getMainHandItem()), "creative uses TacZ default");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void creativeGetsNoMagazineBack(GameTestHelper helper) {
        ServerPlayer p = withGlock(helper, 12);
        ItemStack glock = p.getMainHandItem();
        InsertedMagazine.set(glock, GLOCK_MAG);
        // In creative, returnInserted reports false but still clears the marker, and no 12-round
        // magazine is handed out.
        p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);

        helper.assertFalse(MagazineReload.returnInserted(p, glock), "TacZ handles creative");
        helper.assertValueEqual(magazinesIn(p, 12), 0, "no magazine handed out");
        helper.assertTrue(InsertedMagazine.get(glock).isEmpty(), "magazine marker cleared");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /**
     * The higher tick timeout leaves room for the draw cooldown, the reload animation and the
     * real-time sleep on each tick.
     */
    @GameTest(template = "platform", timeoutTicks = 400)
    public static void reloadThroughTacz(GameTestHelper helper) {
        ServerPlayer p = withGlock(helper, 0);
        AmmoPouch.of(p).setStackInSlot(0, MagazineItem.create(GLOCK_MAG.withRounds(15)));

        IGunOperator op = IGunOperator.fromLivingEntity(p);
        // initialData and draw set up the operator state; reload is tried only once the draw
        // cooldown reads 0.
        op.initialData();
        op.draw(p::getMainHandItem);
        // A one-element array lets the tick lambda change the flag, since captured locals must be
        // effectively final.
        boolean[] reloading = { false };
        // Each tick waits a little real time and ticks the player, then starts
        // the reload once the draw cooldown is over.
        helper.onEachTick(() -> {
            RealTime.sleep(25);
            p.doTick();
            if (!reloading[0] && op.getSynDrawCoolDown() == 0) {
                op.reload();
                // The flag takes the actual reload state, not a plain true, so a reload call that
                // did not start is tried again on the next tick.
                reloading[0] = op.getDataHolder().reloadStateType.isReloading();
            }
        });

        // succeedWhen reruns this block each tick until no assertion throws; the player is removed
        // only on the run that passes.
        helper.succeedWhen(() -> {
            net.minecraft.world.item.ItemStack held = p.getMainHandItem();
            IGun iGun = (IGun) held.getItem();
            // Adding the chambered round to the magazine count makes the total 15 whether or not a
            // round has been chambered.
            int total = iGun.getCurrentAmmoCount(held) + (iGun.hasBulletInBarrel(held) ? 1 : 0);
            helper.assertValueEqual(total, 15, "rounds in gun incl. chamber");
            helper.assertTrue(AmmoPouch.of(p).getStackInSlot(0).isEmpty(), "magazine left the pouch");
            helper.assertTrue(InsertedMagazine.get(held).isPresent(), "magazine inserted");
            TestPlayers.remove(helper, p);
        });
    }

    /**
     * Builds a script API bound to the player's held gun, the player as shooter and the player's
     * operator data holder, so consumeAmmoFromPlayer acts as it would for that player.
     */
    static com.tacz.guns.item.ModernKineticGunScriptAPI api(ServerPlayer p) {
        com.tacz.guns.item.ModernKineticGunScriptAPI api = new com.tacz.guns.item.ModernKineticGunScriptAPI();
        api.setItemStack(p.getMainHandItem());
        api.setShooter(p);
        api.setDataHolder(com.tacz.guns.api.entity.IGunOperator.fromLivingEntity(p).getDataHolder());
        return api;
    }

    @GameTest(template = "platform")
    public static void partialConsumeDoesNotSwapMagazine(GameTestHelper helper) {
        ServerPlayer p = withGlock(helper, 5);
        InsertedMagazine.set(p.getMainHandItem(), GLOCK_MAG);
        AmmoPouch.of(p).setStackInSlot(0, MagazineItem.create(GLOCK_MAG.withRounds(15)));
        AmmoPouch.of(p).setStackInSlot(1, TaczBridgeGameTests.ammo(AmmoClass.PISTOL, 20));
        // Setting reloadTimestamp marks the data holder as being in one particular reload, which
        // the consume calls can use.
        com.tacz.guns.api.entity.IGunOperator.fromLivingEntity(p).getDataHolder().reloadTimestamp = 4242L;

        // Asking for 1 round with a full magazine and 20 loose rounds present takes a single loose
        // round and leaves the 15-round magazine alone, so a small request does not swap
        // magazines.
        helper.assertValueEqual(api(p).consumeAmmoFromPlayer(1), 1, "one loose round");
        helper.assertValueEqual(MagazineItem.contents(AmmoPouch.of(p).getStackInSlot(0))
                        .map(MagazineContents::rounds), java.util.Optional.of(15),
                "magazine untouched");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void secondConsumeInSameReloadDoesNotSwap(GameTestHelper helper) {
        ServerPlayer p = withGlock(helper, 5);
        InsertedMagazine.set(p.getMainHandItem(), GLOCK_MAG);
        AmmoPouch.of(p).setStackInSlot(0, MagazineItem.create(GLOCK_MAG.withRounds(15)));
        AmmoPouch.of(p).setStackInSlot(1, MagazineItem.create(GLOCK_MAG.withRounds(14)));
        com.tacz.guns.api.entity.IGunOperator.fromLivingEntity(p).getDataHolder().reloadTimestamp = 777L;

        // Asking for 10 swaps in the full 15-round magazine and returns 15; a second call under
        // the same reloadTimestamp returns 0 and must leave the 14-round magazine in the pouch.
        helper.assertValueEqual(api(p).consumeAmmoFromPlayer(10), 15, "first call swaps");
        helper.assertValueEqual(api(p).consumeAmmoFromPlayer(15), 0, "second call in same reload does nothing");
        boolean secondLeft = false;
        // Scans twelve pouch slots rather than slot 1 alone, so the check passes wherever the
        // 14-round magazine sits.
        for (int i = 0; i < 12; i++) {
            secondLeft |= MagazineItem.contents(AmmoPouch.of(p).getStackInSlot(i))
                    .map(c -> c.rounds() == 14).orElse(false);
        }
        helper.assertTrue(secondLeft, "second magazine still in pouch");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void dropAllAmmoReturnsInsertedMagazine(GameTestHelper helper) {
        // dropAllAmmo on a marked gun holding 9 rounds is expected to return a magazine with those
        // 9 rounds, empty the gun and clear the marker.
        ServerPlayer p = withGlock(helper, 9);
        net.minecraft.world.item.ItemStack glock = p.getMainHandItem();
        InsertedMagazine.set(glock, GLOCK_MAG);

        ((IGun) glock.getItem()).dropAllAmmo(p, glock);

        helper.assertValueEqual(magazinesIn(p, 9), 1, "magazine with 9 rounds returned");
        helper.assertValueEqual(((IGun) glock.getItem()).getCurrentAmmoCount(glock), 0, "gun emptied");
        helper.assertTrue(InsertedMagazine.get(glock).isEmpty(), "no magazine inserted anymore");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }
}
