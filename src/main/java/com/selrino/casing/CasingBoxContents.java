package com.selrino.casing;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The casing-box inventory: a stored count per casing KIND, with all kinds together capped at
 * {@link #CAPACITY} items. Each kind also has a per-sheet density, used to express the stock as its
 * worth in brass sheets.
 */
public record CasingBoxContents(Map<String, Integer> counts) {

    /** The total number of casings the box can hold, across all kinds. */
    public static final int CAPACITY = 4096;

    /** Casing KIND → how many of it one brass sheet is worth. A kind absent from this map is never held. */
    private static final Map<String, Integer> PER_SHEET = Map.ofEntries(
            Map.entry("pistol_casing", 8),
            Map.entry("fired_pistol_casing", 8),
            Map.entry("p90_casing", 6),
            Map.entry("fired_p90_casing", 6),
            Map.entry("rifle_casing", 4),
            Map.entry("fired_rifle_casing", 4),
            Map.entry("shotgun_hull", 6),
            Map.entry("fired_shotgun_hull", 6),
            Map.entry("sniper_casing", 1),
            Map.entry("fired_sniper_casing", 1),
            Map.entry("grenade_casing", 1),
            Map.entry("fired_grenade_casing", 1));

    public static final CasingBoxContents EMPTY = new CasingBoxContents(Map.of());

    public static final Codec<CasingBoxContents> CODEC =
            Codec.unboundedMap(Codec.STRING, Codec.INT).xmap(CasingBoxContents::new, CasingBoxContents::counts);

    public static final StreamCodec<ByteBuf, CasingBoxContents> STREAM_CODEC = ByteBufCodecs
            .map(HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.VAR_INT)
            .map(CasingBoxContents::new, c -> new HashMap<>(c.counts()));

    /** Canonicalising constructor — drops unknown kinds and non-positive counts, and keeps the counts map
     *  immutable, so two contents with the same stock always compare equal. */
    public CasingBoxContents {
        // Every decode and every add or take ends here. Null or non-positive counts and kinds
        // absent from PER_SHEET are dropped, so a count that falls to 0 removes its key, and every
        // key left has a density.
        counts = counts.entrySet().stream()
                .filter(e -> e.getValue() != null && e.getValue() > 0 && holds(e.getKey()))
                .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /** The result of {@link #add}: the new contents and how many of the offered count actually fit. */
    public record Added(CasingBoxContents contents, int accepted) {}

    /** The result of {@link #take}: the new contents and how many were actually handed over. */
    public record Taken(CasingBoxContents contents, int taken) {}

    public static boolean holds(String kind) {
        return PER_SHEET.containsKey(kind);
    }

    public int count(String kind) {
        return counts.getOrDefault(kind, 0);
    }

    /** The raw item total across all kinds. */
    public int total() {
        return counts.values().stream().mapToInt(Integer::intValue).sum();
    }

    /** The number of items that still fit. */
    public int space() {
        return CAPACITY - total();
    }

    /** Inserts up to {@code n} of {@code kind}. Accepts nothing of a kind it doesn't {@linkplain #holds
     *  recognise}. */
    public Added add(String kind, int n) {
        // Negative n accepts nothing, and the outer max keeps the result at 0 even if space() is
        // negative. Example: a total of 4090 with n = 10 accepts 6.
        int accepted = holds(kind) ? Math.max(0, Math.min(Math.max(n, 0), space())) : 0;
        // Nothing fit, so the same instance is returned unchanged.
        if (accepted == 0) return new Added(this, 0);
        Map<String, Integer> m = new HashMap<>(counts);
        m.merge(kind, accepted, Integer::sum);
        return new Added(new CasingBoxContents(m), accepted);
    }

    /** Removes up to {@code n} of {@code kind}, never more than stored. */
    public Taken take(String kind, int n) {
        int taken = Math.max(0, Math.min(Math.max(n, 0), count(kind)));
        if (taken == 0) return new Taken(this, 0);
        Map<String, Integer> m = new HashMap<>(counts);
        // Taking the whole count leaves 0, and the constructor then drops the kind from the map.
        m.put(kind, count(kind) - taken);
        return new Taken(new CasingBoxContents(m), taken);
    }

    /** The kind with the most stock (ties → alphabetically first, so retrieval is deterministic). */
    public Optional<String> largest() {
        // Keys compare in reverse, so max() picks the alphabetically first key on a tie. Example:
        // pistol_casing 10 and rifle_casing 10 gives pistol_casing.
        return counts.entrySet().stream()
                .max(Comparator.<Map.Entry<String, Integer>>comparingInt(Map.Entry::getValue)
                        .thenComparing(Map.Entry::getKey, Comparator.reverseOrder()))
                .map(Map.Entry::getKey);
    }

    /** The box's total worth in brass sheets (for the tooltip): Σ count/per-sheet. */
    public double brassSheetsSaved() {
        // The PER_SHEET lookup never yields null, because the constructor keeps only known kinds.
        // Example: 16 pistol_casing plus 4 rifle_casing gives 16/8 + 4/4 = 3.0.
        return counts.entrySet().stream()
                .mapToDouble(e -> (double) e.getValue() / PER_SHEET.get(e.getKey()))
                .sum();
    }
}
