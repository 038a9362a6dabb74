// Stand-in for Minecraft's DyedItemColor: the dye colour of leather armour.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record DyedItemColor(int rgb, boolean showInTooltip) {
    /**
     * Reads only the object form here; Minecraft's codec also accepts a bare integer colour, with
     * the tooltip shown.
     */
    public static final Codec<DyedItemColor> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("rgb").forGetter(DyedItemColor::rgb),
            Codec.BOOL.optionalFieldOf("show_in_tooltip", true).forGetter(DyedItemColor::showInTooltip)
    ).apply(instance, DyedItemColor::new));
    public static final StreamCodec<ByteBuf, DyedItemColor> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, DyedItemColor::rgb,
            ByteBufCodecs.BOOL, DyedItemColor::showInTooltip,
            DyedItemColor::new);
}
