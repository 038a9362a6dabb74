package com.selrino.pouch;

import com.selrino.network.ModNetwork;
import com.selrino.registry.ModAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.wrapper.PlayerMainInvWrapper;

/** Single gating point for "does this player have the ammo pouch" + content-aware insert. */
public final class PouchAccess {

    private PouchAccess() {
    }

    /** Unlocked by the unlock flag, or while the pouch still holds anything. */
    public static boolean unlocked(Player player) {
        // A pouch that still holds items counts as unlocked even without the flag, so its contents
        // can always be taken out.
        if (player.getData(ModAttachments.POUCH_UNLOCKED)) {
            return true;
        }
        AmmoPouch pouch = AmmoPouch.of(player);
        for (int i = 0; i < pouch.getSlots(); i++) {
            if (!pouch.getStackInSlot(i).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Pouch first if unlocked; the rest goes to the player the vanilla way. */
    public static void give(Player player, ItemStack stack) {
        // Any leftover goes through the vanilla give path, which can drop it in the world when the
        // inventory is full.
        ItemStack rest = unlocked(player) ? AmmoPouch.of(player).insert(stack) : stack;
        if (!rest.isEmpty()) {
            ItemHandlerHelper.giveItemToPlayer(player, rest);
        }
    }

    /** Pouch first if unlocked, then the main inventory (merging into matching stacks before
     *  empty slots). Returns the leftover. */
    public static ItemStack store(Player player, ItemStack stack) {
        ItemStack rest = unlocked(player) ? AmmoPouch.of(player).insert(stack) : stack;
        if (rest.isEmpty()) {
            return rest;
        }
        // Only the main inventory is tried. Anything that still doesn't fit is returned to the
        // caller, not dropped.
        return ItemHandlerHelper.insertItemStacked(
                new PlayerMainInvWrapper(player.getInventory()),
                rest, false);
    }

    /** Sets the unlock flag and immediately pushes a sync to a connected server player. */
    public static void unlock(Player player) {
        player.setData(ModAttachments.POUCH_UNLOCKED, Boolean.TRUE);
        // Skipped while the player has no connection yet. The login handler sends a full sync
        // later.
        if (player instanceof ServerPlayer sp && sp.connection != null) {
            ModNetwork.syncPouch(sp);
        }
    }
}
