package com.selrino.magazine;

import com.selrino.armor.LiveVestHandler;
import com.selrino.pouch.AmmoPouch;
import com.selrino.pouch.PouchAccess;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/** Locates the magazine that should be loaded into a gun. */
public final class MagazineFinder {

    /**
     * A magazine to load, and where it came from. {@code rounds} is the magazine's round count at the time the
     * pick is made.
     */
    public record Pick(IItemHandler handler, int slot, boolean fromPouch, int rounds) {
    }

    /** The best magazine to reload into {@code capacity} for {@code ammoId}, or empty when none fits. */
    public static Optional<Pick> pick(Player player, ResourceLocation ammoId, int capacity) {
        return pick(player, ammoId, capacity, null);
    }

    /**
     * {@link #pick} that also takes the gun into account. Searches the inventory, then the active vest, then the
     * pouch if unlocked.
     */
    public static Optional<Pick> pick(Player player, ResourceLocation ammoId, int capacity, ResourceLocation gunId) {
        // A null handler is allowed here, because best returns -1 for it and the vest is searched
        // next.
        IItemHandler inv = player.getCapability(Capabilities.ItemHandler.ENTITY, null);
        int slot = best(inv, ammoId, capacity, gunId);
        // The order gives priority: inventory first, then the active vest, then the pouch. A
        // fitting magazine in the inventory is always used before the vest or pouch.
        if (slot >= 0) {
            // fromPouch is true only for the pouch branch; a vest pick is reported as false just
            // like the inventory.
            return Optional.of(new Pick(inv, slot, false, rounds(inv, slot)));
        }
        // the vest is consulted after the inventory and before the pouch
        LiveVestHandler vest = new LiveVestHandler(player);
        if (vest.active()) {
            slot = best(vest, ammoId, capacity, gunId);
            if (slot >= 0) {
                return Optional.of(new Pick(vest, slot, false, rounds(vest, slot)));
            }
        }
        if (PouchAccess.unlocked(player)) {
            IItemHandler pouch = AmmoPouch.of(player);
            slot = best(pouch, ammoId, capacity, gunId);
            if (slot >= 0) {
                return Optional.of(new Pick(pouch, slot, true, rounds(pouch, slot)));
            }
        }
        return Optional.empty();
    }

    private static int rounds(IItemHandler handler, int slot) {
        // A slot with no readable contents counts as 0 rounds.
        return MagazineItem.contents(handler.getStackInSlot(slot)).map(MagazineContents::rounds).orElse(0);
    }

    /** Index of the loaded magazine with the most rounds that fits both the gun and {@code ammoId}, or -1. */
    public static int best(IItemHandler handler, ResourceLocation ammoId, int capacity) {
        return best(handler, ammoId, capacity, null);
    }

    /** Index of the loaded magazine with the most rounds that fits {@code ammoId}, {@code capacity} and the gun, or -1. */
    public static int best(IItemHandler handler, ResourceLocation ammoId, int capacity, ResourceLocation gunId) {
        if (handler == null) {
            return -1;
        }
        int slot = -1;
        // Starting at 0 with a strict comparison means empty magazines are never picked. On a tie
        // the lower slot wins; for example, two 30-round magazines in slots 2 and 5 give slot 2.
        int most = 0;
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = handler.getStackInSlot(i);
            // Feed items are skipped here, while totalRounds below has no such check.
            if (stack.getItem() instanceof FeedItem) {
                continue; // feed items are not magazines
            }
            Optional<MagazineContents> contents = MagazineItem.contents(stack);
            if (contents.isPresent() && contents.get().fits(ammoId, capacity, gunId)
                    && contents.get().rounds() > most) {
                most = contents.get().rounds();
                slot = i;
            }
        }
        return slot;
    }

    /** Rounds across every fitting magazine in the handler — what the reload can actually load. */
    public static int totalRounds(IItemHandler handler, ResourceLocation ammoId, int capacity) {
        return totalRounds(handler, ammoId, capacity, null);
    }

    /** Rounds across every fitting magazine in the handler — what the reload can actually load. */
    public static int totalRounds(IItemHandler handler, ResourceLocation ammoId, int capacity, ResourceLocation gunId) {
        if (handler == null) {
            return 0;
        }
        // Unlike best, every fitting magazine counts, including several partial ones; for example,
        // 12 and 18 rounds give 30.
        int total = 0;
        for (int i = 0; i < handler.getSlots(); i++) {
            Optional<MagazineContents> contents = MagazineItem.contents(handler.getStackInSlot(i));
            if (contents.isPresent() && contents.get().fits(ammoId, capacity, gunId)) {
                total += contents.get().rounds();
            }
        }
        return total;
    }

    private MagazineFinder() {
    }
}
