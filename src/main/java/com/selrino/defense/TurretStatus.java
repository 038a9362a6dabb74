/*
 * Lists the turret states, each with a chat colour, a comparator signal strength and a translation
 * key built from its lowercased name; byId turns a stored number back into a state.
 */
package com.selrino.defense;

import java.util.Locale;

import net.minecraft.ChatFormatting;

/** Why a turret is or is not shooting. */
public enum TurretStatus {
    /**
     * Comparator strengths can repeat: READY, NO_AMMO and HOLD_FIRE all give 5.
     */
    READY(ChatFormatting.GREEN, 5),
    ENGAGING(ChatFormatting.GOLD, 10),
    NO_WEAPON(ChatFormatting.YELLOW, 0),
    NO_AMMO(ChatFormatting.YELLOW, 5),
    NO_ENERGY(ChatFormatting.RED, 15),
    REDSTONE_PAUSED(ChatFormatting.GOLD, 0),
    RETRACTED(ChatFormatting.GRAY, 0),
    HOLD_FIRE(ChatFormatting.GRAY, 5),
    JAMMED(ChatFormatting.LIGHT_PURPLE, 15);

    private final ChatFormatting color;
    private final int comparator;

    TurretStatus(ChatFormatting color, int comparator) {
        this.color = color;
        this.comparator = comparator;
    }

    public ChatFormatting color() {
        return color;
    }

    /** Comparator output (0-15). */
    public int comparator() {
        return comparator;
    }

    public String translationKey() {
        // REDSTONE_PAUSED gives "turret.selrino.status.redstone_paused".
        return "turret.selrino.status." + name().toLowerCase(Locale.ROOT);
    }

    /**
     * Ids are ordinals, so reordering the constants changes what stored numbers mean; an
     * out-of-range id such as -1 or 9 falls back to NO_WEAPON.
     */
    public static TurretStatus byId(int id) {
        TurretStatus[] v = values();
        return id >= 0 && id < v.length ? v[id] : NO_WEAPON;
    }
}
