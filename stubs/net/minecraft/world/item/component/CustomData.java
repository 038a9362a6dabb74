// Stand-in for Minecraft's CustomData: an item's free-form NBT compound, held as an immutable copy.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    /**
     * Reads only a compound tag here; Minecraft's codec also accepts the tag written as an SNBT
     * string.
     */
    public static final Codec<CustomData> CODEC = CompoundTag.CODEC.xmap(CustomData::new, data -> data.tag);
    public static final StreamCodec<ByteBuf, CustomData> STREAM_CODEC = ByteBufCodecs.COMPOUND_TAG.map(CustomData::new, data -> data.tag);

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    /** Edits a copy of the stack's data; an empty result removes the component. */
    public static void update(DataComponentType<CustomData> componentType, ItemStack stack, Consumer<CompoundTag> updater) {
        CustomData data = stack.getOrDefault(componentType, EMPTY).update(updater);
        if (data.tag.isEmpty()) {
            stack.remove(componentType);
        } else {
            stack.set(componentType, data);
        }
    }

    public CustomData update(Consumer<CompoundTag> updater) {
        CompoundTag copy = tag.copy();
        updater.accept(copy);
        return new CustomData(copy);
    }

    public boolean isEmpty() {
        return tag.isEmpty();
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    public boolean contains(String key) {
        return tag.contains(key);
    }

    @Override
    public boolean equals(Object other) {
        return other == this || other instanceof CustomData data && tag.equals(data.tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    @Override
    public String toString() {
        return tag.toString();
    }
}
