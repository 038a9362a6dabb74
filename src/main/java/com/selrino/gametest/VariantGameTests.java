/*
 * Game tests that follow an ammunition variant from cartridge stacks in the pouch, through
 * magazines and the gun's recorded round list, into fired bullets and ejected casings. Ammo-path
 * tests call the mod's helpers directly and compare GunRounds lists, whose first entry is the next
 * round to fire. Combat-path tests drive the gun library's operator every tick until it shoots.
 * They then read the spawned bullet's modifiers through the EntityKineticBulletAccessor mixin, or
 * look for casing items dropped near the player. withGun gives a new survival player the named gun
 * with the given round count in the main hand.
 */
package com.selrino.gametest;

import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.event.common.GunFireEvent;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.item.ModernKineticGunScriptAPI;
import com.selrino.ammo.AmmoClass;
import com.selrino.ammo.AmmoVariant;
import com.selrino.ammo.AmmoVariants;
import com.selrino.combat.GunRounds;
import com.selrino.combat.ShotContext;
import com.selrino.magazine.InsertedMagazine;
import com.selrino.magazine.MagazineContents;
import com.selrino.magazine.MagazineItem;
import com.selrino.magazine.MagazineReload;
import com.selrino.mixin.EntityKineticBulletAccessor;
import com.selrino.pouch.AmmoPouch;
import com.selrino.pouch.PouchAccess;
import com.selrino.registry.ModItems;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class VariantGameTests {

    static ServerPlayer withGun(GameTestHelper helper, String id, int rounds) {
        ServerPlayer p = TestPlayers.survival(helper);
        p.setItemInHand(InteractionHand.MAIN_HAND, TaczBridgeGameTests.gun(id, rounds));
        return p;
    }

    // -- ammo path ----------------------------------------------------------------

    @GameTest(template = "platform")
    public static void firingPopsVariantFromGun(GameTestHelper helper) {
        ServerPlayer p = withGun(helper, "glock_17", 2);
        // Two variants to match the two rounds loaded by withGun. The list is in firing order, so
        // armor-piercing goes first.
        GunRounds.set(p.getMainHandItem(), List.of(AmmoVariant.ARMOR_PIERCING, AmmoVariant.STANDARD));
        // The fire event is posted by hand on the server side without a real shot, which exercises
        // only the handler that pops the head of the list into ShotContext.
        NeoForge.EVENT_BUS.post(new GunFireEvent(p, p.getMainHandItem(), LogicalSide.SERVER));

        helper.assertValueEqual(ShotContext.current(p), AmmoVariant.ARMOR_PIERCING, "shot uses first round");
        helper.assertValueEqual(GunRounds.get(p.getMainHandItem()), List.of(AmmoVariant.STANDARD), "round removed from gun");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void magazineSwapCarriesVariants(GameTestHelper helper) {
        ServerPlayer p = withGun(helper, "glock_17", 0);
        // ofFiringOrder takes the variants in the order they will fire. swap must return the
        // number of rounds moved, 3 here, and copy that order onto the gun unchanged.
        MagazineContents mag = MagazineContents.ofFiringOrder(AmmoClass.PISTOL.ammoId(), 15,
                List.of(AmmoVariant.INCENDIARY, AmmoVariant.MATCH, AmmoVariant.STANDARD));
        AmmoPouch.of(p).setStackInSlot(0, MagazineItem.create(mag));

        helper.assertValueEqual(MagazineReload.swap(p, p.getMainHandItem()), 3, "three rounds loaded");
        helper.assertValueEqual(GunRounds.get(p.getMainHandItem()),
                List.of(AmmoVariant.INCENDIARY, AmmoVariant.MATCH, AmmoVariant.STANDARD), "gun keeps magazine order");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void returnedMagazineKeepsRemainingVariants(GameTestHelper helper) {
        ServerPlayer p = withGun(helper, "glock_17", 2);
        PouchAccess.unlock(p);
        ItemStack glock = p.getMainHandItem();
        // The gun is marked as holding an inserted pistol magazine while its round list is set
        // separately. returnInserted then has to rebuild the magazine in pouch slot 0 from the two
        // rounds still listed on the gun.
        InsertedMagazine.set(glock, new MagazineContents(AmmoClass.PISTOL.ammoId(), 17, 0));
        GunRounds.set(glock, List.of(AmmoVariant.ARMOR_PIERCING, AmmoVariant.MATCH));
        MagazineReload.returnInserted(p, glock);

        MagazineContents returned = MagazineItem.contents(AmmoPouch.of(p).getStackInSlot(0)).orElseThrow();
        helper.assertValueEqual(returned.firingOrder(), List.of(AmmoVariant.ARMOR_PIERCING, AmmoVariant.MATCH),
                "variants back in magazine");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void loadFromPouchKeepsVariants(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        PouchAccess.unlock(p);
        // Slot 0 holds 10 untagged pistol cartridges and slot 1 holds 5 tagged armor-piercing
        // ones. Loading with a limit of 64 takes all 15, so both stacks are emptied into the
        // magazine.
        AmmoPouch.of(p).setStackInSlot(0, TaczBridgeGameTests.ammo(AmmoClass.PISTOL, 10));
        AmmoPouch.of(p).setStackInSlot(1, AmmoVariants.with(
                TaczBridgeGameTests.ammo(AmmoClass.PISTOL, 5), AmmoVariant.ARMOR_PIERCING));
        ItemStack mag = MagazineItem.create(new MagazineContents(AmmoClass.PISTOL.ammoId(), 17, 0));

        helper.assertValueEqual(MagazineItem.loadFrom(AmmoPouch.of(p), mag, 64), 15, "all loaded");
        MagazineContents c = MagazineItem.contents(mag).orElseThrow();
        helper.assertValueEqual(c.count(AmmoVariant.ARMOR_PIERCING), 5, "AP rounds kept");
        // The 10 untagged cartridges count as STANDARD inside the magazine.
        helper.assertValueEqual(c.count(AmmoVariant.STANDARD), 10, "standard rounds kept");

        // unloading returns AP rounds as AP cartridges
        MagazineItem.unloadTo(p, mag);
        // Sums every armor-piercing stack in the first 12 pouch slots, since unloading may spread
        // the cartridges over several slots. Standard cartridges are not counted.
        int ap = 0;
        for (int i = 0; i < 12; i++) {
            ItemStack s = AmmoPouch.of(p).getStackInSlot(i);
            if (AmmoVariants.of(s) == AmmoVariant.ARMOR_PIERCING) ap += s.getCount();
        }
        helper.assertValueEqual(ap, 5, "AP rounds come back as AP cartridges");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void looseLoadingRecordsVariants(GameTestHelper helper) {
        // The m870 starts empty and the pouch holds 4 incendiary shells. Taking one shell through
        // the gun's script API must record exactly one INCENDIARY round on the gun.
        ServerPlayer p = withGun(helper, "m870", 0);
        AmmoPouch.of(p).setStackInSlot(0, AmmoVariants.with(
                TaczBridgeGameTests.ammo(AmmoClass.SHOTGUN, 4), AmmoVariant.INCENDIARY));
        ModernKineticGunScriptAPI api = MagazineReloadGameTests.api(p);

        helper.assertValueEqual(api.consumeAmmoFromPlayer(1), 1, "one shell taken");
        helper.assertValueEqual(GunRounds.get(p.getMainHandItem()), List.of(AmmoVariant.INCENDIARY),
                "shell variant recorded");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    // -- combat path --------------------------------------------------------------

    @GameTest(template = "platform", timeoutTicks = 300)
    public static void bulletGetsVariantModifiers(GameTestHelper helper) {
        ServerPlayer p = withGun(helper, "glock_17", 5);
        // All five loaded rounds are armor-piercing, so whichever round a shot uses, the bullet
        // gets armor-piercing modifiers.
        GunRounds.set(p.getMainHandItem(), List.of(AmmoVariant.ARMOR_PIERCING, AmmoVariant.ARMOR_PIERCING,
                AmmoVariant.ARMOR_PIERCING, AmmoVariant.ARMOR_PIERCING, AmmoVariant.ARMOR_PIERCING));

        IGunOperator op = IGunOperator.fromLivingEntity(p);
        op.initialData();
        op.draw(p::getMainHandItem);
        // Each tick waits 25 ms of real time, ticks the player by hand and fires once the draw
        // cooldown has reached 0. After that a shot is attempted on every tick.
        helper.onEachTick(() -> {
            RealTime.sleep(25);
            p.doTick();
            if (op.getSynDrawCoolDown() == 0) op.shoot(() -> 0.0f, p::getYRot);
        });

        helper.succeedWhen(() -> {
            // Looks for this player's bullets within 40 blocks and checks only the first one found.
            List<EntityKineticBullet> bullets = helper.getLevel().getEntitiesOfClass(
                    EntityKineticBullet.class, p.getBoundingBox().inflate(40), e -> e.getOwner() == p);
            helper.assertFalse(bullets.isEmpty(), "bullet fired");
            var acc = (EntityKineticBulletAccessor) bullets.get(0);
            // Thresholds, not exact values: at least 2 pierces and at least 0.45 armor ignore
            // count as armor-piercing.
            helper.assertTrue(acc.selrino$getPierce() >= 2, "AP bullet pierces");
            helper.assertTrue(acc.selrino$getArmorIgnore() >= 0.45f, "AP bullet ignores armor");
            TestPlayers.remove(helper, p);
        });
    }

    @GameTest(template = "platform", timeoutTicks = 300, batch = "timing")
    public static void blankBulletDoesLittleDamage(GameTestHelper helper) {
        ServerPlayer p = withGun(helper, "glock_17", 3);
        GunRounds.set(p.getMainHandItem(), List.of(AmmoVariant.BLANK, AmmoVariant.BLANK, AmmoVariant.BLANK));

        IGunOperator op = IGunOperator.fromLivingEntity(p);
        op.initialData();
        op.draw(p::getMainHandItem);
        helper.onEachTick(() -> {
            RealTime.sleep(25);
            p.doTick();
            if (op.getSynDrawCoolDown() == 0) op.shoot(() -> 0.0f, p::getYRot);
        });

        helper.succeedWhen(() -> {
            // Unlike the armor-piercing test, bullets are not filtered by owner, so any kinetic
            // bullet within 40 blocks is taken and only the first is checked.
            List<EntityKineticBullet> bullets = helper.getLevel().getEntitiesOfClass(
                    EntityKineticBullet.class, p.getBoundingBox().inflate(40));
            helper.assertFalse(bullets.isEmpty(), "bullet fired");
            var acc = (EntityKineticBulletAccessor) bullets.get(0);
            // A damage multiplier of 0.15 or less counts as little damage, and the actual value is
            // shown in the message.
            helper.assertTrue(acc.selrino$getShotDamageMultiplier() <= 0.15f,
                    "blank: little damage (" + acc.selrino$getShotDamageMultiplier() + ")");
            helper.assertTrue(acc.selrino$getPierce() <= 1, "blank pierces nothing extra");
            TestPlayers.remove(helper, p);
        });
    }

    @GameTest(template = "platform", timeoutTicks = 300)
    public static void realShotEjectsFiredCasing(GameTestHelper helper) {
        // No variants are set, so this shot fires whatever rounds the gun helper loads by default.
        ServerPlayer p = withGun(helper, "glock_17", 5);

        IGunOperator op = IGunOperator.fromLivingEntity(p);
        op.initialData();
        op.draw(p::getMainHandItem);
        helper.onEachTick(() -> {
            RealTime.sleep(25);
            p.doTick();
            if (op.getSynDrawCoolDown() == 0) op.shoot(() -> 0.0f, p::getYRot);
        });

        helper.succeedWhen(() -> {
            // Either a fired pistol casing or casing scrap within 6 blocks counts as an ejected
            // casing.
            List<ItemEntity> casings = helper.getLevel().getEntitiesOfClass(
                    ItemEntity.class, p.getBoundingBox().inflate(6),
                    e -> e.getItem().is(ModItems.FIRED_PISTOL_CASING.get())
                            || e.getItem().is(ModItems.CASING_SCRAP.get()));
            helper.assertFalse(casings.isEmpty(), "fired casing ejected by a real shot");
            TestPlayers.remove(helper, p);
        });
    }
}
