/*
 * Wears a vest in the chest slot, wraps the player in LiveVestHandler and inserts a full rifle
 * magazine, loose rounds and a casing into chosen pockets, then reads the chest stack back through
 * VestContents. The test checks through the worn ItemStack rather than through the handler, which
 * shows that accepted items end up stored on the vest item itself.
 */
package com.selrino.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.ammo.AmmoClass;
import com.selrino.magazine.MagazineContents;
import com.selrino.magazine.MagazineItem;
import com.selrino.registry.ModArmor;
import com.selrino.registry.ModItems;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The worn vest's pockets take magazines and rounds through its handler and keep them in the vest. */
class VestContentsTest {

    @Test
    void pocketsTakeWhatTheirKindAllowsAndStoreItInTheVest() {
        ServerPlayer player = TestMod.player(12000.5, 70, 180.5);
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModArmor.PIECES.get("kevlar_tm12_vest").get()));
        LiveVestHandler vest = new LiveVestHandler(player);
        // Each insert gets its own copy, because an accepted insert may take the whole stack it is
        // passed.
        ItemStack magazine = MagazineItem.create(new MagazineContents(AmmoClass.RIFLE.ammoId(), 30, 30));

        assertTrue(vest.insertItem(0, magazine.copy(), false).isEmpty());
        assertFalse(vest.insertItem(3, magazine.copy(), true).isEmpty(), "no magazine in an ammo pocket");
        // Twelve rounds offered to a pocket that holds 8 give back 12 - 8 = 4 as the remainder.
        assertEquals(4, vest.insertItem(3, TestMod.rounds(AmmoClass.RIFLE, 12), false).getCount(), "an ammo pocket holds 8");
        assertFalse(vest.insertItem(5, new ItemStack(ModItems.RIFLE_CASING.get()), true).isEmpty(), "no casings");

        NonNullList<ItemStack> stored = VestContents.read(player.getItemBySlot(EquipmentSlot.CHEST));
        assertTrue(stored.get(0).getItem() instanceof MagazineItem);
        assertEquals(8, stored.get(3).getCount());
        // Only pockets 0 and 3 took anything, the magazine and the rounds, so used counts 2.
        assertEquals(2, VestContents.used(player.getItemBySlot(EquipmentSlot.CHEST)));
    }
}
