// Stand-in for DataFixerUpper's RecordBuilder: collects the fields of a map while encoding.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public interface RecordBuilder<T> {
    DynamicOps<T> ops();

    RecordBuilder<T> add(T key, T value);

    RecordBuilder<T> add(T key, DataResult<T> value);

    default RecordBuilder<T> add(String key, T value) {
        return add(ops().createString(key), value);
    }

    default RecordBuilder<T> add(String key, DataResult<T> value) {
        return add(ops().createString(key), value);
    }

    RecordBuilder<T> withErrorsFrom(DataResult<?> result);

    DataResult<T> build(T prefix);

    /** Builds onto the ops' map merge, keeping the fields in the order added. */
    final class MapBuilder<T> implements RecordBuilder<T> {
        private final DynamicOps<T> ops;
        private final List<Pair<T, T>> entries = new ArrayList<>();
        private final List<String> errors = new ArrayList<>();

        public MapBuilder(DynamicOps<T> ops) {
            this.ops = ops;
        }

        @Override
        public DynamicOps<T> ops() {
            return ops;
        }

        @Override
        public RecordBuilder<T> add(T key, T value) {
            entries.add(Pair.of(key, value));
            return this;
        }

        @Override
        public RecordBuilder<T> add(T key, DataResult<T> value) {
            value.ifSuccess(v -> entries.add(Pair.of(key, v))).ifError(e -> errors.add(e.message()));
            return this;
        }

        @Override
        public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
            result.ifError(e -> errors.add(e.message()));
            return this;
        }

        @Override
        public DataResult<T> build(T prefix) {
            // Entries and errors stay in this stub's builder after build, so building twice adds
            // them again; DataFixerUpper's map builder starts empty again after each build.
            DataResult<T> result = DataResult.success(Objects.equals(prefix, ops.empty()) ? ops.createMap(Stream.empty()) : prefix);
            for (Pair<T, T> e : entries) {
                result = result.flatMap(map -> ops.mergeToMap(map, e.getFirst(), e.getSecond()));
            }
            if (!errors.isEmpty()) {
                String message = String.join("; ", errors);
                return result.result().<DataResult<T>>map(r -> DataResult.error(() -> message, r))
                        .orElseGet(() -> DataResult.error(() -> message));
            }
            return result;
        }
    }
}
