/*
 * Walks one player through the pouch's life. Using the pouch item unlocks the pouch and consumes
 * the item. Shift-clicking in the menu moves full magazines onto a single pouch stack and flags
 * the pouch dirty. Touching a dropped stack of rounds sends the rounds into the pouch. A second
 * test pins the menu's slot geometry to the screen: a 6 by 2 pouch grid followed by the 36 player
 * slots.
 */
package com.selrino.pouch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.ammo.AmmoClass;
import com.selrino.magazine.MagazineContents;
import com.selrino.magazine.MagazineItem;
import com.selrino.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The pouch item unlocks the pouch; its menu stacks full magazines and marks the pouch dirty; pickups go in. */
class PouchMenuTest {

    @Test
    void pouchUnlocksStacksMagazinesAndTakesPickups() {
        ServerPlayer player = TestMod.player(0.5, 70, 200.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.AMMO_POUCH.get()));
        player.getMainHandItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertTrue(PouchAccess.unlocked(player));
        assertTrue(player.getMainHandItem().isEmpty(), "the pouch item is used up");

        PouchEvents.openPouch(player);
        PouchMenu menu = assertInstanceOf(PouchMenu.class, player.containerMenu);
        ItemStack full = MagazineItem.create(new MagazineContents(AmmoClass.PISTOL.ammoId(), 15, 15));
        for (int i = 0; i < 3; i++) {
            // Inventory slots 9 to 11 are the first row above the hotbar. The quick-moves below
            // take these to be the first player slots in the menu, right after the pouch slots.
            player.getInventory().setItem(9 + i, full.copy());
        }
        AmmoPouch pouch = AmmoPouch.of(player);
        // Clears any dirty flag left by unlocking or opening, so the check below sees only the
        // effect of the three moves.
        pouch.consumeDirty();
        for (int i = 0; i < 3; i++) {
            menu.quickMoveStack(player, PouchMenu.POUCH_SLOTS + i);
        }
        // Three identical full magazines merge on slot 0 instead of taking three slots.
        assertEquals(3, pouch.getStackInSlot(0).getCount(), "three full magazines on one pouch stack");
        assertTrue(pouch.getStackInSlot(1).isEmpty());
        assertTrue(pouch.consumeDirty(), "the touched pouch slot marked the pouch dirty");

        ItemEntity rounds = new ItemEntity(player.level(), player.getX(), player.getY(), player.getZ(),
                TestMod.rounds(AmmoClass.PISTOL, 20));
        player.level().addFreshEntity(rounds);
        rounds.playerTouch(player);
        // Slot 0 already holds magazines, so the 20 loose rounds land in slot 1.
        assertEquals(20, pouch.getStackInSlot(1).getCount(), "picked-up rounds go into the pouch");
        assertFalse(rounds.isAlive());
    }

    @Test
    void slotsFitTheScreen() {
        PouchMenu menu = new PouchMenu(1, TestMod.player(0.5, 70, 200.5).getInventory());
        assertEquals(PouchMenu.POUCH_SLOTS + 36, menu.slots.size());
        // Slot 11 sits in the sixth column of the second row: x = 35 + 5 × 18 = 125 and y = 18 +
        // 18 = 36.
        assertEquals(35 + 5 * 18, menu.getSlot(11).x, "the last pouch slot closes the 6x2 grid");
        assertEquals(18 + 18, menu.getSlot(11).y);
        assertEquals(57 + 11, menu.getSlot(PouchMenu.POUCH_SLOTS).y, "the inventory starts under its label");
        // The last player slot is the hotbar's last. Its top plus one 18-pixel slot must stay
        // within the 150-pixel screen height.
        assertTrue(menu.getSlot(PouchMenu.POUCH_SLOTS + 35).y + 18 <= 150, "the hotbar fits the 150 px screen");
    }
}
