/*
 * Container menu for the induction station: four station slots come first, then 36 player slots,
 * and the station's data values are synced to the client. Both public constructors feed one
 * private constructor. The server passes the live block entity and its data. The client reads the
 * position from the buffer and looks for a station at that position in its own level; if none is
 * there, it uses empty handlers and a fresh data array. Slot indices follow the order of the
 * addSlot calls, and quickMoveStack depends on that order.
 */
package com.selrino.induction;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The induction station's container: the core slot, the fuel slot and two upgrade slots of the
 * station, then the player's inventory, with the station's 12 data values synced for the screen.
 * Button {@link InductionStationBlockEntity#BUTTON_REDSTONE} goes to the station.
 */
public class InductionMenu extends AbstractContainerMenu {
    public static final int CORE_X = 148, CORE_Y = 30;
    public static final int FUEL_X = 22, FUEL_Y = 94;
    public static final int UPGRADE_X = 112, UPGRADE_Y = 94;
    public static final int INV_Y = 132, HOTBAR_Y = 190;

    /** Core 0, fuel 1, upgrades 2-3; the player's inventory starts here. */
    public static final int OWN_SLOTS = 4;

    private final BlockPos pos;
    private final ContainerData data;
    @Nullable
    private final InductionStationBlockEntity blockEntity;

    /** Client-side constructor (the buf carries the position). */
    public InductionMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // On the client the data values start at zero in a local array of size D_COUNT and are
        // then filled by the data-slot sync from the server.
        this(id, inv, buf.readBlockPos(), null, new SimpleContainerData(InductionStationBlockEntity.D_COUNT));
    }

    /** Server-side constructor. */
    public InductionMenu(int id, Inventory inv, InductionStationBlockEntity be) {
        this(id, inv, be.getBlockPos(), be, be.data());
    }

    private InductionMenu(int id, Inventory inv, BlockPos pos, @Nullable InductionStationBlockEntity be,
                          ContainerData data) {
        super(InductionRegistry.STATION_MENU.get(), id);
        this.pos = pos;
        this.data = data;
        // The client constructor passes null, so the client looks the block entity up at pos; the
        // field stays null if its level holds no station there.
        this.blockEntity = be != null ? be
                : (inv.player.level().getBlockEntity(pos) instanceof InductionStationBlockEntity s ? s : null);

        // Without a block entity, throwaway handlers of the same sizes keep the slot layout, and
        // so the slot indices, identical on both sides.
        IItemHandler coreH = blockEntity != null ? blockEntity.core() : new ItemStackHandler(1);
        IItemHandler fuelH = blockEntity != null ? blockEntity.fuel() : new ItemStackHandler(1);
        IItemHandler upgradesH = blockEntity != null ? blockEntity.upgrades() : new ItemStackHandler(2);

        addSlot(new StationSlot(coreH, 0, CORE_X, CORE_Y));
        addSlot(new StationSlot(fuelH, 0, FUEL_X, FUEL_Y));
        for (int i = 0; i < 2; i++) {
            // The two upgrade slots sit 18 pixels apart, at x 112 and x 130.
            addSlot(new StationSlot(upgradesH, i, UPGRADE_X + i * 18, UPGRADE_Y));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9-35 are the main inventory and are added before the hotbar
                // (0-8), so menu slots 4-30 are the main inventory and 31-39 are the hotbar.
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inv, col, 8 + col * 18, HOTBAR_Y));
        }
        // Registers the data values so the server's changes reach the client's copy, which
        // value(index) reads.
        addDataSlots(data);
    }

    /** Station slots: mark the block entity dirty on any change. */
    private final class StationSlot extends SlotItemHandler {
        StationSlot(IItemHandler handler, int index, int x, int y) {
            super(handler, index, x, y);
        }

        @Override
        public void setChanged() {
            // A client menu may have no block entity, and in that case the dirty mark is skipped.
            if (InductionMenu.this.blockEntity != null) {
                InductionMenu.this.blockEntity.setChanged();
            }
        }
    }

    public int value(int index) {
        return data.get(index);
    }

    public int ownSlots() {
        return OWN_SLOTS;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // With no bound block entity the click is refused; otherwise the station's handleButton
        // decides.
        return blockEntity != null && blockEntity.handleButton(player, id);
    }

    /**
     * Shift-click: station slot to the player's inventory; a player stack to the first station slot
     * that takes it, otherwise between main inventory and hotbar.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Menu ranges: 0-3 are station slots, 4-30 the main inventory (invEnd is 31) and 31-39 the
        // hotbar (end is 40).
        int invEnd = OWN_SLOTS + 27;
        int end = invEnd + 9;
        if (index < OWN_SLOTS) {
            // Station items go into the player's slots searching backwards, from 39 down to 4, so
            // the hotbar is tried first.
            if (!moveItemStackTo(stack, OWN_SLOTS, end, true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, 0, OWN_SLOTS, false)) {
            // The station slots refused the stack, so it moves across the player's inventory
            // instead: a stack at index 10 (main inventory) tries 31-39, and one at index 35
            // (hotbar) tries 4-30.
            if (index < invEnd) {
                if (!moveItemStackTo(stack, invEnd, end, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (!moveItemStackTo(stack, OWN_SLOTS, invEnd, false)) {
                return ItemStack.EMPTY;
            }
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // If nothing moved, returning EMPTY ends the shift-click instead of repeating it.
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, stack);
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        if (blockEntity == null) {
            // Without a block entity only the distance is checked: the player must be within 8
            // blocks of the block's centre (64 is the squared limit).
            return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
        }
        // The identity check closes the menu once the station is removed or its position holds a
        // different block entity.
        return !blockEntity.isRemoved()
                && player.level().getBlockEntity(pos) == blockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }
}
