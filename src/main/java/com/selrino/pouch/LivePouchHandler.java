/*
 * An item handler that holds no items and no pouch reference. Each call looks up the owner's
 * current pouch attachment and delegates to it, so any slot wrapping this handler always works on
 * whatever pouch the attachment returns at that moment.
 */
package com.selrino.pouch;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/** Item handler that always forwards to the owner's current pouch attachment. */
public final class LivePouchHandler implements IItemHandlerModifiable {

    private final Player owner;

    public LivePouchHandler(Player owner) {
        this.owner = owner;
    }

    /**
     * The pouch is resolved anew on every call and never stored, which keeps the handler from
     * holding on to an outdated pouch object.
     */
    private AmmoPouch pouch() {
        return AmmoPouch.of(owner);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        pouch().setStackInSlot(slot, stack);
    }

    @Override
    public int getSlots() {
        // Returns the fixed pouch size directly, without looking up the attachment.
        return AmmoPouch.SIZE;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return pouch().getStackInSlot(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        return pouch().insertItem(slot, stack, simulate);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        return pouch().extractItem(slot, amount, simulate);
    }

    @Override
    public int getSlotLimit(int slot) {
        // Slot limit and validity come from the pouch itself, so its content rule and stack caps
        // still apply through this wrapper.
        return pouch().getSlotLimit(slot);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return pouch().isItemValid(slot, stack);
    }
}
