package com.selrino.mob;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * One entry in a per-mob gun loadout: which gun the mob carries and how it
 * employs it. Parsed from the JSON documents in {@code data/<ns>/selrino/loadouts}.
 */
public final class Loadout {

    /**
     * @param gun             TacZ gun id, e.g. {@code tacz:glock_17}
     * @param weight          relative spawn chance within the loadout
     * @param stashMin        minimum spare rounds the mob carries (0 = gun only)
     * @param stashMax        maximum spare rounds the mob carries
     * @param burstMin        minimum rounds fired per burst
     * @param burstMax        maximum rounds fired per burst
     * @param pauseMin        minimum ticks between bursts
     * @param pauseMax        maximum ticks between bursts
     * @param range           max engagement range in blocks
     */
    public record Entry(
            ResourceLocation gun,
            int weight,
            int stashMin, int stashMax,
            int burstMin, int burstMax,
            int pauseMin, int pauseMax,
            float range) {

        /**
         * Omitted fields take these defaults. An entry with only "gun" gets weight 10, 10-30 spare
         * rounds, bursts of 1-3, pauses of 15-30 ticks and range 16. Values outside a range fail
         * the parse.
         */
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                ResourceLocation.CODEC.fieldOf("gun").forGetter(Entry::gun),
                Codec.intRange(1, 10000).optionalFieldOf("weight", 10).forGetter(Entry::weight),
                Codec.intRange(0, 10000).optionalFieldOf("stash_min", 10).forGetter(Entry::stashMin),
                Codec.intRange(0, 10000).optionalFieldOf("stash_max", 30).forGetter(Entry::stashMax),
                Codec.intRange(1, 100).optionalFieldOf("burst_min", 1).forGetter(Entry::burstMin),
                Codec.intRange(1, 100).optionalFieldOf("burst_max", 3).forGetter(Entry::burstMax),
                Codec.intRange(0, 400).optionalFieldOf("pause_min", 15).forGetter(Entry::pauseMin),
                Codec.intRange(0, 400).optionalFieldOf("pause_max", 30).forGetter(Entry::pauseMax),
                Codec.floatRange(2f, 96f).optionalFieldOf("range", 16f).forGetter(Entry::range)
        ).apply(i, Entry::new));

        /** Built-in loadout for guns no datapack entry covers. */
        public static Entry fallback(ResourceLocation gun) {
            // Unlike the codec defaults, this has weight 1 and carries no spare rounds (stash
            // 0..0).
            return new Entry(gun, 1, 0, 0, 1, 3, 15, 30, 16f);
        }
    }

    /**
     * Each file is a JSON object whose "entries" field holds an array of Entry objects.
     */
    public static final Codec<List<Entry>> LIST_CODEC = Entry.CODEC.listOf().fieldOf("entries").codec();

    /**
     * Weighted pick over the entries {@code valid} accepts (e.g. guns the mod
     * can actually resolve). Returns empty when no entry is usable.
     */
    public static Optional<Entry> pick(List<Entry> entries, RandomSource random, Predicate<Entry> valid) {
        // The codec keeps weights at 1 or more, so total is 0 only when valid accepts no entry.
        int total = 0;
        for (Entry e : entries) {
            if (valid.test(e)) {
                total += e.weight();
            }
        }
        // nextInt needs a positive bound, so the empty case returns here.
        if (total <= 0) {
            return Optional.empty();
        }

        // With accepted weights 10 and 30, total is 40. Rolls 0-9 pick the first entry and 10-39
        // the second. valid runs again in this pass, so it must answer the same way both times.
        int roll = random.nextInt(total);
        for (Entry e : entries) {
            if (!valid.test(e)) {
                continue;
            }
            roll -= e.weight();
            if (roll < 0) {
                return Optional.of(e);
            }
        }
        return Optional.empty(); // unreachable, but keeps the compiler calm
    }

    private Loadout() {
    }
}
