package com.selrino.compat;

import com.selrino.armor.LiveVestHandler;
import com.selrino.magazine.BeltFeed;
import com.selrino.pouch.AmmoPouch;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.EntityCapability;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

import org.jetbrains.annotations.Nullable;

/**
 * Extends a player's entity item-handler capability with the live vest and the {@link AmmoPouch},
 * optionally records extractions, and restricts belt-only guns to belt slots.
 */
public final class AmmoSources {

    /**
     * Per-thread log of the stacks extracted while a recording is active; {@code null} when no
     * recording is in progress.
     */
    private static final ThreadLocal<List<ItemStack>> RECORDER = new ThreadLocal<>();

    /** Begins recording stacks extracted on this thread; fetch with {@link #stopRecording}. */
    public static void startRecording() {
        // A second start on the same thread discards the earlier list without returning it.
        RECORDER.set(new ArrayList<>());
    }

    /** Stops the capture and returns the stacks extracted since {@link #startRecording}. */
    public static List<ItemStack> stopRecording() {
        List<ItemStack> recorded = RECORDER.get();
        // remove() rather than set(null) leaves no list held by the thread, and a stop without a
        // matching start returns an empty list.
        RECORDER.remove();
        return recorded == null ? List.of() : recorded;
    }

    private AmmoSources() {}

    /**
     * Puts the player's vest (when active) and pouch in front of the base inventory.
     * Non-player holders pass through untouched.
     */
    @Nullable
    public static IItemHandler combine(Entity entity, @Nullable IItemHandler base) {
        if (!(entity instanceof Player player)) {
            return base;
        }
        AmmoPouch pouch = AmmoPouch.of(player);
        LiveVestHandler vest = new LiveVestHandler(player);
        // Vest slots come before pouch slots, so in the combined view every base slot index is
        // shifted by the vest and pouch slot counts.
        IItemHandler head = vest.active() ? new CombinedInvWrapper(vest, pouch) : pouch;
        if (base == null) {
            return head;
        }
        // A writable base can be combined directly into one CombinedInvWrapper.
        if (base instanceof IItemHandlerModifiable baseWritable) {
            // The handlers are passed flat instead of nesting head, so the base slots follow
            // directly after the pouch slots.
            return vest.active()
                    ? new CombinedInvWrapper(vest, pouch, baseWritable)
                    : new CombinedInvWrapper(pouch, baseWritable);
        }
        // Non-modifiable base: use a composite that delegates by slot.
        return new ReadOnlyCombined(head, base);
    }

    /** Combines the entity item handler and wraps it for recording while a recording is active. */
    public static Object wrapCapability(Entity entity, EntityCapability<?, ?> capability, Object entityHandler) {
        if (capability != Capabilities.ItemHandler.ENTITY) {
            return entityHandler;
        }
        // The cast assumes the ENTITY item-handler capability only ever supplies an IItemHandler
        // or null.
        IItemHandler handler = combine(entity, (IItemHandler) entityHandler);
        List<ItemStack> recording = RECORDER.get();
        // The recorder wraps the combined handler, so extractions from the vest and pouch are
        // logged as well as those from the base inventory.
        if (handler != null && recording != null) {
            return new Recording(handler, recording);
        }
        return handler;
    }

    /**
     * Gun-aware variant: for a player holding a belt-only gun (see {@link BeltFeed}) the handler
     * is reduced to a view offering only belt slots.
     */
    public static Object wrapCapability(Entity entity, EntityCapability<?, ?> capability, Object entityHandler,
                                        ItemStack gun) {
        Object result = wrapCapability(entity, capability, entityHandler);
        // The belt view is built over the other overload's result, which includes the recording
        // wrapper while a recording is active.
        if (entity instanceof Player && result instanceof IItemHandler handler
                && BeltFeed.beltOnly(gun)) {
            return BeltFeed.onlyBelts(handler);
        }
        return result;
    }

    /** Logs a copy of every non-simulated, non-empty extraction. */
    private record Recording(IItemHandler inner, List<ItemStack> log) implements IItemHandler {
        @Override public int getSlots() { return inner.getSlots(); }
        @Override public ItemStack getStackInSlot(int slot) { return inner.getStackInSlot(slot); }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return inner.insertItem(slot, stack, simulate);
        }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemStack extracted = inner.extractItem(slot, amount, simulate);
            // Simulated and empty extractions are skipped, so a simulate-then-extract pair is
            // logged once.
            if (!simulate && !extracted.isEmpty()) {
                // A copy is logged so that later changes to the returned stack do not alter the
                // log.
                log.add(extracted.copy());
            }
            return extracted;
        }
        @Override public int getSlotLimit(int slot) { return inner.getSlotLimit(slot); }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return inner.isItemValid(slot, stack); }
    }

    /** Composite whose operations pass through to whichever backing handler owns the slot. */
    private record ReadOnlyCombined(IItemHandler first, IItemHandler second) implements IItemHandler {
        /**
         * Sizes are re-read on every call, so the view follows the current sizes of both handlers.
         */
        @Override public int getSlots() { return first.getSlots() + second.getSlots(); }

        private IItemHandler handlerOf(int slot) { return slot < first.getSlots() ? first : second; }

        /**
         * Example: if first has 5 slots, slot 7 maps to slot 2 of second. A negative slot goes to
         * first unchanged.
         */
        private int local(int slot) { return slot < first.getSlots() ? slot : slot - first.getSlots(); }

        @Override public ItemStack getStackInSlot(int slot) {
            return handlerOf(slot).getStackInSlot(local(slot));
        }

        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return handlerOf(slot).insertItem(local(slot), stack, simulate);
        }

        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return handlerOf(slot).extractItem(local(slot), amount, simulate);
        }

        @Override public int getSlotLimit(int slot) {
            return handlerOf(slot).getSlotLimit(local(slot));
        }

        @Override public boolean isItemValid(int slot, ItemStack stack) {
            return handlerOf(slot).isItemValid(local(slot), stack);
        }
    }
}
