package com.selrino.pouch;

import com.selrino.magazine.MagazineItem;
import com.selrino.registry.ModAttachments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

/** The player's 12-slot ammo pouch, stored as a player attachment. */
public class AmmoPouch extends ItemStackHandler {

    public static final int SIZE = 12;

    private boolean dirty;
    /**
     * Starts at MIN_VALUE so needsSync reports true before the first markSynced, unless the
     * fingerprint happens to equal that value.
     */
    private int syncedFingerprint = Integer.MIN_VALUE;

    public AmmoPouch() {
        super(SIZE);
    }

    public static AmmoPouch of(Player player) {
        return player.getData(ModAttachments.AMMO_POUCH);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return PouchRules.accepts(stack);
    }

    @Override
    protected void onContentsChanged(int slot) {
        dirty = true;
    }

    /** Returns the dirty flag and clears it. */
    public boolean consumeDirty() {
        boolean d = dirty;
        dirty = false;
        return d;
    }

    /** Flags the pouch for a resync. */
    public void markDirty() {
        dirty = true;
    }

    /** True once the contents were changed through the handler and not yet synced. */
    public boolean isDirty() {
        return dirty;
    }

    /** Hash of every slot's item, components and count. Catches changes made to the live
     *  stacks without going through the handler. */
    public int fingerprint() {
        int h = 1;
        for (int i = 0; i < getSlots(); i++) {
            ItemStack s = getStackInSlot(i);
            // Empty slots add 0. The count is folded in so a count-only change still changes the
            // hash. The 31 * h step makes slot order matter.
            h = 31 * h + (s.isEmpty() ? 0 : ItemStack.hashItemAndComponents(s) * 31 + s.getCount());
        }
        return h;
    }

    /** Snapshot the current fingerprint as "what the client already knows". */
    public void markSynced() {
        dirty = false;
        syncedFingerprint = fingerprint();
    }

    /** True if contents have changed since the last sync — explicit dirty OR fingerprint drift. */
    public boolean needsSync() {
        return dirty || fingerprint() != syncedFingerprint;
    }

    /**
     * Each entry is a copy, so callers can change the list or its stacks without touching the
     * pouch.
     */
    public List<ItemStack> copyStacks() {
        List<ItemStack> list = new ArrayList<>(getSlots());
        for (int i = 0; i < getSlots(); i++) {
            list.add(getStackInSlot(i).copy());
        }
        return list;
    }

    /** Replacement writer — overwrites every slot, so it must set dirty explicitly. */
    public void replaceFrom(List<ItemStack> source) {
        for (int i = 0; i < getSlots(); i++) {
            // Writes the backing list directly, which skips onContentsChanged and isItemValid, so
            // dirty is set by hand below. A short source leaves the remaining slots empty. Extra
            // entries are ignored.
            stacks.set(i, i < source.size() ? source.get(i).copy() : ItemStack.EMPTY);
        }
        dirty = true;
    }

    /** Empties every slot. */
    public void clear() {
        for (int i = 0; i < getSlots(); i++) {
            stacks.set(i, ItemStack.EMPTY);
        }
        dirty = true;
    }

    /** Magazines stack up to 16 in a single slot. */
    @Override
    protected int getStackLimit(int slot, ItemStack stack) {
        // Takes the smaller of the slot limit and 16, so a lower slot limit still wins for
        // magazines.
        return MagazineItem.pouchStacks(stack) ? Math.min(getSlotLimit(slot), MagazineItem.POUCH_STACK)
                : super.getStackLimit(slot, stack);
    }

    /** Fill slots in order, returning whatever didn't fit. */
    public ItemStack insert(ItemStack stack) {
        ItemStack rest = stack;
        for (int i = 0; i < getSlots() && !rest.isEmpty(); i++) {
            // A non-simulated insert changes the slot and fires onContentsChanged, which sets
            // dirty.
            rest = insertItem(i, rest, false);
        }
        return rest;
    }
}
