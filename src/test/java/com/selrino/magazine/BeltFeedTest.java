/*
 * Tests how the mod supplies rounds during a TACZ reload. A minigun is reloaded from an ammo belt
 * in the player's inventory, and the belt's 100 rounds go into the gun, emptying the belt. A
 * revolver holding 2 rounds is then topped up from a speedloader filled with MATCH rounds, six at
 * once. The speedloader is taken from the inventory and left with its capacity minus 6, and a
 * request for a single round is left to the normal path.
 */
package com.selrino.magazine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.selrino.TestMod;
import com.selrino.ammo.AmmoClass;
import com.selrino.ammo.AmmoVariant;
import com.selrino.combat.GunRounds;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.entity.shooter.ShooterDataHolder;

import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** A belt feeds the minigun on reload; a speedloader tops a revolver up in one go. */
class BeltFeedTest {

    @Test
    void beltFeedsTheMinigunAndASpeedloaderTheRevolver() {
        TestMod.gun("tacz:minigun", "mg", "{\"ammo\":\"tacz:556x45\",\"ammo_amount\":200}");
        ServerPlayer player = TestMod.player(-600.5, 70, 0.5);
        ItemStack minigun = GunItemBuilder.create().setId(ResourceLocation.parse("tacz:minigun")).build();
        player.setItemInHand(InteractionHand.MAIN_HAND, minigun);
        player.getInventory().setItem(9, AmmoBeltItem.create(AmmoClass.RIFLE.ammoId(), 100));
        IGunOperator op = IGunOperator.fromLivingEntity(player);
        // initialData and draw must come before reload, so the operator is holding the minigun
        // when the reload looks for ammo.
        op.initialData();
        op.draw(player::getMainHandItem);
        op.reload();
        assertEquals(100, ((IGun) minigun.getItem()).getCurrentAmmoCount(minigun), "the belt's rounds went in");
        assertEquals(0, MagazineItem.contents(player.getInventory().getItem(9)).orElseThrow().rounds());

        TestMod.gun("tacz:taurus943", "pistol", "{\"ammo\":\"tacz:22wmr\",\"ammo_amount\":8,\"bolt\":\"open_bolt\"}");
        ItemStack revolver = GunItemBuilder.create().setId(ResourceLocation.parse("tacz:taurus943")).setAmmoCount(2).build();
        MagazineContents loader = Speedloaders.forGun(revolver).orElseThrow();
        // Builds a full speedloader whose every round is MATCH, so its rounds can be told apart
        // from the STANDARD ones the revolver already holds.
        ItemStack full = SpeedloaderItem.create(loader.withFiringOrder(Collections.nCopies(loader.capacity(), AmmoVariant.MATCH)));
        player.getInventory().setItem(10, full);
        ShooterDataHolder holder = new ShooterDataHolder();
        // A request for six rounds is answered in full from the speedloader in inventory slot 10.
        assertEquals(6, Speedloaders.onSingleRound(player, revolver, holder, 6), "six rounds at once");
        // The revolver's two existing rounds come first as STANDARD, and the first MATCH round
        // from the loader follows them.
        assertEquals(List.of(AmmoVariant.STANDARD, AmmoVariant.STANDARD, AmmoVariant.MATCH), GunRounds.get(revolver).subList(0, 3));
        assertEquals(loader.capacity() - 6, MagazineItem.contents(player.getInventory().getItem(10)).orElseThrow().rounds());
        // A null return here means the speedloader does not handle a one-round request, leaving it
        // to normal reloading.
        assertNull(Speedloaders.onSingleRound(player, revolver, new ShooterDataHolder(), 1),
                "a single round is not worth a loader");
    }
}
