package com.selrino.pouch;

import com.selrino.armor.VestContents;

import java.util.function.BooleanSupplier;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;

/** Client-side toggle state for the ammo-pouch overlay. */
public final class PouchView {

    private PouchView() {
    }

    /**
     * Written by client input code and read during slot and render checks, hence volatile.
     */
    public static volatile boolean clientShowPouch;
    public static volatile boolean clientShowVest;

    /** Whether the current client screen allows the overlay; set from client code so this
     *  common class needs no screen classes. */
    public static volatile BooleanSupplier clientScreenAllows = () -> false;

    public static boolean showPouch(Player owner) {
        return owner.level().isClientSide()
                && clientShowPouch
                && !clientShowVest // only one of pouch and vest shows at a time
                && clientScreenAllows.getAsBoolean()
                && PouchAccess.unlocked(owner);
    }

    /** True while the vest, not the pouch, should be shown. */
    public static boolean showVest(Player owner) {
        return owner.level().isClientSide()
                && clientShowVest
                && clientScreenAllows.getAsBoolean() // same gate as showPouch
                && VestContents.isCarrier(
                        owner.getItemBySlot(EquipmentSlot.CHEST));
    }

    /** True while either the pouch or the vest is shown. */
    public static boolean hideCrafting(Player owner) {
        return showPouch(owner) || showVest(owner);
    }
}
