// Stand-in for Minecraft's RegistryCodecs: codecs for sets of registry entries ("#tag", an id, or a list of ids).
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderOwner;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public class RegistryCodecs {
    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> registryKey) {
        return homogeneousList(registryKey, false);
    }

    /**
     * Reads "#namespace:tag", one id, or a list of ids. Entries are looked up through the RegistryOps'
     * registries (or the built-in registry of that key); where neither knows the registry, the ids are
     * kept as unbound references so that keys and tags still compare.
     */
    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> registryKey, boolean disallowInline) {
        HolderOwner<E> looseOwner = new HolderOwner<>() {
        };
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<HolderSet<E>, T>> decode(DynamicOps<T> ops, T input) {
                Optional<HolderGetter<E>> getter = getter(ops, registryKey);
                Optional<String> single = ops.getStringValue(input).result();
                if (single.isPresent() && single.get().startsWith("#")) {
                    return ResourceLocation.read(single.get().substring(1)).flatMap(id -> {
                        TagKey<E> tag = TagKey.create(registryKey, id);
                        HolderSet.Named<E> set = getter.flatMap(g -> g.get(tag)).orElseGet(() -> HolderSet.emptyNamed(looseOwner, tag));
                        return DataResult.success(Pair.<HolderSet<E>, T>of(set, ops.empty()));
                    });
                }
                List<T> elements = single.isPresent() ? List.of(input) : ops.getStream(input).result().map(Stream::toList).orElse(null);
                if (elements == null) {
                    return DataResult.error(() -> "Not a tag, id or list of ids: " + input);
                }
                List<Holder<E>> holders = new ArrayList<>();
                for (T element : elements) {
                    Optional<String> text = ops.getStringValue(element).result();
                    if (text.isEmpty()) {
                        return DataResult.error(() -> "Not an id: " + element);
                    }
                    DataResult<ResourceLocation> id = ResourceLocation.read(text.get());
                    if (id.result().isEmpty()) {
                        return DataResult.error(() -> "Not a valid id: " + text.get());
                    }
                    ResourceKey<E> key = ResourceKey.create(registryKey, id.result().get());
                    Optional<Holder.Reference<E>> found = getter.flatMap(g -> g.get(key));
                    if (found.isEmpty() && getter.isPresent()) {
                        return DataResult.error(() -> "Unknown element " + key);
                    }
                    holders.add(found.isPresent() ? found.get() : Holder.Reference.createStandAlone(looseOwner, key));
                }
                return DataResult.success(Pair.of(HolderSet.direct(holders), ops.empty()));
            }

            @Override
            public <T> DataResult<T> encode(HolderSet<E> input, DynamicOps<T> ops, T prefix) {
                Optional<TagKey<E>> tag = input.unwrapKey();
                if (tag.isPresent()) {
                    return DataResult.success(ops.createString("#" + tag.get().location()));
                }
                List<T> ids = new ArrayList<>();
                for (Holder<E> holder : input) {
                    Optional<ResourceKey<E>> key = holder.unwrapKey();
                    if (key.isEmpty()) {
                        return DataResult.error(() -> "Can't encode an inline element: " + holder);
                    }
                    ids.add(ops.createString(key.get().location().toString()));
                }
                return DataResult.success(ids.size() == 1 ? ids.getFirst() : ops.createList(ids.stream()));
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <E, T> Optional<HolderGetter<E>> getter(DynamicOps<T> ops, ResourceKey<? extends Registry<E>> registryKey) {
        if (ops instanceof RegistryOps<T> registryOps) {
            Optional<HolderGetter<E>> getter = registryOps.getter(registryKey);
            if (getter.isPresent()) {
                return getter;
            }
        }
        // The game's holder-set codec reads entries only through the RegistryOps' own registries
        // and fails when they are missing. This stub falls back to the built-in registry under
        // that key, and decode then keeps ids it cannot look up as unbound references.
        Registry<E> builtIn = ((Registry<Registry<E>>) BuiltInRegistries.REGISTRY).get(registryKey.location());
        return Optional.ofNullable(builtIn).map(Registry::asLookup);
    }
}
