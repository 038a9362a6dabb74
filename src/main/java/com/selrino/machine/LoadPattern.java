package com.selrino.machine;

import com.selrino.ammo.AmmoVariant;

import org.jetbrains.annotations.Nullable;

/**
 * The loading pattern baked into a crate, as a pure function: the round the loading arm feeds
 * next, found by stepping through the sequence with every zero skipped.
 */
public final class LoadPattern {
    @Nullable
    public static AmmoVariant wanted(int[] seq, int capacity, int rounds) {
        int nonZero = 0;
        for (int v : seq) if (v != 0) nonZero++;
        if (nonZero == 0) return null;
        // Counts down from the crate's last slot, never below zero: capacity 30 with 28 rounds
        // gives eff 1, so the second non-zero entry.
        int eff = Math.max(0, capacity - 1 - rounds);
        int k = eff % nonZero;
        int n = 0;
        for (int v : seq) {
            if (v == 0) continue;
            // Entries outside 1..variant count yield null rather than throwing.
            if (n++ == k) return v > 0 && v <= AmmoVariant.values().length ? AmmoVariant.values()[v - 1] : null;
        }
        return null;
    }

    private LoadPattern() {}
}
