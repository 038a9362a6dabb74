/*
 * Presents the pocket storage of whatever stack is in the wearer's chest slot as a modifiable item
 * handler. Every call fetches that stack again, so swapping the chest piece takes effect at once.
 * Each read decodes the stack's container component into a list. Each write decodes the list,
 * replaces one slot and encodes the whole list back. getSlots always reports six slots, while
 * bounds checks use the carrier's own pocket count, so a non-carrier shows only empty slots and
 * accepts nothing.
 */
package com.selrino.armor;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/** Item handler reading and writing the pocket contents of the wearer's chest piece directly. */
public final class LiveVestHandler implements IItemHandlerModifiable {
    private final LivingEntity wearer;

    public LiveVestHandler(LivingEntity wearer) {
        this.wearer = wearer;
    }

    private ItemStack carrier() {
        return wearer.getItemBySlot(EquipmentSlot.CHEST);
    }

    public boolean active() {
        return VestContents.isCarrier(carrier());
    }

    @Override
    public int getSlots() {
        return VestContents.KEVLAR_SLOTS;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        ItemStack carrier = carrier();
        if (slot < 0 || slot >= VestContents.slots(carrier)) {
            return ItemStack.EMPTY;
        }
        // read sizes the list to the pocket count, so the bounds check above guarantees the index
        // exists.
        return VestContents.read(carrier).get(slot);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        ItemStack carrier = carrier();
        if (slot < 0 || slot >= VestContents.slots(carrier)) {
            return;
        }
        var list = VestContents.read(carrier);
        list.set(slot, stack);
        // write drops the component entirely once every slot is empty.
        VestContents.write(carrier, list);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty() || !isItemValid(slot, stack)) {
            return stack;
        }
        ItemStack existing = getStackInSlot(slot);
        // room starts at the item's limit for this pocket and is then reduced by what is already
        // there. With 5 rounds held and a limit of 8, room is 3. Inserting 10 then moves 3 and
        // returns a copy of 7.
        int room = VestContents.limit(slot, stack);
        if (!existing.isEmpty()) {
            if (!ItemStack.isSameItemSameComponents(existing, stack)) {
                return stack;
            }
            room -= existing.getCount();
        }
        if (room <= 0) {
            return stack;
        }
        int moved = Math.min(room, stack.getCount());
        if (!simulate) {
            // The new stack is built from the incoming one; the earlier component check makes it
            // interchangeable with the existing one.
            setStackInSlot(slot, stack.copyWithCount(existing.getCount() + moved));
        }
        return moved >= stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack existing = getStackInSlot(slot);
        if (existing.isEmpty() || amount <= 0) {
            return ItemStack.EMPTY;
        }
        int taken = Math.min(amount, existing.getCount());
        if (!simulate) {
            // Taking 3 from a stack of 8 writes back 5 and returns a copy of 3.
            setStackInSlot(slot, existing.getCount() > taken
                    ? existing.copyWithCount(existing.getCount() - taken) : ItemStack.EMPTY);
        }
        return existing.copyWithCount(taken);
    }

    @Override
    public int getSlotLimit(int slot) {
        // This depends only on the pocket kind. insertItem also caps magazines and belts at 1
        // through limit, in any pocket.
        return VestContents.kind(slot) == VestContents.Kind.MAGAZINE ? 1 : VestContents.AMMO_PER_POCKET;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return slot >= 0 && slot < VestContents.slots(carrier()) && VestContents.accepts(slot, stack);
    }
}
