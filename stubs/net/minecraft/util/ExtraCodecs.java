// Stand-in for Minecraft's ExtraCodecs: extra codecs on top of DataFixerUpper's (bounded ints, ...).
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.function.Function;

public class ExtraCodecs {
    public static final Codec<Integer> NON_NEGATIVE_INT =
            intRangeWithMessage(0, Integer.MAX_VALUE, v -> "Value must be non-negative: " + v);
    public static final Codec<Integer> POSITIVE_INT =
            intRangeWithMessage(1, Integer.MAX_VALUE, v -> "Value must be positive: " + v);

    public static Codec<Integer> intRange(int minInclusive, int maxInclusive) {
        return intRangeWithMessage(minInclusive, maxInclusive,
                v -> "Value must be within range [" + minInclusive + ";" + maxInclusive + "]: " + v);
    }

    private static Codec<Integer> intRangeWithMessage(int min, int max, Function<Integer, String> message) {
        return Codec.INT.validate(v -> v.compareTo(min) >= 0 && v.compareTo(max) <= 0
                ? DataResult.success(v) : DataResult.error(() -> message.apply(v)));
    }
}
