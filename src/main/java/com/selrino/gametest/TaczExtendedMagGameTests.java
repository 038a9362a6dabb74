package com.selrino.gametest;

import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.builder.AttachmentItemBuilder;
import com.selrino.SelriNo;
import com.selrino.ammo.AmmoClass;
import com.selrino.compat.NoExtendedMags;
import com.selrino.config.TmConfig;
import com.selrino.magazine.FeedItem;
import com.selrino.magazine.MagazineContents;
import com.selrino.magazine.MagazineItem;
import com.selrino.magazine.MagazineSpec;

import java.util.Optional;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Extended magazines of this mod in TACZ guns, and the removal of TACZ's own
 * extended magazine attachments.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class TaczExtendedMagGameTests {

    // ------------------------------------------------ end to end, real reload

    /**
     * A plain Glock is reloaded from an extended magazine through the real TACZ
     * operator, fires once, and is then emptied; the magazine has to come back
     * with its extension and the rounds that were left in it.
     */
    @GameTest(template = "platform", timeoutTicks = 500)
    public static void extendedMagazineRealReloadPlainGlock(GameTestHelper helper) {
        // A plain Glock has no attachment, so the gun reports the base 15 rounds, and one
        // extension makes the magazine larger than the gun's own.
        reloadShootAndRemoveAttachment(helper, null, 15, 1);
    }

    /**
     * gunCapacity is the capacity MagazineSpec must report once the attachment is on. The test
     * magazine is always a full 15-round pistol magazine, extended the given number of times. The
     * player is removed only on success.
     */
    static void reloadShootAndRemoveAttachment(GameTestHelper helper, String attachment,
                                               int gunCapacity, int extensions) {
        ServerPlayer p = TestPlayers.survival(helper);
        ItemStack glock = TaczBridgeGameTests.gun("glock_17", 0);
        IGun iGun = (IGun) glock.getItem();

        // optional TACZ attachment, which may change the gun's capacity
        if (attachment != null) {
            iGun.installAttachment(p.registryAccess(), glock,
                    AttachmentItemBuilder.create().setId(TaczBridgeGameTests.tacz(attachment)).build());
        }
        p.setItemInHand(InteractionHand.MAIN_HAND, glock);
        helper.assertValueEqual(MagazineSpec.forGun(p.getMainHandItem()).map(MagazineContents::capacity).orElse(-1),
                gunCapacity, "TacZ attachment " + attachment + " sets the gun capacity");
        // a full 15-round pistol magazine, extended the requested number of times
        MagazineContents mag = new MagazineContents(AmmoClass.PISTOL.ammoId(), 15, 0);
        // Each call extends once, so zero extensions leaves the base 15-round magazine.
        for (int i = 0; i < extensions; i++) mag = mag.extended();
        int magRounds = mag.capacity();
        // The magazine is loaded to its full extended capacity. It goes in slot 9, outside the
        // hotbar slots 0 to 8, so it is never the held item.
        p.getInventory().setItem(9, MagazineItem.create(mag.withRounds(magRounds)));

        IGunOperator op = IGunOperator.fromLivingEntity(p);
        // The operator data is initialised before the draw. The draw starts the cooldown that the
        // tick callback waits out before reloading.
        op.initialData();
        op.draw(p::getMainHandItem);

        // These are one-element arrays because the tick lambda can only capture effectively final
        // locals but has to update them.
        boolean[] reloaded = {false};
        boolean[] wasReloading = {false};
        String[] shot = {null};          // null until the first post-reload shot
        int[] afterReload = {-1};
        int[] afterShot = {-1};

        helper.onEachTick(() -> {
            RealTime.sleep(25);
            // Ticks the player by hand so the TACZ draw and reload timers advance.
            p.doTick();
            boolean reloading = op.getDataHolder().reloadStateType.isReloading();
            // the reload has just finished: count, fire once, count again
            if (wasReloading[0] && !reloading && shot[0] == null) {
                // Runs once, on the tick after reloading goes from true to false; the shot[0]
                // check keeps it from firing again.
                afterReload[0] = SpeedloaderGameTests.total(p);
                shot[0] = op.shoot(() -> 0.0f, () -> p.getYRot()).name();
                afterShot[0] = SpeedloaderGameTests.total(p);
            }
            // start the reload once the gun is drawn
            if (!reloaded[0] && !reloading && op.getSynDrawCoolDown() == 0) {
                // This is retried on later ticks until the reload actually starts, because
                // reloaded is set only from the resulting state.
                op.reload();
                reloaded[0] = op.getDataHolder().reloadStateType.isReloading();
            }
            // This must be the last step, so the next tick compares against this tick's state and
            // sees the falling edge.
            wasReloading[0] = reloading;
        });
        // The block is rerun until every assertion passes or the 500-tick timeout ends. Until the
        // reload has finished, the first assertion keeps it waiting.
        helper.succeedWhen(() -> {
            helper.assertTrue(shot[0] != null, "reload finished");
            SelriNo.LOGGER.info("XMAG {} gun={} magazine={} afterReload={} shot={} afterShot={}",
                    attachment, gunCapacity, magRounds, afterReload[0], shot[0], afterShot[0]);
            helper.assertValueEqual(afterReload[0], magRounds,
                    "all rounds of the extended magazine in the gun");
            helper.assertValueEqual(shot[0], ShootResult.SUCCESS.name(), "gun fires");
            helper.assertValueEqual(afterShot[0], magRounds - 1, "one round fired");

            // now the attachment, if any, comes off and the gun is emptied
            ItemStack held = p.getMainHandItem();
            // This is read before the attachment comes off and the ammo is dropped, so it is the
            // count the returned magazine must carry.
            int inMagazine = iGun.getCurrentAmmoCount(held);
            if (attachment != null) {
                iGun.unloadAttachment(p.registryAccess(), held, AttachmentType.EXTENDED_MAG);
            }
            iGun.dropAllAmmo(p, held);

            // the magazine is back, extension and all, and still the plain Glock's
            Optional<MagazineContents> back = Optional.empty();
            // Every slot is scanned and the last match wins. Stacks holding a FeedItem are skipped
            // even when they report magazine contents.
            for (int slot = 0; slot < p.getInventory().getContainerSize(); slot++) {
                Optional<MagazineContents> c = MagazineItem.contents(p.getInventory().getItem(slot));
                if (c.isPresent() && !(p.getInventory().getItem(slot).getItem() instanceof FeedItem)) {
                    back = c;
                }
            }
            helper.assertTrue(back.isPresent(), "magazine returned when the attachment is removed");
            helper.assertValueEqual(back.get().capacity(), magRounds, "returned magazine keeps its extension");
            // Extending must leave the base capacity alone, so the magazine still matches the
            // 15-round gun.
            helper.assertValueEqual(back.get().baseCapacity(), 15, "returned magazine still fits the plain Glock");
            helper.assertValueEqual(back.get().rounds(), inMagazine, "rounds left in the magazine come back with it");
            helper.assertValueEqual(iGun.getCurrentAmmoCount(held), 0, "gun magazine well empty");
            TestPlayers.remove(helper, p);
        });
    }

    // ---------------------------------------------------------------- removal

    /**
     * TACZ extended magazines can no longer be installed, have no effect when
     * already installed, and no recipe makes one; ammo mods in the same slot are
     * not affected.
     */
    @GameTest(template = "platform")
    public static void taczExtendedMagIsRemoved(GameTestHelper helper) {
        // The test relies on the default config; installAsInOldWorld puts the setting back
        // afterwards.
        helper.assertTrue(NoExtendedMags.enabled(), "removal is on by default");
        ServerPlayer p = TestPlayers.survival(helper);
        ItemStack glock = TaczBridgeGameTests.gun("glock_17", 0);
        IGun iGun = (IGun) glock.getItem();

        ItemStack ext = AttachmentItemBuilder.create().setId(TaczBridgeGameTests.tacz("light_extended_mag_1")).build();
        helper.assertTrue(NoExtendedMags.isExtendedMag(ext), "recognised as extended magazine");
        helper.assertFalse(iGun.allowAttachment(glock, ext), "cannot be installed any more");

        ItemStack fmj = AttachmentItemBuilder.create().setId(TaczBridgeGameTests.tacz("ammo_mod_fmj")).build();
        helper.assertFalse(NoExtendedMags.isExtendedMag(fmj), "ammo mods (same slot) are not affected");
        helper.assertTrue(helper.getLevel().getRecipeManager()
                        .byKey(TaczBridgeGameTests.tacz("attachments/ammo_mod_fmj")).isPresent(),
                "ammo mod recipe stays");

        // an attachment already installed has no effect either
        installAsInOldWorld(p, glock, ext);
        helper.assertValueEqual(iGun.getAttachmentId(glock, AttachmentType.EXTENDED_MAG),
                TaczBridgeGameTests.tacz("light_extended_mag_1"), "really installed");
        // The attachment is installed, yet the capacity stays at the plain Glock's 15.
        helper.assertValueEqual(MagazineSpec.forGun(glock).map(MagazineContents::capacity).orElse(-1),
                15, "an installed one has no effect");

        // no recipe produces one; recipes whose result cannot be computed without
        // a crafting input are skipped
        ServerLevel level = helper.getLevel();
        for (RecipeHolder<?> holder : level.getRecipeManager().getRecipes()) {
            ItemStack out;
            // Recipes that throw while computing a result without a crafting input are skipped,
            // not failed.
            try { out = holder.value().getResultItem(level.registryAccess()); }
            catch (RuntimeException e) { continue; }
            helper.assertFalse(NoExtendedMags.isExtendedMag(out),
                    "no recipe makes an extended magazine: " + holder.id());
        }

        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /**
     * Installs an attachment with the removal setting turned off for the call,
     * as it could have been installed before the setting existed.
     */
    static void installAsInOldWorld(ServerPlayer p, ItemStack gun, ItemStack attachment) {
        // The finally block restores the previous value even if the install throws, so later tests
        // see the setting unchanged.
        ModConfigSpec.BooleanValue setting = TmConfig.REMOVE_TACZ_EXTENDED_MAGS;
        boolean was = setting.get();
        setting.set(false);
        try {
            ((IGun) gun.getItem()).installAttachment(p.registryAccess(), gun, attachment);
        } finally {
            setting.set(was);
        }
    }

}
