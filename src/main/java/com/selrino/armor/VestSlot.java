package com.selrino.armor;

import com.mojang.datafixers.util.Pair;
import com.selrino.SelriNo;
import com.selrino.pouch.PouchView;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * One slot of the vest worn in {@link net.minecraft.world.entity.EquipmentSlot#CHEST}, backed by a {@link LiveVestHandler}.
 * <p>
 * Whether the slot is drawn on the client is read from {@link PouchView} and the worn vest's {@link VestContents}.
 */
public class VestSlot extends SlotItemHandler {

    /**
     * Indexed by the ordinal of VestContents.kind for the slot, so these icons must stay in the
     * same order as that kind's constants.
     */
    private static final ResourceLocation[] EMPTY_ICONS = {
        SelriNo.id("item/empty_vest_magazine"),
        SelriNo.id("item/empty_vest_ammo"),
        SelriNo.id("item/empty_vest_utility")
    };

    private final Player owner;
    // The stack this slot last handed out.
    private ItemStack handedOut = ItemStack.EMPTY;
    // `handedOut` as it was at hand-out time, to detect whether the screen touched it.
    private ItemStack handedOutState = ItemStack.EMPTY;

    public VestSlot(Player owner, int index, int x, int y) {
        // Each slot gets its own handler over the owner's worn chestplate rather than a stored
        // copy of its contents.
        super(new LiveVestHandler(owner), index, x, y);
        this.owner = owner;
    }

    /** Drawn on this side? Always true on the server, where the storage lives. */
    public boolean isActive() {
        if (!owner.level().isClientSide()) return true;
        // Only while the vest view is shown and the worn vest has this many slots.
        return PouchView.showVest(owner)
            && getSlotIndex() < VestContents.slots(owner.getItemBySlot(EquipmentSlot.CHEST));
    }

    // The storage lives inside the chestplate, so changes made to a handed-out stack are written back through the handler.

    @Override
    public ItemStack getItem() {
        // A screen may mutate the returned stack in place without going through set(). Remember what was handed out, and
        // what it looked like at the time, so setChanged() can tell whether it needs writing back.
        handedOut = super.getItem();
        // A copy, so edits the screen makes to the returned stack cannot change this snapshot too.
        handedOutState = handedOut.copy();
        return handedOut;
    }

    @Override
    public void set(ItemStack stack) {
        // Written through the handler, so nothing handed out earlier needs tracking any more.
        handedOut = ItemStack.EMPTY;
        handedOutState = ItemStack.EMPTY;
        super.set(stack);
    }

    @Override
    public void setChanged() {
        // Both fields start as EMPTY and match, so nothing is written back until getItem() has
        // handed out a stack that has since changed.
        if (!ItemStack.matches(handedOut, handedOutState)) {
            ItemStack changed = handedOut.copy();
            // The handler gets its own copy, and the snapshot is reset to it, so calling
            // setChanged() again without a new edit writes nothing.
            handedOutState = changed.copy();
            ((IItemHandlerModifiable) getItemHandler()).setStackInSlot(getSlotIndex(), changed);
        }
        super.setChanged();
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        // The handler decides what may go in each slot.
        return getItemHandler().isItemValid(getSlotIndex(), stack);
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        // The slot's cap comes from VestContents for this slot and stack, not from the stack's own
        // maximum.
        return VestContents.limit(getSlotIndex(), stack);
    }

    @Override
    public Pair<ResourceLocation, ResourceLocation> getNoItemIcon() {
        return Pair.of(InventoryMenu.BLOCK_ATLAS, EMPTY_ICONS[VestContents.kind(getSlotIndex()).ordinal()]);
    }
}
