/*
 * Game tests check that the lonetrail gun is set up for sniper ammo, one round at a time, with a
 * sniper casing, and that magazine-fed guns reload from a full magazine in the inventory. The
 * lonetrail test only reads gun data and the casing lookup, so it finishes without any ticks. The
 * shared reload helper spawns a survival player holding an empty gun, with the magazine in slot 5,
 * and draws the gun. A per-tick loop ticks the player and keeps calling reload until the reload
 * state reports reloading. succeedWhen then polls the gun's round count, slot 5 and the inserted
 * magazine until all three agree.
 */
package com.selrino.gametest;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.selrino.ammo.AmmoClass;
import com.selrino.ammo.CasingType;
import com.selrino.casing.CasingEjector;
import com.selrino.magazine.InsertedMagazine;
import com.selrino.magazine.MagazineContents;
import com.selrino.magazine.MagazineForm;
import com.selrino.magazine.MagazineItem;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The Lone Trail fires sniper ammo one round at a time, and magazine-fed guns reload
 * from a magazine in the inventory.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class LonetrailAndReloadGameTests {

    @GameTest(template = "platform", batch = "tracer_and_reload")
    public static void lonetrailFiresSniperAmmoOneAtATime(GameTestHelper helper) {
        // orElseThrow makes the test fail at once if the gun index has no entry for this id.
        GunData data = TimelessAPI.getCommonGunIndex(TaczBridgeGameTests.tacz("lonetrail"))
                .orElseThrow().getGunData();
        helper.assertValueEqual(data.getAmmoId(), AmmoClass.SNIPER.ammoId(), "sniper ammo");
        // An ammo amount of 1 is the gun's capacity, so each shot is followed by a reload.
        helper.assertValueEqual(data.getAmmoAmount(), 1, "still a single shot");

        var held = TaczBridgeGameTests.gun("lonetrail", 1);
        // orElse(null) turns a gun with no casing into a failed comparison with a readable message
        // instead of a NoSuchElementException.
        helper.assertValueEqual(CasingEjector.casingOf(helper.getLevel(), held).orElse(null),
                CasingType.SNIPER, "throws a sniper casing");
        helper.succeed();
    }

    /**
     * The gun must reload from a full magazine of the given form in the player's inventory: all
     * its rounds end up in the gun, the magazine leaves the inventory and is inserted in the gun.
     */
    static void reloadsWithItsMagazine(GameTestHelper helper, String gunId, AmmoClass ammo,
                                       MagazineForm form, int size) {
        var player = TestPlayers.survival(helper);
        // The gun starts empty, so every round counted after reloading came from the magazine.
        player.setItemInHand(InteractionHand.MAIN_HAND, TaczBridgeGameTests.gun(gunId, 0));
        // Slot 5 must match the slot checked for emptiness below. Passing size twice gives a full
        // magazine of the given form.
        player.getInventory().setItem(5, MagazineItem.create(
                new MagazineContents(ammo.ammoId(), size, size).withForm(form)));

        // The operator is initialised and the gun drawn before any tick runs, because the loop
        // below only tries to reload once the draw cooldown reads 0.
        IGunOperator op = IGunOperator.fromLivingEntity(player);
        op.initialData();
        op.draw(player::getMainHandItem);

        // This is a one-element array so the tick lambda can change it. Reload is retried every
        // tick until the reload state reports reloading, and then never called again.
        boolean[] reloading = {false};
        helper.onEachTick(() -> {
            RealTime.sleep(25);
            // The player is ticked here once per test tick, so the draw cooldown checked below can
            // count down.
            player.doTick();
            // Reload once the draw cooldown has run out.
            if (!reloading[0] && op.getSynDrawCoolDown() == 0) {
                op.reload();
                // A refused reload leaves the flag false, so the next tick tries again; once the
                // flag is true, reload is never called a second time.
                reloading[0] = op.getDataHolder().reloadStateType.isReloading();
            }
        });
        helper.succeedWhen(() -> {
            ItemStack gun = player.getMainHandItem();
            // The cast assumes the main hand still holds a gun; a ClassCastException just fails
            // this polling run.
            IGun iGun = (IGun) gun.getItem();
            // The chambered round counts toward the total. A 30-round magazine can end as 29
            // counted rounds plus one in the barrel, which still equals size.
            int inGun = iGun.getCurrentAmmoCount(gun) + (iGun.hasBulletInBarrel(gun) ? 1 : 0);
            // For the RPK size is 30, so any split between the counted rounds and the barrel has
            // to add up to 30.
            helper.assertValueEqual(inGun, size,
                    gunId + " rounds in the gun after reloading with its magazine");
            helper.assertTrue(player.getInventory().getItem(5).isEmpty(), "the magazine left the inventory");
            // Together with the empty slot, this shows the magazine moved into the gun rather than
            // being emptied and left behind.
            helper.assertTrue(InsertedMagazine.get(gun).isPresent(), "magazine inserted");
            // succeedWhen reruns this block until every assertion passes, so the player is removed
            // only on that passing run.
            TestPlayers.remove(helper, player);
        });
    }

    /**
     * The 600-tick timeout covers the draw and the reload; if succeedWhen has not passed by then,
     * the test fails.
     */
    @GameTest(template = "platform", timeoutTicks = 600, batch = "tracer_and_reload")
    public static void rpkReloadsWithItsMagazine(GameTestHelper helper) {
        // 30 matches the RPK capacity that rpkAndAa12TakeNormalMagazines asserts.
        reloadsWithItsMagazine(helper, "rpk", AmmoClass.RIFLE, MagazineForm.RIFLE, 30);
    }

    @GameTest(template = "platform", timeoutTicks = 600, batch = "tracer_and_reload")
    public static void aa12ReloadsWithItsMagazine(GameTestHelper helper) {
        // 8 matches the single shotgun magazine size, so the reload fills the AA-12 completely.
        reloadsWithItsMagazine(helper, "aa12", AmmoClass.SHOTGUN, MagazineForm.SHOTGUN, 8);
    }
}
