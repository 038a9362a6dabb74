package com.selrino.machine;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Seam for a client-registered machine tooltip provider, so the machine block/BE code never loads
 * client classes — mirrors {@link MachineBlockEntity#clientEffects}. Returns whether it appended
 * anything.
 */
public final class MachineGoggles {
    @FunctionalInterface
    public interface Provider {
        /** Append the machine readout to {@code tooltip}; @return true when it did. */
        boolean addTo(MachineBlockEntity be, List<Component> tooltip, boolean full);
    }

    public static volatile Provider provider;

    public static boolean addTo(MachineBlockEntity be, List<Component> tooltip, boolean full) {
        var p = provider;
        // False without calling the provider when none is registered, when there is no level, or
        // on the server.
        return p != null && be.getLevel() != null && be.getLevel().isClientSide()
                && p.addTo(be, tooltip, full);
    }

    private MachineGoggles() {}
}
