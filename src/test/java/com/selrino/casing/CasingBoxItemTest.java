package com.selrino.casing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** J11: the casing box takes casings like a bundle, gives a stack back, toggles its magnet and catches pickups. */
class CasingBoxItemTest {

    @Test
    void boxTakesGivesAndCatchesCasings() {
        ServerPlayer player = TestMod.player(0.5, 70, 600.5);
        player.getInventory().setItem(9, new ItemStack(ModItems.FIRED_PISTOL_CASING.get(), 40));
        player.inventoryMenu.setCarried(new ItemStack(ModItems.CASING_BOX.get()));
        player.inventoryMenu.clicked(9, 1, ClickType.PICKUP, player);
        ItemStack box = player.inventoryMenu.getCarried();
        assertTrue(player.getInventory().getItem(9).isEmpty(), "the box took the casings");
        assertEquals(40, CasingBoxItem.contents(box).count("fired_pistol_casing"));
        player.inventoryMenu.clicked(10, 1, ClickType.PICKUP, player);
        assertEquals(40, player.getInventory().getItem(10).getCount(), "and gives a stack back on an empty slot");
        assertEquals(0, CasingBoxItem.contents(box).total());

        player.inventoryMenu.setCarried(ItemStack.EMPTY);
        player.setItemInHand(InteractionHand.MAIN_HAND, box);
        assertTrue(CasingBoxItem.magnet(box), "the magnet starts on");
        player.setShiftKeyDown(true);
        box.use(player.level(), player, InteractionHand.MAIN_HAND);
        assertFalse(CasingBoxItem.magnet(player.getMainHandItem()), "sneak-use toggles it");
        player.setShiftKeyDown(false);

        ItemEntity ground = new ItemEntity(player.level(), player.getX(), player.getY(), player.getZ(),
                new ItemStack(ModItems.FIRED_PISTOL_CASING.get(), 12));
        player.level().addFreshEntity(ground);
        ground.playerTouch(player);
        assertEquals(12, CasingBoxItem.contents(player.getMainHandItem()).count("fired_pistol_casing"), "a pickup goes into the box");
        assertFalse(ground.isAlive());
    }
}
