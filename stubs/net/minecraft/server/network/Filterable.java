// Stand-in for Minecraft's Filterable: a text as written and, when chat filtering changed it, as filtered.
package net.minecraft.server.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import java.util.Optional;

public record Filterable<T>(T raw, Optional<T> filtered) {
    /** {"raw": ..., "filtered": ...}, or just the raw value. */
    public static <T> Codec<Filterable<T>> codec(Codec<T> codec) {
        Codec<Filterable<T>> full = RecordCodecBuilder.create(instance -> instance.group(
                codec.fieldOf("raw").forGetter(Filterable::raw),
                codec.optionalFieldOf("filtered").forGetter(Filterable::filtered)
        ).apply(instance, Filterable::new));
        Codec<Filterable<T>> simple = codec.xmap(Filterable::passThrough, Filterable::raw);
        return Codec.withAlternative(full, simple);
    }

    public static <B extends ByteBuf, T> StreamCodec<B, Filterable<T>> streamCodec(StreamCodec<B, T> codec) {
        return StreamCodec.composite(codec, Filterable::raw, ByteBufCodecs.optional(codec), Filterable::filtered, Filterable::new);
    }

    public static <T> Filterable<T> passThrough(T value) {
        return new Filterable<>(value, Optional.empty());
    }
}
