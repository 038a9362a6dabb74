// Stand-in for Minecraft's StringRepresentable: something with a stable serialized name (enums, mostly).
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public interface StringRepresentable {
    String getSerializedName();

    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnum(Supplier<E[]> values) {
        E[] all = values.get();
        Map<String, E> byName = Arrays.stream(all).collect(Collectors.toMap(StringRepresentable::getSerializedName, e -> e));
        return new EnumCodec<>(all, byName::get);
    }

    /** A codec for an enum by its serialized names. */
    class EnumCodec<E extends Enum<E> & StringRepresentable> implements Codec<E> {
        private final Codec<E> codec;
        private final Function<String, E> resolver;

        public EnumCodec(E[] values, Function<String, E> resolver) {
            this.resolver = resolver;
            // Only names are coded here; the game's codec also reads and writes the enum's ordinal
            // when the ops are compressed, which this codec does not.
            this.codec = Codec.STRING.comapFlatMap(
                    name -> {
                        E e = resolver.apply(name);
                        return e != null ? DataResult.success(e) : DataResult.error(() -> "Unknown element name: " + name);
                    },
                    StringRepresentable::getSerializedName);
        }

        @Override
        public <T> DataResult<com.mojang.datafixers.util.Pair<E, T>> decode(com.mojang.serialization.DynamicOps<T> ops, T input) {
            return codec.decode(ops, input);
        }

        @Override
        public <T> DataResult<T> encode(E input, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
            return codec.encode(input, ops, prefix);
        }

        public E byName(String name) {
            return resolver.apply(name);
        }

        public E byName(String name, E fallback) {
            E e = resolver.apply(name);
            return e != null ? e : fallback;
        }
    }
}
