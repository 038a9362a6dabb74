// Stand-in for Minecraft's RegistryFileCodec: a registry entry written as its id, or inline as the element itself.
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderOwner;
import net.minecraft.core.Registry;

public final class RegistryFileCodec<E> implements Codec<Holder<E>> {
    private final ResourceKey<? extends Registry<E>> registryKey;
    private final Codec<E> elementCodec;
    private final boolean allowInline;
    private final HolderOwner<E> looseOwner = new HolderOwner<>() {
    };

    private RegistryFileCodec(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec, boolean allowInline) {
        this.registryKey = registryKey;
        this.elementCodec = elementCodec;
        this.allowInline = allowInline;
    }

    public static <E> RegistryFileCodec<E> create(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec) {
        return create(registryKey, elementCodec, true);
    }

    public static <E> RegistryFileCodec<E> create(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec, boolean allowInline) {
        return new RegistryFileCodec<>(registryKey, elementCodec, allowInline);
    }

    @Override
    public <T> DataResult<T> encode(Holder<E> input, DynamicOps<T> ops, T prefix) {
        Optional<ResourceKey<E>> key = input.unwrapKey();
        // The game writes the element inline through the element codec whenever the ops are not
        // RegistryOps, and checks the holder's owner when they are. This stub writes any keyed
        // holder as its id, whatever the ops.
        if (key.isPresent()) {
            return ResourceLocation.CODEC.encode(key.get().location(), ops, prefix);
        }
        if (!allowInline) {
            return DataResult.error(() -> "Can't encode an inline element of " + registryKey.location());
        }
        return elementCodec.encode(input.value(), ops, prefix);
    }

    /**
     * An id is looked up through the RegistryOps' registries; where the ops carry no such registry the
     * id is kept as an unbound reference. Anything else is read inline as the element itself.
     */
    @Override
    public <T> DataResult<Pair<Holder<E>, T>> decode(DynamicOps<T> ops, T input) {
        Optional<String> text = ops.getStringValue(input).result();
        if (text.isEmpty()) {
            if (!allowInline) {
                return DataResult.error(() -> "Inline definitions not allowed for " + registryKey.location());
            }
            return elementCodec.decode(ops, input).map(p -> Pair.of(Holder.direct(p.getFirst()), p.getSecond()));
        }
        DataResult<ResourceLocation> id = ResourceLocation.read(text.get());
        if (id.result().isEmpty()) {
            return DataResult.error(() -> "Not a valid id: " + text.get());
        }
        ResourceKey<E> key = ResourceKey.create(registryKey, id.result().get());
        Optional<HolderGetter<E>> getter = ops instanceof RegistryOps<T> registryOps ? registryOps.getter(registryKey) : Optional.empty();
        if (getter.isPresent()) {
            return getter.get().get(key).<DataResult<Pair<Holder<E>, T>>>map(h -> DataResult.success(Pair.of(h, ops.empty())))
                    .orElseGet(() -> DataResult.error(() -> "Failed to get element " + key));
        }
        // Where the ops carry no such registry, the game reads the input inline through the
        // element codec, and it fails when they are RegistryOps without that registry. This stub
        // keeps a string as an unbound reference in both cases.
        return DataResult.success(Pair.of(Holder.Reference.createStandAlone(looseOwner, key), ops.empty()));
    }

    @Override
    public String toString() {
        return "RegistryFileCodec[" + registryKey + " " + elementCodec + "]";
    }
}
