package com.selrino.boss;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;

/**
 * Keeps the boss from spamming or cycling one attack.
 * <p>
 * Picks among the available specials, avoiding the last two used where possible, then the last one, and only
 * repeats when nothing else is left.
 */
public final class AttackDirector {
    /**
     * -1 means no special has been used yet; pick also returns -1 for an empty list.
     */
    private int last = -1;
    private int beforeLast = -1;

    public int pick(List<Integer> available, RandomSource random) {
        if (available.isEmpty()) return -1;
        List<Integer> pool = new ArrayList<>();
        for (int special : available) {
            if (special != last && special != beforeLast) pool.add(special);
        }
        if (pool.isEmpty()) {
            for (int special : available) {
                if (special != last) pool.add(special);
            }
        }
        // Reached only when every entry equals the last one used, e.g. a single special available.
        if (pool.isEmpty()) pool.addAll(available);
        return pool.get(random.nextInt(pool.size()));
    }

    /**
     * pick() does not record its choice, so the caller must report the special actually used or
     * the history never advances.
     */
    public void used(int special) {
        beforeLast = last;
        last = special;
    }
}
