// Stand-in for NeoForge's InvWrapper: an IItemHandlerModifiable over a vanilla Container.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public class InvWrapper implements IItemHandlerModifiable {
    private final Container inv;

    public InvWrapper(Container inv) {
        this.inv = inv;
    }

    @Override
    public int getSlots() {
        return getInv().getContainerSize();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return getInv().getItem(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack inSlot = getInv().getItem(slot);
        if (!inSlot.isEmpty()) {
            if (inSlot.getCount() >= Math.min(inSlot.getMaxStackSize(), getSlotLimit(slot))
                    || !ItemStack.isSameItemSameComponents(stack, inSlot)
                    || !getInv().canPlaceItem(slot, stack)) {
                return stack;
            }
            int room = Math.min(stack.getMaxStackSize(), getSlotLimit(slot)) - inSlot.getCount();
            if (stack.getCount() <= room) {
                if (!simulate) {
                    ItemStack copy = stack.copy();
                    copy.grow(inSlot.getCount());
                    getInv().setItem(slot, copy);
                    getInv().setChanged();
                }
                return ItemStack.EMPTY;
            }
            ItemStack rest = stack.copy();
            if (!simulate) {
                ItemStack copy = rest.split(room);
                copy.grow(inSlot.getCount());
                getInv().setItem(slot, copy);
                getInv().setChanged();
            } else {
                rest.shrink(room);
            }
            return rest;
        }
        if (!getInv().canPlaceItem(slot, stack)) {
            return stack;
        }
        int room = Math.min(stack.getMaxStackSize(), getSlotLimit(slot));
        if (room < stack.getCount()) {
            ItemStack rest = stack.copy();
            if (!simulate) {
                getInv().setItem(slot, rest.split(room));
                getInv().setChanged();
            } else {
                rest.shrink(room);
            }
            return rest;
        }
        if (!simulate) {
            getInv().setItem(slot, stack);
            getInv().setChanged();
        }
        return ItemStack.EMPTY;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount == 0) {
            return ItemStack.EMPTY;
        }
        ItemStack inSlot = getInv().getItem(slot);
        if (inSlot.isEmpty()) {
            return ItemStack.EMPTY;
        }
        if (simulate) {
            return inSlot.getCount() < amount ? inSlot.copy() : inSlot.copyWithCount(amount);
        }
        ItemStack removed = getInv().removeItem(slot, Math.min(inSlot.getCount(), amount));
        getInv().setChanged();
        return removed;
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        getInv().setItem(slot, stack);
    }

    @Override
    public int getSlotLimit(int slot) {
        return getInv().getMaxStackSize();
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return getInv().canPlaceItem(slot, stack);
    }

    public Container getInv() {
        return inv;
    }
}
