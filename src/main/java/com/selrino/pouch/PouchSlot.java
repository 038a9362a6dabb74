package com.selrino.pouch;

import com.selrino.magazine.MagazineItem;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.SlotItemHandler;

/** A pouch slot backed by the live pouch attachment: magazines cap at 16, the slot is only
 *  active on the client while the pouch is shown, and placement/pickup need the pouch to be
 *  unlocked. */
public class PouchSlot extends SlotItemHandler {

    private final Player owner;

    public PouchSlot(Player owner, int index, int x, int y) {
        super(new LivePouchHandler(owner), index, x, y);
        this.owner = owner;
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        // Same 16 cap as AmmoPouch.getStackLimit, so menu moves and handler inserts agree on how
        // many magazines fit in a slot.
        return MagazineItem.pouchStacks(stack) ? MagazineItem.POUCH_STACK : super.getMaxStackSize(stack);
    }

    @Override
    public boolean isActive() {
        // Server always; client only when the toggle is up.
        return !owner.level().isClientSide() || PouchView.showPouch(owner);
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        // Checks the owner's state, not the clicking player's. Because a non-empty pouch counts as
        // unlocked, its items stay movable.
        return PouchAccess.unlocked(owner) && PouchRules.accepts(stack);
    }

    @Override
    public boolean mayPickup(Player player) {
        return PouchAccess.unlocked(owner) && super.mayPickup(player);
    }
}
