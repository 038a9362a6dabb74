/*
 * Builds the turret's container menu, which links the turret's five item handlers to the player's
 * inventory and keeps numeric turret values in sync. Machine slots come first; OWN_SLOTS puts
 * their count at 19. Next come 27 main-inventory slots and 9 hotbar slots. The server passes in
 * its block entity and live data. The client reads the position from the buffer and looks the
 * block entity up in its own level; if none is found, it uses new empty handlers of matching
 * sizes. Shift-clicks, button presses and validity checks all depend on that fixed slot order and
 * on whether a block entity is present.
 */
package com.selrino.defense;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Shared server/client container. The gun, ammo, supply, fuel and upgrades are item handler
 * slots of the turret; on the client, empty stand-in handlers are used when no block entity is found.
 * {@link #quickMoveStack} shift-clicks machine-slot contents into the player's inventory; menu
 * button clicks are forwarded to the block entity in {@link #clickMenuButton}.
 */
public class TurretMenu extends AbstractContainerMenu {
    public static final int W = 176;
    public static final int H = 204;
    public static final int GUN_X = 20, GUN_Y = 40;
    public static final int AMMO_X = 54, AMMO_Y = 32;
    public static final int SUPPLY_X = 114, SUPPLY_Y = 32;
    public static final int FUEL_X = 20, FUEL_Y = 92;
    public static final int UPGRADE_X = 54, UPGRADE_Y = 92;
    public static final int INV_Y = 122, HOTBAR_Y = 180;

    public static final int SLOT_GUN = 0;       // 0
    public static final int SLOT_AMMO = 1;      // 1-6
    public static final int SLOT_SUPPLY = 7;    // 7-15
    public static final int SLOT_FUEL = 16;     // 16
    public static final int SLOT_UPGRADES = 17; // 17-18
    public static final int OWN_SLOTS = 19;     // first player-inventory index

    private final BlockPos pos;
    private final ContainerData data;
    @Nullable
    private final TurretBlockEntity blockEntity;

    /** Client-side constructor (the buf carries the position). */
    public TurretMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // Values arrive from the server through the data slots added at the end of the
        // constructor, so this array only needs D_COUNT entries to receive them.
        this(id, inv, buf.readBlockPos(), null, new SimpleContainerData(TurretBlockEntity.D_COUNT));
    }

    /** Server-side constructor. */
    public TurretMenu(int id, Inventory inv, TurretBlockEntity be) {
        this(id, inv, be.getBlockPos(), be, be.data());
    }

    private TurretMenu(int id, Inventory inv, BlockPos pos, @Nullable TurretBlockEntity be, ContainerData data) {
        super(DefenseRegistry.TURRET_MENU.get(), id);
        this.pos = pos;
        this.data = data;
        // On the server be is always given; on the client the level lookup can find nothing, which
        // leaves blockEntity null.
        this.blockEntity = be != null ? be
                : (inv.player.level().getBlockEntity(pos) instanceof TurretBlockEntity t ? t : null);

        // With no block entity, new empty handlers keep every slot index in place, so the client's
        // slot list lines up with the server's.
        IItemHandler weaponH = blockEntity != null ? blockEntity.weapon() : new ItemStackHandler(1);
        IItemHandler ammoH = blockEntity != null ? blockEntity.ammo() : new ItemStackHandler(TurretBlockEntity.AMMO_SLOTS);
        IItemHandler supplyH = blockEntity != null ? blockEntity.supply() : new ItemStackHandler(TurretBlockEntity.SUPPLY_SLOTS);
        IItemHandler fuelH = blockEntity != null ? blockEntity.fuel() : new ItemStackHandler(1);
        IItemHandler upgradesH = blockEntity != null ? blockEntity.upgrades() : new ItemStackHandler(2);

        addSlot(new DeviceSlot(weaponH, 0, GUN_X, GUN_Y));
        for (int i = 0; i < TurretBlockEntity.AMMO_SLOTS; i++) {
            // Three slots per row on an 18-pixel pitch: i=4 falls in column 1, row 1, at x=72,
            // y=50.
            addSlot(new DeviceSlot(ammoH, i, AMMO_X + (i % 3) * 18, AMMO_Y + (i / 3) * 18));
        }
        for (int i = 0; i < TurretBlockEntity.SUPPLY_SLOTS; i++) {
            addSlot(new DeviceSlot(supplyH, i, SUPPLY_X + (i % 3) * 18, SUPPLY_Y + (i / 3) * 18));
        }
        addSlot(new DeviceSlot(fuelH, 0, FUEL_X, FUEL_Y));
        for (int i = 0; i < 2; i++) {
            addSlot(new DeviceSlot(upgradesH, i, UPGRADE_X + i * 18, UPGRADE_Y));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main-grid inventory indices start at 9 because 0-8 are the hotbar; row 1, col 2
                // maps to inventory index 20, drawn at x=44, y=140.
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inv, col, 8 + col * 18, HOTBAR_Y));
        }
        // Registers the values for syncing from server to client, where value(index) reads them.
        addDataSlots(data);
    }

    /** Machine slots: mark the block entity dirty on any change. */
    private final class DeviceSlot extends SlotItemHandler {
        DeviceSlot(IItemHandler handler, int index, int x, int y) {
            super(handler, index, x, y);
        }

        @Override
        public void setChanged() {
            // On a client with no block entity a change is not reported anywhere.
            if (TurretMenu.this.blockEntity != null) {
                TurretMenu.this.blockEntity.setChanged();
            }
        }
    }

    public BlockPos pos() {
        return pos;
    }

    public int value(int index) {
        return data.get(index);
    }

    @Nullable
    public TurretBlockEntity blockEntity() {
        return blockEntity;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Returns false when there is no block entity; otherwise the block entity decides whether
        // the id is handled.
        return blockEntity != null && blockEntity.handleButton(player, id);
    }

    /**
     * Shift-click: machine slot → player inventory; player stack → the first fitting machine slot,
     * otherwise between main inventory and hotbar.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Menu ranges are machine 0-18, main inventory 19-45 and hotbar 46-54, with end exclusive
        // at 55.
        int invStart = OWN_SLOTS;
        int invEnd = invStart + 27;
        int end = invEnd + 9;
        if (index < OWN_SLOTS) {
            // Reverse order fills the hotbar end first.
            if (!moveItemStackTo(stack, invStart, end, true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, 0, OWN_SLOTS, false)) {
            // This runs only when no machine slot took anything: a main-inventory stack (say index
            // 25, below 46) moves to the hotbar, and a hotbar stack moves to the main grid.
            if (index < invEnd) {
                if (!moveItemStackTo(stack, invEnd, end, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (!moveItemStackTo(stack, invStart, invEnd, false)) {
                return ItemStack.EMPTY;
            }
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Nothing moved, so an empty result reports that no transfer happened.
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, stack);
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        if (blockEntity == null) {
            // 64.0 is a squared distance, so the player must stay within 8 blocks of the block's
            // centre.
            return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
        }
        // The menu also becomes invalid once the block entity is removed or a different one
        // occupies the position.
        return !blockEntity.isRemoved()
                && player.level().getBlockEntity(pos) == blockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }
}
