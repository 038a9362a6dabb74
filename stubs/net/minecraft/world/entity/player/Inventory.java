// Stand-in for Minecraft's Inventory: the player's 36 main slots, 4 armour slots and offhand, really storing stacks.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.Nameable;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container, Nameable {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    private static final int SELECTION_SIZE = 9;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY;
    }

    private boolean hasRemainingSpaceForItem(ItemStack destination, ItemStack origin) {
        return !destination.isEmpty() && ItemStack.isSameItemSameComponents(destination, origin)
                && destination.isStackable() && destination.getCount() < getMaxStackSize(destination);
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isHotbarSlot(int index) {
        return index >= 0 && index < SELECTION_SIZE;
    }

    /** The slot to merge into: the selected slot, then the offhand, then any main slot with room. */
    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) {
            return selected;
        }
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) {
            return SLOT_OFFHAND;
        }
        for (int i = 0; i < items.size(); i++) {
            if (hasRemainingSpaceForItem(items.get(i), stack)) {
                return i;
            }
        }
        return -1;
    }

    public void tick() {
        for (NonNullList<ItemStack> compartment : compartments) {
            for (int i = 0; i < compartment.size(); i++) {
                if (!compartment.get(i).isEmpty()) {
                    compartment.get(i).inventoryTick(player.level(), player, i, selected == i);
                }
            }
        }
    }

    /** Adds as much of the stack as fits (shrinking it by what went in); true when anything was added. */
    public boolean add(ItemStack stack) {
        return add(-1, stack);
    }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        if (stack.isDamaged()) {
            if (slot == -1) {
                slot = getFreeSlot();
            }
            if (slot >= 0) {
                items.set(slot, stack.copyAndClear());
                return true;
            }
            if (player.getAbilities().instabuild) {
                stack.setCount(0);
                return true;
            }
            return false;
        }
        int before;
        do {
            before = stack.getCount();
            if (slot == -1) {
                stack.setCount(addResource(stack));
            } else {
                stack.setCount(addResource(slot, stack));
            }
        } while (!stack.isEmpty() && stack.getCount() < before);
        if (stack.getCount() == before && player.getAbilities().instabuild) {
            stack.setCount(0);
            return true;
        }
        return stack.getCount() < before;
    }

    private int addResource(ItemStack stack) {
        int slot = getSlotWithRemainingSpace(stack);
        if (slot == -1) {
            slot = getFreeSlot();
        }
        return slot == -1 ? stack.getCount() : addResource(slot, stack);
    }

    private int addResource(int slot, ItemStack stack) {
        int count = stack.getCount();
        ItemStack current = getItem(slot);
        if (current.isEmpty()) {
            current = stack.copyWithCount(0);
            setItem(slot, current);
        }
        int room = getMaxStackSize(current) - current.getCount();
        int moved = Math.min(count, room);
        if (moved == 0) {
            return count;
        }
        // Unlike the game, the grown stack gets no pickup pop animation time here, and neither
        // does a damaged stack placed whole by add.
        current.grow(moved);
        return count - moved;
    }

    /** Puts the stack back into the inventory where it fits and drops what does not. */
    public void placeItemBackInInventory(ItemStack stack) {
        while (!stack.isEmpty()) {
            int slot = getSlotWithRemainingSpace(stack);
            if (slot == -1) {
                slot = getFreeSlot();
            }
            if (slot == -1) {
                player.drop(stack, false);
                break;
            }
            int room = stack.getMaxStackSize() - getItem(slot).getCount();
            // Unlike the game, no slot-update packet is sent to a server player after each stack
            // is placed back.
            add(slot, stack.split(room));
        }
    }

    @Override
    public ItemStack removeItem(int index, int count) {
        NonNullList<ItemStack> list = compartmentOf(index);
        int local = localIndex(index);
        if (list == null || list.get(local).isEmpty() || count <= 0) {
            return ItemStack.EMPTY;
        }
        return list.get(local).split(count);
    }

    @Override
    public ItemStack removeItemNoUpdate(int index) {
        NonNullList<ItemStack> list = compartmentOf(index);
        if (list == null) {
            return ItemStack.EMPTY;
        }
        int local = localIndex(index);
        ItemStack stack = list.get(local);
        list.set(local, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int index, ItemStack stack) {
        NonNullList<ItemStack> list = compartmentOf(index);
        if (list != null) {
            list.set(localIndex(index), stack);
        }
    }

    @Override
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    @Override
    public boolean isEmpty() {
        for (NonNullList<ItemStack> compartment : compartments) {
            for (ItemStack stack : compartment) {
                if (!stack.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int index) {
        NonNullList<ItemStack> list = compartmentOf(index);
        return list == null ? ItemStack.EMPTY : list.get(localIndex(index));
    }

    @Override
    public Component getName() {
        return Component.translatable("container.inventory");
    }

    /** Drops every stack as the player dies. */
    public void dropAll() {
        for (NonNullList<ItemStack> compartment : compartments) {
            for (int i = 0; i < compartment.size(); i++) {
                ItemStack stack = compartment.get(i);
                if (!stack.isEmpty()) {
                    player.drop(stack, true, false);
                    compartment.set(i, ItemStack.EMPTY);
                }
            }
        }
    }

    @Override
    public void setChanged() {
        timesChanged++;
    }

    @Override
    public boolean stillValid(Player player) {
        return !this.player.isRemoved();
    }

    public boolean contains(ItemStack stack) {
        for (NonNullList<ItemStack> compartment : compartments) {
            for (ItemStack inSlot : compartment) {
                if (!inSlot.isEmpty() && ItemStack.isSameItemSameComponents(inSlot, stack)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void clearContent() {
        for (NonNullList<ItemStack> compartment : compartments) {
            compartment.clear();
        }
    }

    /**
     * A negative index gives null here, so getItem, removeItem and removeItemNoUpdate return EMPTY
     * and setItem does nothing; the game's lookup picks the main list for a negative index and the
     * list access throws.
     */
    private NonNullList<ItemStack> compartmentOf(int index) {
        for (NonNullList<ItemStack> compartment : compartments) {
            if (index >= 0 && index < compartment.size()) {
                return compartment;
            }
            index -= compartment.size();
        }
        return null;
    }

    private int localIndex(int index) {
        for (NonNullList<ItemStack> compartment : compartments) {
            if (index < compartment.size()) {
                return index;
            }
            index -= compartment.size();
        }
        return index;
    }
}
