package com.selrino.machine;

import java.util.Locale;

import net.minecraft.ChatFormatting;

/**
 * Why a machine is (not) running, synced to the GUI so a stalled machine explains itself.
 */
public enum MachineStatus {
    /**
     * byId maps an index back through values(), so the order of the constants is what the number
     * means. Add new ones at the end.
     */
    RUNNING(ChatFormatting.GREEN),
    /** Nothing to work on. */
    IDLE(ChatFormatting.GRAY),
    /** No recipe matches the inputs. */
    NO_RECIPE(ChatFormatting.YELLOW),
    /** The inputs lack what the current step needs. */
    MISSING_INPUT(ChatFormatting.YELLOW),
    NO_ENERGY(ChatFormatting.RED),
    OUTPUT_FULL(ChatFormatting.RED),
    REDSTONE_PAUSED(ChatFormatting.GOLD),
    NO_MEDIA(ChatFormatting.YELLOW),
    /** Magazine loader: no round in the ammo slots fits the magazine. */
    WRONG_AMMO(ChatFormatting.YELLOW);

    private final ChatFormatting color;

    MachineStatus(ChatFormatting color) { this.color = color; }

    public ChatFormatting color() { return color; }

    /**
     * NO_RECIPE gives "machine.selrino.status.no_recipe".
     */
    public String translationKey() { return "machine.selrino.status." + name().toLowerCase(Locale.ROOT); }

    public static MachineStatus byId(int id) {
        MachineStatus[] all = values();
        // Out-of-range ids show as IDLE.
        return id >= 0 && id < all.length ? all[id] : IDLE;
    }
}
