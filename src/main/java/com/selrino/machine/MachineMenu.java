/*
 * Builds one menu type for any machine, on both sides of the connection. The server passes the
 * block entity and its live data, and the client reads the position from the buffer. Both paths
 * feed the private constructor, which adds slots in a fixed order and registers the synced values.
 * quickMoveStack and the slot ranges depend on that order.
 */
package com.selrino.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Server-synced machine GUI: the machine's input, fuel, output and upgrade slots come first,
 * followed by the player inventory and hotbar, so shift-click routing can tell machine slots
 * from player slots regardless of how many inputs a machine has.
 */
public class MachineMenu extends AbstractContainerMenu {
    private final BlockPos pos;
    private final ContainerLevelAccess access;
    private final ContainerData data;
    @Nullable private final MachineBlockEntity blockEntity;
    private final MachineLayout layout;
    private final Player player;
    private final int machineSlots;

    public MachineMenu(MenuType<?> type, int containerId, Inventory inventory, FriendlyByteBuf buf,
                       MachineLayout layout, int inputSlots, int outputSlots) {
        // Client side: the synced values land in a fresh SimpleContainerData of DATA_COUNT
        // entries. The input and output counts size the placeholder handlers so slot indices match
        // the server's.
        this(type, containerId, inventory, buf.readBlockPos(), null, new SimpleContainerData(MachineBlockEntity.DATA_COUNT),
                layout, inputSlots, outputSlots);
    }

    public MachineMenu(MenuType<?> type, int containerId, Inventory inventory, MachineBlockEntity blockEntity,
                       MachineLayout layout) {
        // Server side: the slot counts come straight from the block entity's own handlers.
        this(type, containerId, inventory, blockEntity.getBlockPos(), blockEntity, blockEntity.data(),
                layout, blockEntity.inputs().getSlots(), blockEntity.outputs().getSlots());
    }

    private MachineMenu(MenuType<?> type, int containerId, Inventory inventory, BlockPos pos,
                        @Nullable MachineBlockEntity blockEntity, ContainerData data, MachineLayout layout,
                        int inputSlots, int outputSlots) {
        super(type, containerId);
        this.pos = pos;
        this.player = inventory.player;
        this.layout = layout;
        this.access = ContainerLevelAccess.create(inventory.player.level(), pos);
        this.data = data;
        // On the client, a matching block entity at pos may already exist. If so, its handlers
        // back the slots; otherwise blockEntity stays null and placeholders are used.
        this.blockEntity = blockEntity != null ? blockEntity
                : inventory.player.level().getBlockEntity(pos) instanceof MachineBlockEntity be ? be : null;

        // Backing handlers: the block entity's own when there is one.
        var in = this.blockEntity != null ? this.blockEntity.inputs() : new ItemStackHandler(inputSlots);
        var out = this.blockEntity != null ? this.blockEntity.outputs() : new ItemStackHandler(outputSlots);
        // The fallback size of 2 matches the two upgrade slots added below.
        var up = this.blockEntity != null ? this.blockEntity.upgrades() : new ItemStackHandler(2);

        for (var p : layout.inputs()) addSlot(new MachineSlot(in, p.slot(), p.x(), p.y(), true));
        // The fuel slot is always the input handler's last index. For the magazine loader's 6
        // inputs, that is index 5, which equals its SLOT_FUEL.
        addSlot(new MachineSlot(in, inputSlots - 1, layout.fuelX(), layout.fuelY(), true)); // last = fuel
        for (var p : layout.outputs()) addSlot(new MachineSlot(out, p.slot(), p.x(), p.y(), false));
        // The upgrade slots sit at x 184, y 14 and y 32.
        for (int i = 0; i < 2; i++) addSlot(new MachineSlot(up, i, 184, 14 + i * 18, true));
        // For the magazine loader this is 5 inputs + 1 fuel + 2 outputs + 2 upgrades = 10. That
        // puts the main inventory at 10–36 and the hotbar at 37–45.
        this.machineSlots = slots.size();

        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, MachineLayout.INV_Y + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inventory, col, 8 + col * 18, MachineLayout.HOTBAR_Y));

        // This keeps the client's data copy in step with the server's, and value() reads from it.
        addDataSlots(data);
    }

    /** Machine handler slot; output slots refuse placement. */
    private final class MachineSlot extends SlotItemHandler {
        private final boolean placeable;
        MachineSlot(IItemHandler h, int idx, int x, int y, boolean placeable) {
            super(h, idx, x, y);
            this.placeable = placeable;
        }

        @Override public boolean mayPlace(ItemStack stack) { return placeable && super.mayPlace(stack); }

        /**
         * Marks the block entity dirty when a slot changes. With no block entity, nothing is
         * marked.
         */
        @Override public void setChanged() { if (blockEntity != null) blockEntity.setChanged(); }
    }

    public BlockPos pos() { return pos; }
    public MachineLayout layout() { return layout; }
    public int value(int index) { return data.get(index); }
    public Player player() { return player; }
    @Nullable public MachineBlockEntity blockEntity() { return blockEntity; }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Button ids go to the block entity; with none, every click is refused.
        return blockEntity != null && blockEntity.handleButton(player, id);
    }

    /** Shift-click: machine slots <-> player inventory/hotbar. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;

        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // These ranges assume the 27 inventory and 9 hotbar slots follow the machine slots
        // directly.
        int playerStart = machineSlots;
        int hotbarStart = playerStart + 27;
        int end = hotbarStart + 9;

        if (index < machineSlots) {
            // Machine to player, searched from the end, so the hotbar fills before the main
            // inventory.
            if (!this.moveItemStackTo(stack, playerStart, end, true)) return ItemStack.EMPTY;
        } else if (!this.moveItemStackTo(stack, 0, machineSlots, false)) {
            if (index < hotbarStart) {
                if (!this.moveItemStackTo(stack, hotbarStart, end, false)) return ItemStack.EMPTY;
            } else if (!this.moveItemStackTo(stack, playerStart, hotbarStart, false)) {
                return ItemStack.EMPTY;
            }
        }

        // A fully moved stack clears the slot; a partial move only marks it changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();

        // If the count is unchanged, nothing moved, so EMPTY is returned.
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        // Without a block entity, only distance is checked: 64 is 8 blocks squared, measured to
        // the block centre.
        if (blockEntity == null) return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
        // The block at pos must still hold this same instance. If it was broken or replaced, the
        // menu closes.
        return access.evaluate((level, p) -> level.getBlockEntity(p) == blockEntity
                && player.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5) <= 64.0, true);
    }
}
