// Stand-in for Minecraft's Ingredient: a test for stacks by item or item tag, read from {"item": ...} / {"tag": ...} JSON.
package net.minecraft.world.item.crafting;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(new Value[0]);
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC =
            ItemStack.STREAM_CODEC.apply(ByteBufCodecs.list())
                    .map(items -> Ingredient.of(items.stream()), ingredient -> Arrays.asList(ingredient.getItems()));
    public static final Codec<Ingredient> CODEC = codec(true);
    public static final Codec<Ingredient> CODEC_NONEMPTY = codec(false);
    /** NeoForge: one item or tag entry as fields of an enclosing object (SizedIngredient adds "count" beside them). */
    public static final MapCodec<Ingredient> MAP_CODEC_NONEMPTY = Codec.mapEither(ItemValue.MAP_CODEC, TagValue.MAP_CODEC).xmap(
            either -> new Ingredient(new Value[]{either.map(item -> item, tag -> tag)}),
            ingredient -> {
                if (ingredient.values.length == 1 && ingredient.values[0] instanceof TagValue tag) {
                    return Either.right(tag);
                }
                if (ingredient.values.length == 1 && ingredient.values[0] instanceof ItemValue item) {
                    return Either.left(item);
                }
                throw new UnsupportedOperationException("Only single-entry ingredients fit in a map: " + ingredient);
            });

    private final Value[] values;

    private Ingredient(Value[] values) {
        this.values = values;
    }

    /** The stacks the ingredient accepts; tag entries are read from the item registry's current tags each time. */
    public ItemStack[] getItems() {
        // Minecraft builds this array once and caches it, and drops duplicates with distinct(),
        // which compares ItemStack by identity; this stub drops a stack whenever an earlier one
        // matches it, so an item named twice appears once.
        List<ItemStack> items = new ArrayList<>();
        for (Value value : values) {
            for (ItemStack stack : value.getItems()) {
                if (items.stream().noneMatch(s -> ItemStack.matches(s, stack))) {
                    items.add(stack);
                }
            }
        }
        return items.toArray(ItemStack[]::new);
    }

    @Override
    public boolean test(@Nullable ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (isEmpty()) {
            return stack.isEmpty();
        }
        for (ItemStack candidate : getItems()) {
            if (candidate.is(stack.getItem())) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return values.length == 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Ingredient ingredient && Arrays.equals(values, ingredient.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    private static Ingredient fromValues(Stream<? extends Value> stream) {
        Value[] values = stream.toArray(Value[]::new);
        return values.length == 0 ? EMPTY : new Ingredient(values);
    }

    public static Ingredient of() {
        return EMPTY;
    }

    public static Ingredient of(ItemLike... items) {
        return of(Arrays.stream(items).map(ItemStack::new));
    }

    public static Ingredient of(ItemStack... stacks) {
        return of(Arrays.stream(stacks));
    }

    public static Ingredient of(Stream<ItemStack> stacks) {
        return fromValues(stacks.filter(stack -> !stack.isEmpty()).map(ItemValue::new));
    }

    public static Ingredient of(TagKey<Item> tag) {
        return fromValues(Stream.of(new TagValue(tag)));
    }

    private static Codec<Ingredient> codec(boolean allowEmpty) {
        Codec<Value[]> list = Codec.list(Value.CODEC).comapFlatMap(values -> !allowEmpty && values.isEmpty()
                ? DataResult.error(() -> "Item array cannot be empty, at least one item must be defined")
                : DataResult.success(values.toArray(new Value[0])), List::of);
        return Codec.either(list, Value.CODEC).flatComapMap(
                either -> either.map(Ingredient::new, value -> new Ingredient(new Value[]{value})),
                ingredient -> {
                    if (ingredient.values.length == 1) {
                        return DataResult.success(Either.right(ingredient.values[0]));
                    }
                    return ingredient.values.length == 0 && !allowEmpty
                            ? DataResult.error(() -> "Item array cannot be empty, at least one item must be defined")
                            : DataResult.success(Either.left(ingredient.values));
                });
    }

    public record ItemValue(ItemStack item) implements Value {
        static final MapCodec<ItemValue> MAP_CODEC = ItemStack.SIMPLE_ITEM_CODEC.fieldOf("item").xmap(ItemValue::new, ItemValue::item);
        static final Codec<ItemValue> CODEC = MAP_CODEC.codec();

        @Override
        public boolean equals(Object other) {
            return other instanceof ItemValue value && value.item.getItem().equals(item.getItem())
                    && value.item.getCount() == item.getCount();
        }

        @Override
        public int hashCode() {
            return item.getItem().hashCode();
        }

        @Override
        public Collection<ItemStack> getItems() {
            return List.of(item);
        }
    }

    public record TagValue(TagKey<Item> tag) implements Value {
        static final MapCodec<TagValue> MAP_CODEC = TagKey.codec(Registries.ITEM).fieldOf("tag").xmap(TagValue::new, TagValue::tag);
        static final Codec<TagValue> CODEC = MAP_CODEC.codec();

        @Override
        public Collection<ItemStack> getItems() {
            List<ItemStack> items = new ArrayList<>();
            BuiltInRegistries.ITEM.getTag(tag).ifPresent(set -> {
                for (Holder<Item> holder : set) {
                    items.add(new ItemStack(holder));
                }
            });
            return items;
        }
    }

    public interface Value {
        Codec<Value> CODEC = Codec.xor(ItemValue.CODEC, TagValue.CODEC).xmap(
                either -> either.map(item -> item, tag -> tag),
                value -> {
                    if (value instanceof TagValue tag) {
                        return Either.right(tag);
                    }
                    if (value instanceof ItemValue item) {
                        return Either.left(item);
                    }
                    throw new UnsupportedOperationException("This is neither an item value nor a tag value.");
                });

        Collection<ItemStack> getItems();
    }
}
