// Stand-in for Minecraft's ArmorTrim: the trim (material and pattern) on a piece of armour.
package net.minecraft.world.item.armortrim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public class ArmorTrim {
    public static final Codec<ArmorTrim> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            TrimMaterial.CODEC.fieldOf("material").forGetter(ArmorTrim::material),
            TrimPattern.CODEC.fieldOf("pattern").forGetter(ArmorTrim::pattern),
            Codec.BOOL.optionalFieldOf("show_in_tooltip", true).forGetter(trim -> trim.showInTooltip)
    ).apply(instance, ArmorTrim::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, ArmorTrim> STREAM_CODEC = StreamCodec.composite(
            TrimMaterial.STREAM_CODEC, ArmorTrim::material,
            TrimPattern.STREAM_CODEC, ArmorTrim::pattern,
            ByteBufCodecs.BOOL, trim -> trim.showInTooltip,
            ArmorTrim::new);

    private final Holder<TrimMaterial> material;
    private final Holder<TrimPattern> pattern;
    private final boolean showInTooltip;

    public ArmorTrim(Holder<TrimMaterial> material, Holder<TrimPattern> pattern, boolean showInTooltip) {
        this.material = material;
        this.pattern = pattern;
        this.showInTooltip = showInTooltip;
    }

    public Holder<TrimPattern> pattern() {
        return pattern;
    }

    public Holder<TrimMaterial> material() {
        return material;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ArmorTrim trim && showInTooltip == trim.showInTooltip
                && pattern.equals(trim.pattern) && material.equals(trim.material);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * material.hashCode() + pattern.hashCode()) + (showInTooltip ? 1 : 0);
    }
}
