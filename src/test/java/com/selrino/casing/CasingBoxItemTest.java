/*
 * Drives one casing box through its uses on a server player. Bundle-style clicks in the inventory
 * menu move casings in and out, a sneaking use flips the magnet flag, and a touched ground item is
 * absorbed. A sneaking use on a chest unloads everything. Every check reads the box back through
 * CasingBoxItem.contents and CasingBoxItem.magnet, so the tests rest on those readers and on the
 * vanilla menu, use and pickup paths.
 */
package com.selrino.casing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The casing box takes casings like a bundle, gives a stack back, toggles its magnet and catches pickups. */
class CasingBoxItemTest {

    @Test
    void boxTakesGivesAndCatchesCasings() {
        ServerPlayer player = TestMod.player(0.5, 70, 600.5);
        // Inventory slot 9 is the first main-inventory slot, and the player's inventory menu also
        // numbers it 9, so the menu clicks below hit exactly this stack; the same holds for slot
        // 10.
        player.getInventory().setItem(9, new ItemStack(ModItems.FIRED_PISTOL_CASING.get(), 40));
        player.inventoryMenu.setCarried(new ItemStack(ModItems.CASING_BOX.get()));
        // Button 1 with PICKUP is a right-click with the box on the cursor; the box takes the
        // whole 40-casing stack from the slot, as a bundle would.
        player.inventoryMenu.clicked(9, 1, ClickType.PICKUP, player);
        ItemStack box = player.inventoryMenu.getCarried();
        assertTrue(player.getInventory().getItem(9).isEmpty(), "the box took the casings");
        assertEquals(40, CasingBoxItem.contents(box).count("fired_pistol_casing"));
        // Right-clicking the empty slot 10 unloads the contents as one stack; all 40 fit in a
        // single stack, so the box ends at a total of 0.
        player.inventoryMenu.clicked(10, 1, ClickType.PICKUP, player);
        assertEquals(40, player.getInventory().getItem(10).getCount(), "and gives a stack back on an empty slot");
        assertEquals(0, CasingBoxItem.contents(box).total());

        // The box leaves the cursor and goes to the main hand, where item use and pickups read it.
        player.inventoryMenu.setCarried(ItemStack.EMPTY);
        player.setItemInHand(InteractionHand.MAIN_HAND, box);
        assertTrue(CasingBoxItem.magnet(box), "the magnet starts on");
        player.setShiftKeyDown(true);
        box.use(player.level(), player, InteractionHand.MAIN_HAND);
        assertFalse(CasingBoxItem.magnet(player.getMainHandItem()), "sneak-use toggles it");
        // Sneak is released so the pickup below runs with the player standing.
        player.setShiftKeyDown(false);

        // The magnet was turned off just above, yet the 12 casings still land in the box, so
        // catching a touched pickup does not depend on the magnet flag.
        ItemEntity ground = new ItemEntity(player.level(), player.getX(), player.getY(), player.getZ(),
                new ItemStack(ModItems.FIRED_PISTOL_CASING.get(), 12));
        player.level().addFreshEntity(ground);
        // playerTouch runs the pickup at once rather than waiting for the entity's own tick to
        // find the player.
        ground.playerTouch(player);
        assertEquals(12, CasingBoxItem.contents(player.getMainHandItem()).count("fired_pistol_casing"), "a pickup goes into the box");
        // With all 12 taken, the ground entity is removed.
        assertFalse(ground.isAlive());
    }

    @Test
    void sneakUseOnAChestEmptiesTheBox() {
        // This player and chest stand far from the first test's position, so the two tests' blocks
        // and entities stay apart.
        ServerPlayer player = TestMod.player(13020.5, 65, 0.5);
        BlockPos at = new BlockPos(13021, 64, 0);
        // Flag 3 both notifies neighbours and sends the change to clients, the usual setBlock
        // flags.
        player.level().setBlock(at, Blocks.CHEST.defaultBlockState(), 3);
        ItemStack box = new ItemStack(ModItems.CASING_BOX.get());
        // insert fills the box directly with 70 casings, more than one 64-item stack.
        CasingBoxItem.insert(box, new ItemStack(ModItems.FIRED_PISTOL_CASING.get(), 70));
        player.setItemInHand(InteractionHand.MAIN_HAND, box);
        player.setShiftKeyDown(true);
        // The hit names the chest's own position on its top face, as a click on the top of the
        // chest would.
        box.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false)));
        ChestBlockEntity chest = (ChestBlockEntity) player.level().getBlockEntity(at);
        assertEquals(ModItems.FIRED_PISTOL_CASING.get(), chest.getItem(0).getItem());
        // 70 casings span two chest slots, for example 64 in slot 0 and 6 in slot 1, so only the
        // sum is checked.
        assertEquals(70, chest.getItem(0).getCount() + chest.getItem(1).getCount(), "all 70 went into the chest");
        assertEquals(0, CasingBoxItem.contents(box).total());
    }
}
