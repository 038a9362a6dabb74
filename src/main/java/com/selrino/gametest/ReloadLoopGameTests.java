package com.selrino.gametest;

import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.item.IAmmoBox;
import com.tacz.guns.api.item.gun.AbstractGunItem;
import com.selrino.SelriNo;
import com.selrino.ammo.AmmoClass;
import com.selrino.magazine.AmmoBeltItem;
import com.selrino.magazine.MagazineContents;
import com.selrino.magazine.SpeedloaderItem;
import com.selrino.pouch.AmmoPouch;
import com.selrino.pouch.PouchAccess;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * An empty gun reloaded from the pouch or the inventory must end up loaded and able to shoot.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class ReloadLoopGameTests {

    /**
     * Draw, wait for the empty gun to reload out of the pouch or the inventory, and shoot.
     * The shot is the proof the reload is real: the gun is empty beforehand and nothing
     * else feeds it.
     *
     * <p>The shot waits until a reload has finished, and only one shot is fired. At most
     * three reloads are started.
     */
    static void reloadThenShoot(GameTestHelper helper, String gunId, AmmoClass ammo, int ammoStack, boolean fromPouch) {
        ServerPlayer shooter = TestPlayers.survival(helper);
        shooter.setItemInHand(InteractionHand.MAIN_HAND, TaczBridgeGameTests.gun(gunId, 0));
        if (fromPouch) {
            PouchAccess.unlock(shooter);
            AmmoPouch.of(shooter).setStackInSlot(0, TaczBridgeGameTests.ammo(ammo, ammoStack));
        } else {
            shooter.getInventory().setItem(9, TaczBridgeGameTests.ammo(ammo, ammoStack));
        }
        IGunOperator operator = IGunOperator.fromLivingEntity(shooter);
        operator.initialData();
        operator.draw(shooter::getMainHandItem);

        // Single-element arrays because the tick lambda may only capture effectively final locals;
        // they carry state from one tick to the next.
        int[] reloads = {0};
        boolean[] wasReloading = {false};
        String[] shootResult = {null};

        helper.onEachTick(() -> {
            RealTime.sleep(25L);
            // Ticks the player by hand once per test tick; the reload state below is read after
            // this tick.
            shooter.doTick();
            boolean reloading = operator.getDataHolder().reloadStateType.isReloading();
            // Once a reload has finished and the gun holds rounds, fire once.
            if (wasReloading[0] && !reloading && shootResult[0] == null
                    && SpeedloaderGameTests.total(shooter) > 0) {
                // Pitch 0, current yaw. The result is kept by name, and once it is non-null no
                // second shot is fired. wasReloading holds last tick's state, so this fires on the
                // first tick after a reload ends.
                shootResult[0] = operator.shoot(() -> 0.0F, shooter::getYRot).name();
            }
            // Runs after the shot check in the same tick. A reload starts only when the draw
            // cooldown has run out and the gun holds no rounds. If a shot empties the gun, another
            // reload may start here, up to three in all.
            if (!reloading && operator.getSynDrawCoolDown() == 0L && SpeedloaderGameTests.total(shooter) == 0 && reloads[0] < 3) {
                operator.reload();
                // Count only reloads that TacZ actually entered.
                if (operator.getDataHolder().reloadStateType.isReloading()) {
                    reloads[0]++;
                }
            }
            // Stored last, so the next tick compares against this tick's state.
            wasReloading[0] = reloading;
        });
        // Retried every tick until it passes or the 500-tick timeout runs out. The assertions
        // throw until a shot has been taken, so the player is removed only on the passing attempt.
        // The line is logged on every attempt.
        helper.succeedWhen(() -> {
            int loaded = SpeedloaderGameTests.total(shooter);
            SelriNo.LOGGER.info("RELOADLOOP {} pouch={} loaded={} reloads={} shot={}", gunId, fromPouch, loaded, reloads[0], shootResult[0]);
            helper.assertTrue(shootResult[0] != null, gunId + " loaded after reload (" + loaded + ", reloads " + reloads[0] + ")");
            // Compared by name because the result was stored as a string.
            helper.assertValueEqual(shootResult[0], ShootResult.SUCCESS.name(), gunId + " shoots after reload");
            TestPlayers.remove(helper, shooter);
        });
    }

    /**
     * 500 ticks leave room for the draw cooldown and up to three reloads before the single shot.
     */
    @GameTest(template = "platform", timeoutTicks = 500)
    public static void m870FromPouch(GameTestHelper helper) {
        reloadThenShoot(helper, "m870", AmmoClass.SHOTGUN, 10, true);
    }

    @GameTest(template = "platform", timeoutTicks = 500)
    public static void m870FromInventory(GameTestHelper helper) {
        reloadThenShoot(helper, "m870", AmmoClass.SHOTGUN, 10, false);
    }

    @GameTest(template = "platform", timeoutTicks = 500)
    public static void m320FromPouch(GameTestHelper helper) {
        reloadThenShoot(helper, "m320", AmmoClass.GRENADE, 3, true);
    }

    @GameTest(template = "platform", timeoutTicks = 500)
    public static void m320FromInventory(GameTestHelper helper) {
        reloadThenShoot(helper, "m320", AmmoClass.GRENADE, 3, false);
    }

    @GameTest(template = "platform", timeoutTicks = 500)
    public static void m1897FromPouch(GameTestHelper helper) {
        reloadThenShoot(helper, "m1897", AmmoClass.SHOTGUN, 10, true);
    }

    @GameTest(template = "platform", timeoutTicks = 500)
    public static void rhinoFromPouch(GameTestHelper helper) {
        reloadThenShoot(helper, "rhino357", AmmoClass.PISTOL, 12, true);
    }

    @GameTest(template = "platform", timeoutTicks = 500)
    public static void rpgFromPouch(GameTestHelper helper) {
        reloadThenShoot(helper, "rpg7", AmmoClass.ROCKET, 2, true);
    }

    /**
     * An EMPTY speedloader must never pass as ammo.
     */
    @GameTest(template = "platform")
    public static void emptySpeedloaderIsNoAmmo(GameTestHelper helper) {
        ServerPlayer shooter = TestPlayers.survival(helper);
        ItemStack gun = TaczBridgeGameTests.gun("m870", 0);
        shooter.setItemInHand(InteractionHand.MAIN_HAND, gun);
        // Capacity 5, rounds 0. An item is present in slot 9, so only its contents can keep it
        // from counting as ammo.
        shooter.getInventory().setItem(9, SpeedloaderItem.create(new MagazineContents(AmmoClass.SHOTGUN.ammoId(), 5, 0)));
        AbstractGunItem gunItem = (AbstractGunItem) gun.getItem();
        helper.assertFalse(gunItem.canReload(shooter, gun), "no reload with only an empty speedloader");
        // and the empty speedloader is no ammo box for the gun either
        ItemStackHolder.check(helper, shooter);
        TestPlayers.remove(helper, shooter);
        helper.succeed();
    }

    /** An empty belt is no ammo for a minigun. */
    @GameTest(template = "platform")
    public static void emptyBeltIsNoAmmo(GameTestHelper helper) {
        ServerPlayer shooter = TestPlayers.survival(helper);
        ItemStack gun = TaczBridgeGameTests.gun("minigun", 0);
        shooter.setItemInHand(InteractionHand.MAIN_HAND, gun);
        // The belt holds zero rounds.
        shooter.getInventory().setItem(9, AmmoBeltItem.create(AmmoClass.RIFLE.ammoId(), 0));
        AbstractGunItem gunItem = (AbstractGunItem) gun.getItem();
        helper.assertFalse(gunItem.hasInventoryAmmo(shooter, gun, true), "empty belt is no ammo");
        TestPlayers.remove(helper, shooter);
        helper.succeed();
    }

    /** Isolates the box check so the assertion names it, not the surrounding calls. */
    static final class ItemStackHolder {
        static void check(GameTestHelper helper, ServerPlayer shooter) {
            ItemStack slot = shooter.getInventory().getItem(9);
            // The cast assumes the slot-9 item implements IAmmoBox. Anything else throws
            // ClassCastException before the assertion is reached.
            IAmmoBox box = (IAmmoBox) slot.getItem();
            helper.assertFalse(box.isAmmoBoxOfGun(shooter.getMainHandItem(), slot),
                    "empty speedloader is no ammo box for TacZ");
        }
    }
}
