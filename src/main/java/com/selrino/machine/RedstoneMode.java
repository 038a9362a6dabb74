/*
 * Redstone settings that decide whether a machine may run from its powered state. next cycles in
 * declaration order, and byId falls back to IGNORE for any out-of-range id.
 */
package com.selrino.machine;

import java.util.Locale;

/**
 * redstone control setting for machines
 */
public enum RedstoneMode {
    IGNORE,
    ACTIVE_WITH_SIGNAL,
    ACTIVE_WITHOUT_SIGNAL;

    public boolean allows(boolean powered) {
        return switch (this) {
            case IGNORE -> true;
            case ACTIVE_WITH_SIGNAL -> powered;
            case ACTIVE_WITHOUT_SIGNAL -> !powered;
        };
    }

    public RedstoneMode next() {
        var v = values();
        // Wraps around, so ACTIVE_WITHOUT_SIGNAL goes back to IGNORE.
        return v[(ordinal() + 1) % v.length];
    }

    public static RedstoneMode byId(int id) {
        var v = values();
        return id >= 0 && id < v.length ? v[id] : IGNORE;
    }

    public String translationKey() {
        // For example, ACTIVE_WITH_SIGNAL gives "machine.selrino.redstone.active_with_signal".
        return "machine.selrino.redstone." + name().toLowerCase(Locale.ROOT);
    }
}
