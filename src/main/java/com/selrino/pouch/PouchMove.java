/*
 * Moves a stack into the menu slots from start up to, but not including, end. It works in two
 * passes, first merging onto matching stacks and then filling empty slots. The caller's stack is
 * shrunk in place, and the return value says whether anything moved.
 */
package com.selrino.pouch;

import java.util.List;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Moves a stack into slots [start, end): first onto matching stacks, then into empty slots,
 *  honouring each slot's mayPlace and getMaxStackSize. */
public final class PouchMove {

    private PouchMove() {
    }

    public static boolean into(List<Slot> slots, int start, int end, ItemStack stack) {
        boolean moved = false;
        for (int i = start; i < end && !stack.isEmpty(); i++) {
            Slot s = slots.get(i);
            ItemStack in = s.getItem();
            if (!in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack) && s.mayPlace(stack)) {
                // The free room is the slot's cap for this stack minus what the slot already
                // holds. For example, with a cap of 16, 10 held and 9 offered, n is 6 and 3 are
                // left over.
                int n = Math.min(stack.getCount(), s.getMaxStackSize(stack) - in.getCount());
                if (n > 0) {
                    // Writes a new stack through the slot rather than growing the stack it already
                    // holds.
                    s.set(in.copyWithCount(in.getCount() + n));
                    stack.shrink(n);
                    moved = true;
                }
            }
        }
        // The second pass runs only on the remainder and splits it into empty slots. A slot whose
        // cap is 0 is skipped.
        for (int i = start; i < end && !stack.isEmpty(); i++) {
            Slot s = slots.get(i);
            if (!s.hasItem() && s.mayPlace(stack)) {
                int n = Math.min(stack.getCount(), s.getMaxStackSize(stack));
                if (n > 0) {
                    s.set(stack.split(n));
                    moved = true;
                }
            }
        }
        return moved;
    }
}
