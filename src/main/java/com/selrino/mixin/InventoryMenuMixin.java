package com.selrino.mixin;

import com.selrino.armor.VestSlot;
import com.selrino.pouch.AmmoPouch;
import com.selrino.pouch.PouchAccess;
import com.selrino.pouch.PouchMove;
import com.selrino.pouch.PouchRules;
import com.selrino.pouch.PouchSlot;
import com.selrino.pouch.PouchView;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Makes the crafting slots hideable and adds 12 pouch slots (indices 46..57) and 6 vest slots (58..63) to
 *  the player inventory menu. Shift-clicking from the inventory fills the vest first, then the pouch. */
@Mixin(InventoryMenu.class)
public abstract class InventoryMenuMixin {
    /** First pouch slot index. */
    @Unique
    private static final int SELRINO$POUCH_START = 46;
    /** First vest slot index (directly after the 12 pouch slots). */
    @Unique
    private static final int SELRINO$VEST_START = 58;

    @Shadow
    @Final
    private CraftingContainer craftSlots;

    @Shadow
    @Final
    private ResultContainer resultSlots;

    @Shadow
    @Final
    private Player owner;

    /**
     * The added slots land at 46..63 only because the vanilla inventory menu ends at 45. Both
     * constants rely on that, and on the pouch slots being added before the vest slots.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void selrino$addPouch(Inventory playerInventory, boolean active, Player owner, CallbackInfo ci) {
        AbstractContainerMenu self = (AbstractContainerMenu) (Object) this;
        // Replace the crafting result and grid slots with copies that hide while PouchView hides crafting.
        ResultSlot result = new ResultSlot(owner, craftSlots, resultSlots, 0, 154, 28) {
            @Override
            public boolean isActive() {
                return !PouchView.hideCrafting(owner);
            }
        };
        // A slot's index must equal its position in the list, since the menu looks slots up by it.
        result.index = 0;
        self.slots.set(0, result);
        // A 2x2 grid. For example, i = 3 gives x 116, y 36.
        for (int i = 0; i < 4; i++) {
            Slot grid = new Slot(craftSlots, i, 98 + i % 2 * 18, 18 + i / 2 * 18) {
                @Override
                public boolean isActive() {
                    return !PouchView.hideCrafting(owner);
                }
            };
            grid.index = 1 + i;
            self.slots.set(1 + i, grid);
        }
        // A 4x3 grid. For example, i = 5 gives x 116, y 36.
        for (int i = 0; i < AmmoPouch.SIZE; i++) {
            Slot slot = new PouchSlot(owner, i, 98 + i % 4 * 18, 18 + i / 4 * 18);
            slot.index = self.slots.size();
            self.slots.add(slot);
            // Sync lists must grow along with the slots (see AbstractContainerMenuAccessor).
            ((AbstractContainerMenuAccessor) self).selrino$lastSlots().add(ItemStack.EMPTY);
            ((AbstractContainerMenuAccessor) self).selrino$remoteSlots().add(ItemStack.EMPTY);
        }
        for (int i = 0; i < 6; i++) {
            // A 3x2 grid with 24-pixel rows. For example, i = 4 gives x 126, y 51.
            Slot slot = new VestSlot(owner, i, 108 + i % 3 * 18, 27 + i / 3 * 24);
            slot.index = self.slots.size();
            self.slots.add(slot);
            ((AbstractContainerMenuAccessor) self).selrino$lastSlots().add(ItemStack.EMPTY);
            ((AbstractContainerMenuAccessor) self).selrino$remoteSlots().add(ItemStack.EMPTY);
        }
    }

    /**
     * Shift-clicking a stack in the inventory or offhand (slots 9..45) first fills the vest, then, if the pouch is
     * unlocked and accepts the stack, the pouch slots. If nothing moved, vanilla's quick-move runs.
     */
    @Inject(method = "quickMoveStack", at = @At("HEAD"), cancellable = true)
    private void selrino$pouchFirst(Player player, int index, CallbackInfoReturnable<ItemStack> cir) {
        AbstractContainerMenu self = (AbstractContainerMenu) (Object) this;
        // Crafting and armour slots (below 9) and the added pouch and vest slots keep vanilla's
        // quick-move.
        if (index < 9 || index >= SELRINO$POUCH_START) {
            return;
        }
        Slot slot = self.slots.get(index);
        if (!slot.hasItem()) {
            return;
        }
        ItemStack stack = slot.getItem();
        // The copy is taken before anything moves. It is the return value and the previous stack
        // passed to setByPlayer.
        ItemStack copy = stack.copy();
        boolean moved = selrino$intoVest(self, stack);
        // The pouch only receives what the vest left over.
        if (!stack.isEmpty() && PouchAccess.unlocked(player) && PouchRules.accepts(stack)) {
            // The end index is exclusive, so this covers exactly the 12 pouch slots, 46..57.
            moved |= PouchMove.into(self.slots, SELRINO$POUCH_START, SELRINO$VEST_START, stack);
        }
        // When nothing moved, returning without a value lets vanilla's quick-move run on the
        // unchanged stack.
        if (!moved) {
            return;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY, copy);
        } else {
            slot.setChanged();
        }
        cir.setReturnValue(copy);
    }

    /** Inserts as much of the stack as the vest slots accept, shrinking it in place. */
    @Unique
    private static boolean selrino$intoVest(AbstractContainerMenu self, ItemStack stack) {
        boolean moved = false;
        for (int i = SELRINO$VEST_START; i < SELRINO$VEST_START + 6
                && !stack.isEmpty(); i++) {
            if (self.slots.get(i) instanceof VestSlot vest && vest.mayPlace(stack)) {
                ItemStack rest = vest.getItemHandler().insertItem(vest.getSlotIndex(), stack, false);
                if (rest.getCount() != stack.getCount()) {
                    // The stack is shrunk in place, so the source slot's stack shows what remains
                    // after each insertion.
                    stack.setCount(rest.getCount());
                    moved = true;
                }
            }
        }
        return moved;
    }
}
