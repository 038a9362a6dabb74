// Stand-in for Minecraft's AbstractContainerMenu: a menu's slots, synced data and carried stack, with the game's click handling.
package net.minecraft.world.inventory;

import com.selrino.mixin.AbstractContainerMenuAccessor;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

// the mod's mixin adds AbstractContainerMenuAccessor in the game
public abstract class AbstractContainerMenu implements AbstractContainerMenuAccessor {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    private final NonNullList<ItemStack> lastSlots = NonNullList.create();
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private final NonNullList<ItemStack> remoteSlots = NonNullList.create();
    @Nullable
    private final MenuType<?> menuType;
    public final int containerId;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    @Override
    public NonNullList<ItemStack> selrino$lastSlots() {
        return lastSlots;
    }

    @Override
    public NonNullList<ItemStack> selrino$remoteSlots() {
        return remoteSlots;
    }

    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot dataSlot) {
        dataSlots.add(dataSlot);
        return dataSlot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) {
            addDataSlot(DataSlot.forContainer(data, i));
        }
    }

    /** Records the slot contents and data values as sent; there is no client to send them to. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack current = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), current)) {
                lastSlots.set(i, current.copy());
                remoteSlots.set(i, current.copy());
            }
        }
        // The carried stack is not tracked in this stub, while Minecraft also compares and sends
        // it here.
        for (DataSlot dataSlot : dataSlots) {
            dataSlot.checkAndClearUpdateFlag();
        }
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public Slot getSlot(int slotId) {
        return slots.get(slotId);
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    /** A click on a slot as the game handles it: pickup and place (with the items' stacked-on hooks), quick move, swap, clone, throw, pickup-all. */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // QUICK_CRAFT clicks match no branch and do nothing in this stub, while Minecraft uses
        // them to spread the carried stack over the dragged slots.
        Inventory inventory = player.getInventory();
        if ((clickType == ClickType.PICKUP || clickType == ClickType.QUICK_MOVE) && (button == 0 || button == 1)) {
            ClickAction action = button == 0 ? ClickAction.PRIMARY : ClickAction.SECONDARY;
            if (slotId == SLOT_CLICKED_OUTSIDE) {
                if (!getCarried().isEmpty()) {
                    if (action == ClickAction.PRIMARY) {
                        player.drop(getCarried(), true);
                        setCarried(ItemStack.EMPTY);
                    } else {
                        player.drop(getCarried().split(1), true);
                    }
                }
            } else if (clickType == ClickType.QUICK_MOVE) {
                if (slotId < 0) {
                    return;
                }
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) {
                    return;
                }
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                    moved = quickMoveStack(player, slotId);
                }
            } else {
                if (slotId < 0) {
                    return;
                }
                Slot slot = slots.get(slotId);
                ItemStack inSlot = slot.getItem();
                ItemStack carriedStack = getCarried();
                if (!tryItemClickBehaviourOverride(player, action, slot, inSlot, carriedStack)) {
                    if (inSlot.isEmpty()) {
                        if (!carriedStack.isEmpty()) {
                            int count = action == ClickAction.PRIMARY ? carriedStack.getCount() : 1;
                            setCarried(slot.safeInsert(carriedStack, count));
                        }
                    } else if (slot.mayPickup(player)) {
                        if (carriedStack.isEmpty()) {
                            int count = action == ClickAction.PRIMARY ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                            Optional<ItemStack> taken = slot.tryRemove(count, Integer.MAX_VALUE, player);
                            taken.ifPresent(stack -> {
                                setCarried(stack);
                                slot.onTake(player, stack);
                            });
                        } else if (slot.mayPlace(carriedStack)) {
                            if (ItemStack.isSameItemSameComponents(inSlot, carriedStack)) {
                                int count = action == ClickAction.PRIMARY ? carriedStack.getCount() : 1;
                                setCarried(slot.safeInsert(carriedStack, count));
                            } else if (carriedStack.getCount() <= slot.getMaxStackSize(carriedStack)) {
                                setCarried(inSlot);
                                slot.setByPlayer(carriedStack);
                            }
                        } else if (ItemStack.isSameItemSameComponents(inSlot, carriedStack)) {
                            Optional<ItemStack> taken = slot.tryRemove(inSlot.getCount(),
                                    carriedStack.getMaxStackSize() - carriedStack.getCount(), player);
                            taken.ifPresent(stack -> {
                                carriedStack.grow(stack.getCount());
                                slot.onTake(player, stack);
                            });
                        }
                    }
                    slot.setChanged();
                }
            }
        } else if (clickType == ClickType.SWAP && (button >= 0 && button < 9 || button == 40)) {
            ItemStack fromInventory = inventory.getItem(button);
            Slot slot = slots.get(slotId);
            ItemStack inSlot = slot.getItem();
            if (!fromInventory.isEmpty() || !inSlot.isEmpty()) {
                if (fromInventory.isEmpty()) {
                    if (slot.mayPickup(player)) {
                        inventory.setItem(button, inSlot);
                        slot.onSwapCraft(inSlot.getCount());
                        slot.setByPlayer(ItemStack.EMPTY);
                        slot.onTake(player, inSlot);
                    }
                } else if (inSlot.isEmpty()) {
                    if (slot.mayPlace(fromInventory)) {
                        int max = slot.getMaxStackSize(fromInventory);
                        if (fromInventory.getCount() > max) {
                            slot.setByPlayer(fromInventory.split(max));
                        } else {
                            inventory.setItem(button, ItemStack.EMPTY);
                            slot.setByPlayer(fromInventory);
                        }
                    }
                } else if (slot.mayPickup(player) && slot.mayPlace(fromInventory)) {
                    int max = slot.getMaxStackSize(fromInventory);
                    if (fromInventory.getCount() > max) {
                        slot.setByPlayer(fromInventory.split(max));
                        slot.onTake(player, inSlot);
                        if (!inventory.add(inSlot)) {
                            player.drop(inSlot, true);
                        }
                    } else {
                        inventory.setItem(button, inSlot);
                        slot.setByPlayer(fromInventory);
                        slot.onTake(player, inSlot);
                    }
                }
            }
        } else if (clickType == ClickType.CLONE && player.getAbilities().instabuild && getCarried().isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            if (slot.hasItem()) {
                ItemStack stack = slot.getItem();
                setCarried(stack.copyWithCount(stack.getMaxStackSize()));
            }
        } else if (clickType == ClickType.THROW && getCarried().isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            int count = button == 0 ? 1 : slot.getItem().getCount();
            ItemStack thrown = slot.safeTake(count, Integer.MAX_VALUE, player);
            player.drop(thrown, true);
        } else if (clickType == ClickType.PICKUP_ALL && slotId >= 0) {
            Slot clickedSlot = slots.get(slotId);
            ItemStack carriedStack = getCarried();
            if (!carriedStack.isEmpty() && (!clickedSlot.hasItem() || !clickedSlot.mayPickup(player))) {
                int start = button == 0 ? 0 : slots.size() - 1;
                int step = button == 0 ? 1 : -1;
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = start; i >= 0 && i < slots.size() && carriedStack.getCount() < carriedStack.getMaxStackSize(); i += step) {
                        Slot slot = slots.get(i);
                        if (slot.hasItem() && canItemQuickReplace(slot, carriedStack, true) && slot.mayPickup(player)) {
                            ItemStack stack = slot.getItem();
                            if (pass != 0 || stack.getCount() != stack.getMaxStackSize()) {
                                ItemStack taken = slot.safeTake(stack.getCount(),
                                        carriedStack.getMaxStackSize() - carriedStack.getCount(), player);
                                carriedStack.grow(taken.getCount());
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean tryItemClickBehaviourOverride(Player player, ClickAction action, Slot slot, ItemStack clickedItem, ItemStack carriedItem) {
        return carriedItem.overrideStackedOnOther(slot, action, player)
                || clickedItem.overrideOtherStackedOnMe(carriedItem, slot, action, player, createCarriedSlotAccess());
    }

    private SlotAccess createCarriedSlotAccess() {
        return new SlotAccess() {
            @Override
            public ItemStack get() {
                return getCarried();
            }

            @Override
            public boolean set(ItemStack stack) {
                setCarried(stack);
                return true;
            }
        };
    }

    /** Closing: the carried stack goes back into the player's inventory, or is dropped when the player is gone. */
    public void removed(Player player) {
        if (!player.level().isClientSide()) {
            ItemStack stack = getCarried();
            if (!stack.isEmpty()) {
                dropOrPlaceInInventory(player, stack);
                setCarried(ItemStack.EMPTY);
            }
        }
    }

    private static void dropOrPlaceInInventory(Player player, ItemStack stack) {
        // Unlike Minecraft, a player removed for a dimension change still drops the stack here,
        // and a disconnected server player is not checked for.
        if (player.isRemoved()) {
            player.drop(stack, false);
        } else {
            player.getInventory().placeItemBackInInventory(stack);
        }
    }

    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            dropOrPlaceInInventory(player, container.removeItemNoUpdate(i));
        }
    }

    public void slotsChanged(Container container) {
        broadcastChanges();
    }

    public abstract boolean stillValid(Player player);

    /** Merges the stack into the slots from start to end (exclusive) as the game does: first into matching stacks, then into one empty slot. */
    protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) {
        boolean moved = false;
        int i = reverseDirection ? endIndex - 1 : startIndex;
        if (stack.isStackable()) {
            while (!stack.isEmpty() && (reverseDirection ? i >= startIndex : i < endIndex)) {
                Slot slot = slots.get(i);
                ItemStack inSlot = slot.getItem();
                if (!inSlot.isEmpty() && ItemStack.isSameItemSameComponents(stack, inSlot)) {
                    int total = inSlot.getCount() + stack.getCount();
                    int max = slot.getMaxStackSize(inSlot);
                    if (total <= max) {
                        stack.setCount(0);
                        inSlot.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (inSlot.getCount() < max) {
                        stack.shrink(max - inSlot.getCount());
                        inSlot.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
                i += reverseDirection ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            i = reverseDirection ? endIndex - 1 : startIndex;
            while (reverseDirection ? i >= startIndex : i < endIndex) {
                Slot slot = slots.get(i);
                ItemStack inSlot = slot.getItem();
                if (inSlot.isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverseDirection ? -1 : 1;
            }
        }
        return moved;
    }

    public static boolean canItemQuickReplace(@Nullable Slot slot, ItemStack stack, boolean stackSizeMatters) {
        boolean empty = slot == null || !slot.hasItem();
        if (!empty && ItemStack.isSameItemSameComponents(stack, slot.getItem())) {
            return slot.getItem().getCount() + (stackSizeMatters ? 0 : stack.getCount()) <= stack.getMaxStackSize();
        }
        return empty;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public ItemStack getCarried() {
        return carried;
    }
}
