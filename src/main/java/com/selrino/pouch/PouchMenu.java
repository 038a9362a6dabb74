/*
 * Builds a container with the pouch slots first and the player's inventory after them, and moves
 * shift-clicked stacks between the two groups. Each pouch slot captures the pouch given to the
 * constructor and marks it dirty when changed. The menu stays valid only for the player who opened
 * it, and only while that player is alive.
 */
package com.selrino.pouch;

import com.selrino.registry.ModMenus;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The standalone pouch container: the 12 pouch slots (menu indices 0-11, 6x2), then the main
 * inventory (12-38) and the hotbar (39-47). Shift-click into the pouch stacks like the inventory
 * tab does (full magazines up to 16); any touched pouch slot marks the pouch dirty for syncing.
 */
public class PouchMenu extends AbstractContainerMenu {
    public static final int POUCH_X = 35, POUCH_Y = 18;
    public static final int INV_Y = 68, HOTBAR_Y = 126;
    public static final int POUCH_SLOTS = AmmoPouch.SIZE;

    private final Player owner;

    /** Client-side constructor: the slots read the local player's pouch attachment. */
    public PouchMenu(int id, Inventory inv) {
        this(id, inv, AmmoPouch.of(inv.player));
    }

    public PouchMenu(int id, Inventory inv, AmmoPouch pouch) {
        super(ModMenus.POUCH.get(), id);
        this.owner = inv.player;
        for (int i = 0; i < POUCH_SLOTS; i++) {
            // Six columns 18 pixels apart. For example, pouch index 7 falls in column 1, row 1, at
            // x 53 and y 36.
            addSlot(new PouchSlot(owner, i, POUCH_X + (i % 6) * 18, POUCH_Y + (i / 6) * 18) {
                @Override
                public void setChanged() {
                    super.setChanged();
                    // Runs after the slot's own change handling, so every edit made through this
                    // slot flags the captured pouch.
                    pouch.markDirty();
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main rows use inventory indices 9-35 and the hotbar below uses 0-8, so menu
                // index 12 maps to inventory slot 9.
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inv, col, 8 + col * 18, HOTBAR_Y));
        }
    }

    /**
     * Shift-click: a pouch stack goes to the player's inventory; a player stack goes into the
     * pouch first (onto matching stacks, then empty slots), otherwise between main inventory and
     * hotbar.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // With 12 pouch slots, invEnd is 39 and end is 48; both ranges exclude their end.
        int invEnd = POUCH_SLOTS + 27;
        int end = invEnd + 9;
        if (index < POUCH_SLOTS) {
            // The reverse flag fills the player's slots from the last one backwards, so the hotbar
            // is tried before the main inventory.
            if (!moveItemStackTo(stack, POUCH_SLOTS, end, true)) {
                return ItemStack.EMPTY;
            }
        } else if (!PouchMove.into(slots, 0, POUCH_SLOTS, stack)) {
            if (index < invEnd) {
                if (!moveItemStackTo(stack, invEnd, end, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (!moveItemStackTo(stack, POUCH_SLOTS, invEnd, false)) {
                return ItemStack.EMPTY;
            }
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY, original);
        } else {
            slot.setChanged();
        }
        // An unchanged count means nothing moved. Returning EMPTY then keeps the caller from
        // repeating the shift-click.
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, stack);
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        // Comparing against the stored owner means no other player can keep this menu instance
        // open.
        return player == owner && player.isAlive();
    }
}
