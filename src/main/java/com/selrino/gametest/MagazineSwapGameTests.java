/*
 * Game tests for which magazines a gun accepts and where magazines are taken from and returned to.
 * They check the rifle size list, and that the rpk rejects a BOX-form magazine but accepts a
 * 30-round rifle one. They also check that an ejected magazine keeps the gun's rounds and goes to
 * the inventory while the pouch is locked, and that magazine picking prefers the inventory to the
 * pouch. The rest confirm that magazines cannot be filled by clicking or by use, and check what
 * MagazineSpec builds for a gun. magazineRounds reports the fullest inventory magazine of one ammo
 * type.
 */
package com.selrino.gametest;

import com.tacz.guns.api.item.IGun;
import com.selrino.ammo.AmmoClass;
import com.selrino.magazine.InsertedMagazine;
import com.selrino.magazine.MagazineContents;
import com.selrino.magazine.MagazineForm;
import com.selrino.magazine.MagazineItem;

import java.util.Optional;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class MagazineSwapGameTests {

    static net.minecraft.resources.ResourceLocation tacz(String p) {
        return net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("tacz", p);
    }

    /**
     * Returns the highest round count among main-inventory magazines with the given ammo id, or -1
     * if there are none; pouch slots are not scanned.
     */
    static int magazineRounds(net.minecraft.world.entity.player.Player p,
                              net.minecraft.resources.ResourceLocation ammo) {
        int best = -1;
        for (net.minecraft.world.item.ItemStack s : p.getInventory().items) {
            Optional<MagazineContents> c = MagazineItem.contents(s);
            if (c.isPresent() && c.get().ammoId().equals(ammo)) best = Math.max(best, c.get().rounds());
        }
        return best;
    }

    @GameTest(template = "platform")
    public static void fewSizesAndRpkTakesTheAkMagazine(GameTestHelper helper) {
        // Rifle ammo is expected to have exactly the capacities 30 and 75, in that order.
        java.util.List<Integer> sizes = com.selrino.magazine.MagazineSizes.sizes(AmmoClass.RIFLE.ammoId());
        helper.assertValueEqual(sizes, java.util.List.of(30, 75), "assault rifle sizes");

        ServerPlayer p = TestPlayers.survival(helper);
        net.minecraft.world.item.ItemStack rpk = TaczBridgeGameTests.gun("rpk", 0);
        p.setItemInHand(InteractionHand.MAIN_HAND, rpk);
        // A full 75-round magazine in BOX form must be rejected by the rpk; the same ammo in a
        // 30-capacity magazine without a form set is accepted below.
        p.getInventory().setItem(5, MagazineItem.create(new MagazineContents(
                AmmoClass.RIFLE.ammoId(), 75, 75).withForm(MagazineForm.BOX)));
        helper.assertFalse(com.selrino.magazine.MagazineReload.canReload(p, rpk), "no machine gun box in the RPK");

        p.getInventory().setItem(5, MagazineItem.create(
                new MagazineContents(AmmoClass.RIFLE.ammoId(), 30, 30)));
        helper.assertValueEqual(com.selrino.magazine.MagazineReload.swap(p, rpk), 30, "the AK magazine goes in");
        // form() is compared as a string, and a rifle magazine created without withForm is
        // expected to sit in the gun with form "rifle".
        helper.assertValueEqual(InsertedMagazine.get(rpk).map(MagazineContents::form).orElse(""), "rifle", "the AK magazine sits in the RPK");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void ejectedMagazineKeepsItsRounds(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        net.minecraft.world.item.ItemStack glock = TaczBridgeGameTests.gun("glock_17", 5);
        // The marker says 0 rounds while the gun holds 5; the returned magazine is expected to
        // hold 5, taking its count from the gun.
        InsertedMagazine.set(glock, new MagazineContents(AmmoClass.PISTOL.ammoId(), 15, 0));
        p.setItemInHand(InteractionHand.MAIN_HAND, glock);
        p.getInventory().setItem(5, MagazineItem.create(
                new MagazineContents(AmmoClass.PISTOL.ammoId(), 15, 15)));

        // A new survival player's pouch is locked, so the old magazine has to go to the main
        // inventory; since magazineRounds takes the maximum, a result of 5 also shows that the
        // 15-round magazine left the inventory.
        helper.assertFalse(com.selrino.pouch.PouchAccess.unlocked(p), "no pouch");
        helper.assertValueEqual(com.selrino.magazine.MagazineReload.swap(p, glock), 15, "full magazine inserted");
        int rounds = magazineRounds(p, AmmoClass.PISTOL.ammoId());
        helper.assertValueEqual(rounds, 5, "old magazine with 5 rounds back in the inventory");
        helper.assertTrue(com.selrino.pouch.AmmoPouch.of(p).getStackInSlot(0).isEmpty(),
                "nothing hidden in the locked pouch");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void inventoryMagazineBeforePouch(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        // With the pouch unlocked, a full pouch magazine competes with a 10-round inventory
        // magazine, and pick must choose the inventory one.
        com.selrino.pouch.PouchAccess.unlock(p);
        net.minecraft.world.item.ItemStack glock = TaczBridgeGameTests.gun("glock_17", 0);
        p.setItemInHand(InteractionHand.MAIN_HAND, glock);
        com.selrino.pouch.AmmoPouch.of(p).setStackInSlot(0, MagazineItem.create(
                new MagazineContents(AmmoClass.PISTOL.ammoId(), 15, 15)));
        p.getInventory().setItem(5, MagazineItem.create(
                new MagazineContents(AmmoClass.PISTOL.ammoId(), 15, 10)));

        java.util.Optional<com.selrino.magazine.MagazineFinder.Pick> pick =
                com.selrino.magazine.MagazineFinder.pick(p, AmmoClass.PISTOL.ammoId(), 15);
        helper.assertTrue(pick.isPresent() && !pick.get().fromPouch() && pick.get().rounds() == 10,
                "inventory first, even with fewer rounds");
        // nextFromPouch is false while an inventory magazine exists and becomes true once slot 5
        // is cleared and only the pouch magazine remains.
        helper.assertFalse(com.selrino.magazine.MagazineReload.nextFromPouch(p, glock), "no pouch delay");

        p.getInventory().setItem(5, net.minecraft.world.item.ItemStack.EMPTY);
        helper.assertTrue(com.selrino.magazine.MagazineReload.nextFromPouch(p, glock), "then from the pouch");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void magazineIsNotFilledByHand(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        net.minecraft.world.item.ItemStack mag = MagazineItem.create(
                new MagazineContents(AmmoClass.PISTOL.ammoId(), 15, 0));
        net.minecraft.world.item.ItemStack ammo = TaczBridgeGameTests.ammo(AmmoClass.PISTOL, 30);
        // A one-slot SimpleContainer gives overrideOtherStackedOnMe a real slot to act on.
        net.minecraft.world.inventory.Slot slot = new net.minecraft.world.inventory.Slot(
                new net.minecraft.world.SimpleContainer(1), 0, 0, 0);
        slot.set(mag);

        // Right-click stacking of 30 cartridges onto an empty magazine must return false and leave
        // both stacks unchanged.
        boolean handled = mag.getItem().overrideOtherStackedOnMe(mag, ammo, slot,
                net.minecraft.world.inventory.ClickAction.SECONDARY, p, net.minecraft.world.entity.SlotAccess.NULL);
        helper.assertFalse(handled, "clicking cartridges onto a magazine does nothing special");
        helper.assertValueEqual(MagazineItem.contents(mag).get().rounds(), 0, "magazine still empty");
        helper.assertValueEqual(ammo.getCount(), 30, "cartridges untouched");

        p.getInventory().setItem(0, ammo);
        p.setItemInHand(InteractionHand.MAIN_HAND, mag);
        // Using a magazine held in hand, with cartridges in the inventory, must not start item
        // use.
        mag.use(helper.getLevel(), p, InteractionHand.MAIN_HAND);
        helper.assertFalse(p.isUsingItem(), "right-click does not start filling");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void craftedMagazineUsesTheSizeGroup(GameTestHelper helper) {
        net.minecraft.world.item.ItemStack glock = TaczBridgeGameTests.gun("glock_17", 0);
        // magazineFor builds the gun's magazine from its size group, giving capacity 15; fits is
        // then called with the gun's 0 rounds plus 15, that is 15, and must accept pistol ammo.
        Optional<MagazineContents> mag = com.selrino.magazine.MagazineSpec.magazineFor(glock);
        helper.assertTrue(mag.isPresent(), "glock has a magazine");
        helper.assertValueEqual(mag.get().capacity(), 15, "size group");
        helper.assertTrue(mag.get().fits(AmmoClass.PISTOL.ammoId(),
                ((IGun) glock.getItem()).getCurrentAmmoCount(glock) + 15), "fits the glock");
        helper.succeed();
    }

}
