/*
 * An item handler that accepts only TacZ ammo items, sized to two slots unless a slot count is
 * given.
 */
package com.selrino.mob;

import com.tacz.guns.api.item.IAmmo;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

/** Spare rounds a gunner carries. */
public class MobAmmoStash extends ItemStackHandler {

    public MobAmmoStash() {
        this(2);
    }

    public MobAmmoStash(int slots) {
        super(slots);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return stack.getItem() instanceof IAmmo;
    }

    /** Total spare rounds carried. */
    public int totalRounds() {
        // Adds up stack counts across all slots regardless of ammo type, so a result above zero
        // does not mean the held gun's ammo is present.
        int n = 0;
        for (int i = 0; i < getSlots(); i++) {
            n += getStackInSlot(i).getCount();
        }
        return n;
    }
}
