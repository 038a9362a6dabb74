// Stand-in for DataFixerUpper's UnboundedMapCodec: a map with any keys, each key and value through its codec.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.RecordBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record UnboundedMapCodec<K, V>(Codec<K> keyCodec, Codec<V> elementCodec) implements Codec<Map<K, V>> {
    @Override
    public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
        RecordBuilder<T> builder = ops.mapBuilder();
        for (Map.Entry<K, V> e : input.entrySet()) {
            DataResult<T> key = keyCodec.encodeStart(ops, e.getKey());
            builder.withErrorsFrom(key);
            key.ifSuccess(k -> builder.add(k, elementCodec.encodeStart(ops, e.getValue())));
        }
        return builder.build(prefix);
    }

    @Override
    public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
        return ops.getMap(input).flatMap(map -> {
            Map<K, V> out = new LinkedHashMap<>();
            List<String> errors = new ArrayList<>();
            // A repeated key overwrites the earlier value here and adds no error, unlike
            // DataFixerUpper's map codecs, which keep the first value and report a duplicate-key
            // error.
            map.entries().forEach(p -> keyCodec.parse(ops, p.getFirst())
                    .apply2(Pair::of, elementCodec.parse(ops, p.getSecond()))
                    .ifSuccess(kv -> out.put(kv.getFirst(), kv.getSecond()))
                    .ifError(err -> errors.add(err.message())));
            Pair<Map<K, V>, T> result = Pair.of(Collections.unmodifiableMap(out), input);
            return errors.isEmpty() ? DataResult.success(result) : DataResult.error(() -> String.join("; ", errors), result);
        });
    }

    @Override
    public String toString() {
        return "UnboundedMapCodec[" + keyCodec + " -> " + elementCodec + "]";
    }
}
