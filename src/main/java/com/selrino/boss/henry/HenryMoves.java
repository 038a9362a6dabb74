package com.selrino.boss.henry;

import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * Per-move cooldowns plus a global gap between moves, with a weighted pick over
 * the moves that are ready.
 */
public final class HenryMoves {

    /**
     * pick walks moves in declaration order, so reordering entries changes which move a given roll
     * selects.
     */
    public enum Move {
        //                 phase wt  cd    initial
        WAVE               (1, 3, 160,  60),
        DEBRIS             (1, 2, 300, 140),
        PULL               (1, 2, 240, 120),
        ORBS               (2, 2, 260,  40),
        COILGUN            (2, 2, 220,  60),
        SWEEP              (3, 2, 320,  40),
        EMP                (3, 1, 500, 120);

        public final int minPhase;
        public final int weight;
        /** Base cooldown after use (ticks). */
        public final int cooldown;
        /** Cooldown at spawn. */
        public final int initial;

        Move(int minPhase, int weight, int cooldown, int initial) {
            this.minPhase = minPhase;
            this.weight = weight;
            this.cooldown = cooldown;
            this.initial = initial;
        }
    }

    /** Global gap after any move (ticks); no move is picked while it runs. */
    public static final int GAP = 40;
    /** Shorter gap in phase 4. */
    public static final int RAGE_GAP = 20;
    public static final float RAGE_COOLDOWN = 0.6f;

    /**
     * Indexed by ordinal. Each entry starts at its move's initial cooldown.
     */
    private final int[] cooldowns = new int[Move.values().length];
    /**
     * Starts at GAP, so nothing is picked during the first 40 ticks.
     */
    private int gap = GAP;

    public HenryMoves() {
        for (Move m : Move.values()) cooldowns[m.ordinal()] = m.initial;
    }

    /** One server tick of cooldown decay. */
    public void tick() {
        if (gap > 0) gap--;
        for (int i = 0; i < cooldowns.length; i++) {
            if (cooldowns[i] > 0) cooldowns[i]--;
        }
    }

    public boolean ready(Move m, int phase) {
        // Any value at or below zero counts as ready, including negative values set through
        // setCooldown.
        return phase >= m.minPhase && cooldowns[m.ordinal()] <= 0;
    }

    /** Combined weight of {@code allowed} available moves (0 during the gap). */
    public int totalWeight(int phase, Predicate<Move> allowed) {
        if (gap > 0) return 0;
        int sum = 0;
        for (Move m : Move.values()) {
            if (ready(m, phase) && allowed.test(m)) sum += m.weight;
        }
        return sum;
    }

    /**
     * Weighted deterministic pick: {@code roll} is reduced modulo total weight.
     * Null during the gap or when no move is available.
     */
    @Nullable
    public Move pick(int phase, Predicate<Move> allowed, int roll) {
        int total = totalWeight(phase, allowed);
        if (total <= 0) return null;
        // floorMod keeps r in 0..total-1 even for negative rolls. Example in phase 1 with all
        // moves ready: WAVE 3, DEBRIS 2 and PULL 2 give total 7. Roll 4 skips WAVE (r becomes 1)
        // and lands on DEBRIS. Roll -1 becomes 6 and lands on PULL.
        int r = Math.floorMod(roll, total);
        for (Move m : Move.values()) {
            // allowed is tested again here, so it must answer as it did in totalWeight, or the
            // walk can fall through to null.
            if (!ready(m, phase) || !allowed.test(m)) continue;
            if (r < m.weight) return m;
            r -= m.weight;
        }
        return null; // unreachable with consistent weights
    }

    /** Log a move: its cooldown restarts (faster in rage) and the global gap opens. */
    public void used(Move m, int phase) {
        boolean rage = phase >= 4;
        // Example in rage: EMP 500 becomes 300, and WAVE 160 becomes 96.
        cooldowns[m.ordinal()] = rage
                ? Math.round(m.cooldown * RAGE_COOLDOWN) : m.cooldown;
        gap = rage ? RAGE_GAP : GAP;
    }

    public int cooldown(Move m) {
        return cooldowns[m.ordinal()];
    }

    public void setCooldown(Move m, int ticks) {
        cooldowns[m.ordinal()] = ticks;
    }

    public int gap() {
        return gap;
    }

    public void setGap(int ticks) {
        gap = ticks;
    }
}
