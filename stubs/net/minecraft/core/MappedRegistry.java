// Stand-in for Minecraft's MappedRegistry: the working registry (insertion ordered, id/key/value lookups, tags).
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements WritableRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();
    private Map<T, Holder.Reference<T>> unregisteredIntrusiveHolders;
    private boolean frozen;
    private final HolderLookup.RegistryLookup<T> lookup = new HolderLookup.RegistryLookup<>() {
        @Override
        public ResourceKey<? extends Registry<? extends T>> key() {
            return MappedRegistry.this.key;
        }

        @Override
        public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
            return MappedRegistry.this.getHolder(key);
        }

        @Override
        public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
            return MappedRegistry.this.getTag(tag);
        }

        @Override
        public Stream<Holder.Reference<T>> listElements() {
            return MappedRegistry.this.holders();
        }

        @Override
        public Stream<HolderSet.Named<T>> listTags() {
            return MappedRegistry.this.tags.values().stream();
        }
    };

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Lifecycle lifecycle) {
        this(key, lifecycle, false);
    }

    /**
     * This stub ignores the lifecycle argument, while Minecraft's registry keeps it as the
     * registry's lifecycle.
     */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Lifecycle lifecycle, boolean hasIntrusiveHolders) {
        this.key = key;
        if (hasIntrusiveHolders) {
            this.unregisteredIntrusiveHolders = new IdentityHashMap<>();
        }
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public String toString() {
        return "Registry[" + key + "]";
    }

    /**
     * This stub ignores the registration info argument, while Minecraft's registry records it for
     * each registered key.
     */
    @Override
    public Holder.Reference<T> register(ResourceKey<T> key, T value, RegistrationInfo info) {
        if (frozen) {
            throw new IllegalStateException("Registry is already frozen (trying to add key " + key + ")");
        }
        if (byLocation.containsKey(key.location())) {
            throw new IllegalStateException("Adding duplicate key '" + key + "' to registry");
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        }
        Holder.Reference<T> ref;
        if (unregisteredIntrusiveHolders != null && unregisteredIntrusiveHolders.containsKey(value)) {
            ref = unregisteredIntrusiveHolders.remove(value);
            ref.bindKey(key);
        } else {
            ref = byKey.get(key);
            if (ref == null) {
                ref = Holder.Reference.createStandAlone(this, key);
            }
            ref.bindValue(value);
        }
        byKey.put(key, ref);
        byLocation.put(key.location(), ref);
        byValue.put(value, ref);
        toId.put(value, byId.size());
        byId.add(ref);
        return ref;
    }

    @Override
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref.key().location() : null;
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(T value) {
        return toId.getOrDefault(value, -1);
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id).value() : null;
    }

    @Override
    public int size() {
        return byKey.size();
    }

    @Override
    public T get(ResourceKey<T> key) {
        Holder.Reference<T> ref = key == null ? null : byKey.get(key);
        return ref != null && ref.isBound() ? ref.value() : null;
    }

    @Override
    public T get(ResourceLocation id) {
        Holder.Reference<T> ref = id == null ? null : byLocation.get(id);
        return ref != null ? ref.value() : null;
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(byLocation.keySet());
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> map = new LinkedHashMap<>();
        byKey.forEach((k, ref) -> map.put(k, ref.value()));
        return Collections.unmodifiableSet(map.entrySet());
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byLocation.containsKey(id);
    }

    @Override
    public boolean containsKey(ResourceKey<T> key) {
        return byKey.containsKey(key);
    }

    @Override
    public Iterator<T> iterator() {
        return byId.stream().map(Holder.Reference::value).iterator();
    }

    @Override
    public Registry<T> freeze() {
        // This stub only sets the flag. Minecraft's freeze also throws if intrusive holders were
        // created but never registered, or if registered keys have no value. It then drops the
        // intrusive-holder map, so createIntrusiveHolder throws after freezing there, unlike here.
        frozen = true;
        return this;
    }

    @Override
    public Holder.Reference<T> createIntrusiveHolder(T value) {
        if (unregisteredIntrusiveHolders == null) {
            throw new IllegalStateException("This registry can't create intrusive holders");
        }
        return unregisteredIntrusiveHolders.computeIfAbsent(value, v -> Holder.Reference.createIntrusive(this, v));
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(int id) {
        return id >= 0 && id < byId.size() ? Optional.of(byId.get(id)) : Optional.empty();
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(byLocation.get(id));
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) {
        return Optional.ofNullable(byKey.get(key));
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        if (ref == null && unregisteredIntrusiveHolders != null) {
            ref = unregisteredIntrusiveHolders.get(value);
        }
        return ref != null ? ref : Holder.direct(value);
    }

    @Override
    public Stream<Holder.Reference<T>> holders() {
        return List.copyOf(byId).stream();
    }

    @Override
    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag));
    }

    /**
     * Replaces all tags of this registry: each holder learns the tags it is in (so Holder.is(TagKey)
     * answers), and getTag answers the named sets.
     */
    public void bindTags(Map<TagKey<T>, List<Holder<T>>> tagMap) {
        Map<Holder.Reference<T>, List<TagKey<T>>> perHolder = new IdentityHashMap<>();
        for (Holder.Reference<T> ref : byKey.values()) {
            perHolder.put(ref, new ArrayList<>());
        }
        tagMap.forEach((tag, holders) -> {
            for (Holder<T> h : holders) {
                if (h instanceof Holder.Reference<T> ref) {
                    perHolder.computeIfAbsent(ref, r -> new ArrayList<>()).add(tag);
                } else {
                    h.unwrapKey().map(byKey::get).ifPresent(ref -> perHolder.computeIfAbsent(ref, r -> new ArrayList<>()).add(tag));
                }
            }
        });
        tags.clear();
        tagMap.forEach((tag, holders) -> {
            HolderSet.Named<T> set = new HolderSet.Named<>(this, tag);
            set.bind(holders);
            tags.put(tag, set);
        });
        perHolder.forEach(Holder.Reference::bindTags);
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        return lookup;
    }
}
