// Stand-in for Minecraft's AttributeModifier: an id'd amount added to an attribute by one of three operations.
package net.minecraft.world.entity.ai.attributes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringRepresentable;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public static final MapCodec<AttributeModifier> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            ResourceLocation.CODEC.fieldOf("id").forGetter(AttributeModifier::id),
            Codec.DOUBLE.fieldOf("amount").forGetter(AttributeModifier::amount),
            Operation.CODEC.fieldOf("operation").forGetter(AttributeModifier::operation))
            .apply(instance, AttributeModifier::new));
    public static final StreamCodec<ByteBuf, AttributeModifier> STREAM_CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, AttributeModifier::id,
            ByteBufCodecs.DOUBLE, AttributeModifier::amount,
            Operation.STREAM_CODEC, AttributeModifier::operation,
            AttributeModifier::new);

    public boolean is(ResourceLocation id) {
        return id.equals(this.id);
    }

    public enum Operation implements StringRepresentable {
        ADD_VALUE("add_value"),
        ADD_MULTIPLIED_BASE("add_multiplied_base"),
        ADD_MULTIPLIED_TOTAL("add_multiplied_total");

        public static final Codec<Operation> CODEC = StringRepresentable.fromEnum(Operation::values);
        /**
         * Decodes by plain array index, so an unknown id throws ArrayIndexOutOfBoundsException,
         * while the game maps out-of-range ids to ADD_VALUE.
         */
        public static final StreamCodec<ByteBuf, Operation> STREAM_CODEC =
                ByteBufCodecs.idMapper(id -> values()[id], Operation::ordinal);

        private final String name;

        Operation(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}
