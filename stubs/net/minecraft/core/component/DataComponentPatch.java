// Stand-in for Minecraft's DataComponentPatch: changes against an item's default components (set values and removals).
package net.minecraft.core.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    private static final String REMOVED_PREFIX = "!";

    /** A map of "namespace:id" to the value (through the type's codec); "!namespace:id" marks a removal. */
    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<DataComponentPatch, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> decodeMap(ops, map)).map(p -> Pair.of(p, ops.empty()));
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> DataResult<T> encode(DataComponentPatch input, DynamicOps<T> ops, T prefix) {
            List<Pair<T, T>> entries = new ArrayList<>();
            for (Map.Entry<DataComponentType<?>, Optional<?>> e : input.map.entrySet()) {
                DataComponentType type = e.getKey();
                ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                if (id == null || type.codec() == null) {
                    continue;
                }
                if (e.getValue().isPresent()) {
                    DataResult<T> value = type.codec().encodeStart(ops, e.getValue().get());
                    if (value.result().isEmpty()) {
                        return DataResult.error(() -> "Can't encode component " + id + ": " + value);
                    }
                    entries.add(Pair.of(ops.createString(id.toString()), value.result().get()));
                } else {
                    entries.add(Pair.of(ops.createString(REMOVED_PREFIX + id), ops.createMap(java.util.stream.Stream.empty())));
                }
            }
            return DataResult.success(ops.createMap(entries.stream()));
        }
    };

    /** Count of set entries and of removals, then each type's id with its value (through the type's stream codec). */
    public static final StreamCodec<RegistryFriendlyByteBuf, DataComponentPatch> STREAM_CODEC = new StreamCodec<>() {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public DataComponentPatch decode(RegistryFriendlyByteBuf buf) {
            int added = ByteBufCodecs.VAR_INT.decode(buf);
            int removed = ByteBufCodecs.VAR_INT.decode(buf);
            Map<DataComponentType<?>, Optional<?>> out = new HashMap<>();
            for (int i = 0; i < added; i++) {
                DataComponentType type = BuiltInRegistries.DATA_COMPONENT_TYPE.byId(ByteBufCodecs.VAR_INT.decode(buf));
                out.put(type, Optional.of(((StreamCodec) type.streamCodec()).decode(buf)));
            }
            for (int i = 0; i < removed; i++) {
                out.put(BuiltInRegistries.DATA_COMPONENT_TYPE.byId(ByteBufCodecs.VAR_INT.decode(buf)), Optional.empty());
            }
            return out.isEmpty() ? EMPTY : new DataComponentPatch(out);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void encode(RegistryFriendlyByteBuf buf, DataComponentPatch patch) {
            List<Map.Entry<DataComponentType<?>, Optional<?>>> added = new ArrayList<>();
            List<DataComponentType<?>> removed = new ArrayList<>();
            for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.map.entrySet()) {
                if (e.getValue().isPresent()) {
                    // Entries whose type has no stream codec (in this stub, any type built without
                    // networkSynchronized, such as custom_data) are left out of the packet and its
                    // count, where Minecraft would send them through a stream codec derived from
                    // the persistent codec.
                    if (e.getKey().streamCodec() != null) {
                        added.add(e);
                    }
                } else {
                    removed.add(e.getKey());
                }
            }
            ByteBufCodecs.VAR_INT.encode(buf, added.size());
            ByteBufCodecs.VAR_INT.encode(buf, removed.size());
            for (Map.Entry<DataComponentType<?>, Optional<?>> e : added) {
                ByteBufCodecs.VAR_INT.encode(buf, BuiltInRegistries.DATA_COMPONENT_TYPE.getId(e.getKey()));
                ((StreamCodec) e.getKey().streamCodec()).encode(buf, e.getValue().get());
            }
            for (DataComponentType<?> type : removed) {
                ByteBufCodecs.VAR_INT.encode(buf, BuiltInRegistries.DATA_COMPONENT_TYPE.getId(type));
            }
        }
    };

    final Map<DataComponentType<?>, Optional<?>> map;

    DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) {
        this.map = map;
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<? extends T> get(DataComponentType<? extends T> type) {
        return (Optional<? extends T>) map.get(type);
    }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        return Collections.unmodifiableSet(map.entrySet());
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    private static <T> DataResult<DataComponentPatch> decodeMap(DynamicOps<T> ops, MapLike<T> input) {
        Map<DataComponentType<?>, Optional<?>> out = new HashMap<>();
        for (Pair<T, T> entry : input.entries().toList()) {
            Optional<String> key = ops.getStringValue(entry.getFirst()).result();
            if (key.isEmpty()) {
                return DataResult.error(() -> "Component key is not a string: " + entry.getFirst());
            }
            boolean removed = key.get().startsWith(REMOVED_PREFIX);
            String idText = removed ? key.get().substring(1) : key.get();
            ResourceLocation id = ResourceLocation.tryParse(idText);
            DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
            if (type == null) {
                return DataResult.error(() -> "No component with type: '" + idText + "'");
            }
            if (removed) {
                out.put(type, Optional.empty());
                continue;
            }
            if (type.codec() == null) {
                return DataResult.error(() -> "Component " + id + " is not persistent");
            }
            DataResult<?> value = type.codec().parse(ops, entry.getSecond());
            if (value.result().isEmpty()) {
                return DataResult.error(() -> "Bad value for component " + id + ": " + value);
            }
            out.put(type, Optional.of(value.result().get()));
        }
        return DataResult.success(out.isEmpty() ? EMPTY : new DataComponentPatch(out));
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof DataComponentPatch other && map.equals(other.map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return "DataComponentPatch" + map;
    }

    public static class Builder {
        private final Map<DataComponentType<?>, Optional<?>> map = new HashMap<>();

        Builder() {
        }

        public <T> Builder set(DataComponentType<T> type, T value) {
            map.put(type, Optional.of(value));
            return this;
        }

        public <T> Builder remove(DataComponentType<T> type) {
            map.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() {
            return map.isEmpty() ? EMPTY : new DataComponentPatch(new HashMap<>(map));
        }
    }
}
