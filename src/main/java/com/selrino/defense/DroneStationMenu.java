/*
 * Builds the slot list and synced values for a drone station screen in a fixed order: station
 * slots first, then 27 main-inventory slots and 9 hotbar slots, so menu index ownSlots is always
 * the first player slot. Both public constructors lead into one private constructor; the server
 * passes its live block entity and data, while the client reads the position from the buffer and
 * looks the block entity up itself. quickMoveStack depends on that slot order for its index
 * ranges. StationSlot and clickMenuButton send slot changes and button ids back to the block
 * entity when there is one.
 */
package com.selrino.defense;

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
 * Shared server/client container of both drone pads: the kit, fuel and upgrade slots and, on the
 * guard station only, the supply, then the player's inventory, with the station's 13 data values
 * synced for the screen. On the client, empty stand-in handlers are used when no block entity is
 * found. Button clicks are forwarded to the block entity in {@link #clickMenuButton}.
 */
public class DroneStationMenu extends AbstractContainerMenu {
    /**
     * Screen coordinates of the kit, fuel and first upgrade slot; the second upgrade slot sits 18
     * pixels to the right, at x 72.
     */
    public static final int KIT_X = 20, KIT_Y = 40;
    public static final int FUEL_X = 20, FUEL_Y = 92;
    public static final int UPGRADE_X = 54, UPGRADE_Y = 92;
    /** The supply column right of the guard station's narrower info panel. */
    public static final int SUPPLY_X = 114, SUPPLY_Y = 32;
    /**
     * The three main rows step by 18 from 140, so the last row starts at 176 and the hotbar row
     * follows at 198.
     */
    public static final int INV_Y = 140, HOTBAR_Y = 198;

    /** Kit 0, fuel 1, upgrades 2-3; the guard station's supply follows as 4-12. */
    public static final int SLOT_SUPPLY = 4;

    /**
     * Kept apart from the block entity so stillValid can still check distance when no block entity
     * was found.
     */
    private final BlockPos pos;
    private final ContainerData data;
    /**
     * Fixed at construction, because the slot count and every quick-move range depend on it.
     */
    private final boolean guard;
    /**
     * Machine slots: 4 on the charger, 13 on the guard station. quickMoveStack derives its ranges
     * from it.
     */
    private final int ownSlots;
    /**
     * Null only on the client, when no station block entity is found at pos.
     */
    @Nullable
    private final DroneStationBlockEntity blockEntity;

    /** Client-side constructor (the buf carries the position). */
    public DroneStationMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The synced values are matched by index, so this count must equal the size of the
        // server's data().
        this(id, inv, buf.readBlockPos(), null, new SimpleContainerData(DroneStationBlockEntity.D_COUNT));
    }

    /** Server-side constructor. */
    public DroneStationMenu(int id, Inventory inv, DroneStationBlockEntity be) {
        // Passing the block entity's own data lets addDataSlots send its values to the client copy
        // created by the other constructor.
        this(id, inv, be.getBlockPos(), be, be.data());
    }

    private DroneStationMenu(int id, Inventory inv, BlockPos pos, @Nullable DroneStationBlockEntity be,
                             ContainerData data) {
        super(DefenseRegistry.DRONE_STATION_MENU.get(), id);
        this.pos = pos;
        this.data = data;
        // On the client the station is looked up at pos. It stays null if no station block entity
        // is there.
        this.blockEntity = be != null ? be
                : (inv.player.level().getBlockEntity(pos) instanceof DroneStationBlockEntity s ? s : null);
        // Read from the block, which both sides know, so client and server build the same slots.
        this.guard = blockEntity != null ? blockEntity.guard()
                : inv.player.level().getBlockState(pos).is(DefenseRegistry.DRONE_GUARD_STATION_BLOCK.get());
        // The charger gets 4 station slots; with the nine supply slots the guard station gets 4 +
        // 9 = 13.
        this.ownSlots = SLOT_SUPPLY + (guard ? DroneStationBlockEntity.SUPPLY_SLOTS : 0);

        // Fallback handlers are sized to the slot loops below so every slot index stays in range.
        IItemHandler kitH = blockEntity != null ? blockEntity.kit() : new ItemStackHandler(1);
        IItemHandler fuelH = blockEntity != null ? blockEntity.fuel() : new ItemStackHandler(1);
        IItemHandler upgradesH = blockEntity != null ? blockEntity.upgrades() : new ItemStackHandler(2);

        // The order of these calls fixes the indices kit 0, fuel 1 and upgrades 2-3, which
        // SLOT_SUPPLY and quickMoveStack rely on.
        addSlot(new StationSlot(kitH, 0, KIT_X, KIT_Y));
        addSlot(new StationSlot(fuelH, 0, FUEL_X, FUEL_Y));
        for (int i = 0; i < 2; i++) {
            addSlot(new StationSlot(upgradesH, i, UPGRADE_X + i * 18, UPGRADE_Y));
        }
        if (guard) {
            IItemHandler supplyH = blockEntity != null ? blockEntity.supply()
                    : new ItemStackHandler(DroneStationBlockEntity.SUPPLY_SLOTS);
            for (int i = 0; i < DroneStationBlockEntity.SUPPLY_SLOTS; i++) {
                // 3x3 grid. For example, i = 4 sits at x 114 + 18 = 132, y 32 + 18 = 50.
                addSlot(new StationSlot(supplyH, i, SUPPLY_X + (i % 3) * 18, SUPPLY_Y + (i / 3) * 18));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9-35 are the main rows; 0-8 are the hotbar below.
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inv, col, 8 + col * 18, HOTBAR_Y));
        }
        // Each value in data becomes one tracked slot, and value(index) reads it back by the same
        // index.
        addDataSlots(data);
    }

    /** Station slots: mark the block entity dirty on any change. */
    private final class StationSlot extends SlotItemHandler {
        StationSlot(IItemHandler handler, int index, int x, int y) {
            super(handler, index, x, y);
        }

        /**
         * Marks the station so slot changes are saved. Without a block entity it does nothing.
         */
        @Override
        public void setChanged() {
            // On a client without a block entity the change stays in the local handler and nothing
            // is marked.
            if (DroneStationMenu.this.blockEntity != null) {
                DroneStationMenu.this.blockEntity.setChanged();
            }
        }
    }

    /**
     * On the client this returns the last synced value, which is zero before the first update
     * arrives; index must be below the data's size.
     */
    public int value(int index) {
        return data.get(index);
    }

    /** True for the guard station: it adds the supply, the radius and the flight count. */
    public boolean guard() {
        return guard;
    }

    /** Index of the first player-inventory slot. */
    public int ownSlots() {
        return ownSlots;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Returns false without a block entity, so the click is not handled.
        return blockEntity != null && blockEntity.handleButton(player, id);
    }

    /**
     * Shift-click: station slot → player inventory; player stack → the first fitting station slot,
     * otherwise between main inventory and hotbar.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // index is a menu slot index, so values below ownSlots are station slots and the rest are
        // player slots.
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        // The copy is compared with the shrunken stack below and is what the method returns on
        // success.
        ItemStack original = stack.copy();
        // For example, on the charger invStart is 4, invEnd 31 and end 40; on the guard station
        // they are 13, 40 and 49.
        int invStart = ownSlots;
        int invEnd = invStart + 27;
        int end = invEnd + 9;
        if (index < ownSlots) {
            // Reverse fill puts station contents into the hotbar end first.
            if (!moveItemStackTo(stack, invStart, end, true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, 0, ownSlots, false)) {
            // If no station slot takes it, a main-inventory stack goes to the hotbar and a hotbar
            // stack goes to the main rows.
            if (index < invEnd) {
                if (!moveItemStackTo(stack, invEnd, end, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (!moveItemStackTo(stack, invStart, invEnd, false)) {
                return ItemStack.EMPTY;
            }
        }
        // moveItemStackTo shrinks stack in place, so an empty stack means everything moved and the
        // source slot is cleared.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Returning EMPTY when nothing moved stops the caller from repeating the shift-click.
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        // onTake runs only when at least one item left the slot.
        slot.onTake(player, stack);
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        if (blockEntity == null) {
            // 64.0 is 8 blocks squared, measured from the block centre.
            return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
        }
        // The menu also closes if the station is removed or replaced at pos.
        return !blockEntity.isRemoved()
                && player.level().getBlockEntity(pos) == blockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }
}
