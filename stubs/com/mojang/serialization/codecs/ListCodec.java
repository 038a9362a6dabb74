// Stand-in for DataFixerUpper's ListCodec: a list of elements, with a size range.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;

public record ListCodec<E>(Codec<E> elementCodec, int minSize, int maxSize) implements Codec<List<E>> {
    @Override
    public <T> DataResult<T> encode(List<E> input, DynamicOps<T> ops, T prefix) {
        if (input.size() < minSize || input.size() > maxSize) {
            return DataResult.error(() -> sizeMessage(input.size()));
        }
        List<T> out = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        for (E e : input) {
            elementCodec.encodeStart(ops, e).ifSuccess(out::add).ifError(err -> errors.add(err.message()));
        }
        T list = ops.createList(out.stream());
        return errors.isEmpty() ? DataResult.success(list) : DataResult.error(() -> String.join("; ", errors), list);
    }

    @Override
    public <T> DataResult<Pair<List<E>, T>> decode(DynamicOps<T> ops, T input) {
        return ops.getStream(input).flatMap(stream -> {
            List<E> out = new ArrayList<>();
            List<String> errors = new ArrayList<>();
            stream.forEach(t -> elementCodec.parse(ops, t).ifSuccess(out::add).ifError(err -> errors.add(err.message())));
            if (out.size() < minSize || out.size() > maxSize) {
                int size = out.size();
                return DataResult.error(() -> sizeMessage(size));
            }
            // The remainder is always ops.empty() in this stub, while DataFixerUpper's ListCodec
            // puts the elements that failed to decode there as a list.
            Pair<List<E>, T> result = Pair.of(List.copyOf(out), ops.empty());
            return errors.isEmpty() ? DataResult.success(result) : DataResult.error(() -> String.join("; ", errors), result);
        });
    }

    private String sizeMessage(int size) {
        return (size < minSize ? "List is too short: " : "List is too long: ") + size
                + ", expected range [" + minSize + "-" + maxSize + "]";
    }

    @Override
    public String toString() {
        return "ListCodec[" + elementCodec + "]";
    }
}
