// Stand-in for Minecraft's ItemContainerContents: the stacks stored inside an item (a kit, a vest), by slot.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    private static final int MAX_SIZE = 256;
    public static final ItemContainerContents EMPTY = new ItemContainerContents(NonNullList.create());
    public static final Codec<ItemContainerContents> CODEC = Slot.CODEC.listOf(0, MAX_SIZE)
            .xmap(ItemContainerContents::fromSlots, ItemContainerContents::asSlots);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemContainerContents> STREAM_CODEC =
            ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list(MAX_SIZE))
                    .map(ItemContainerContents::new, contents -> contents.items);

    private final NonNullList<ItemStack> items;
    private final int hashCode;

    private ItemContainerContents(NonNullList<ItemStack> items) {
        if (items.size() > MAX_SIZE) {
            throw new IllegalArgumentException("Got " + items.size() + " items, but maximum is " + MAX_SIZE);
        }
        this.items = items;
        int hash = 0;
        for (ItemStack stack : items) {
            hash = hash * 31 + (stack.isEmpty() ? 0 : ItemStack.hashItemAndComponents(stack) * 31 + stack.getCount());
        }
        this.hashCode = hash;
    }

    private ItemContainerContents(int size) {
        this(NonNullList.withSize(size, ItemStack.EMPTY));
    }

    private ItemContainerContents(List<ItemStack> items) {
        this(items.size());
        for (int i = 0; i < items.size(); i++) {
            this.items.set(i, items.get(i));
        }
    }

    private static ItemContainerContents fromSlots(List<Slot> slots) {
        OptionalInt max = slots.stream().mapToInt(Slot::index).max();
        if (max.isEmpty()) {
            return EMPTY;
        }
        ItemContainerContents contents = new ItemContainerContents(max.getAsInt() + 1);
        for (Slot slot : slots) {
            contents.items.set(slot.index(), slot.item());
        }
        return contents;
    }

    /** Copies the stacks up to the last non-empty one. */
    public static ItemContainerContents fromItems(List<ItemStack> items) {
        int last = -1;
        for (int i = items.size() - 1; i >= 0; i--) {
            if (!items.get(i).isEmpty()) {
                last = i;
                break;
            }
        }
        if (last == -1) {
            return EMPTY;
        }
        ItemContainerContents contents = new ItemContainerContents(last + 1);
        for (int i = 0; i <= last; i++) {
            contents.items.set(i, items.get(i).copy());
        }
        return contents;
    }

    private List<Slot> asSlots() {
        List<Slot> slots = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) {
                slots.add(new Slot(i, items.get(i)));
            }
        }
        return slots;
    }

    /** Fills the list with copies of the stored stacks; slots past the stored ones become empty. */
    public void copyInto(NonNullList<ItemStack> list) {
        for (int i = 0; i < list.size(); i++) {
            ItemStack stack = i < items.size() ? items.get(i) : ItemStack.EMPTY;
            list.set(i, stack.copy());
        }
    }

    public Iterable<ItemStack> nonEmptyItemsCopy() {
        List<ItemStack> copies = new ArrayList<>();
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) {
                copies.add(stack.copy());
            }
        }
        return copies;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ItemContainerContents contents) || contents.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!ItemStack.matches(items.get(i), contents.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    record Slot(int index, ItemStack item) {
        public static final Codec<Slot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(0, 255).fieldOf("slot").forGetter(Slot::index),
                ItemStack.CODEC.fieldOf("item").forGetter(Slot::item)
        ).apply(instance, Slot::new));
    }
}
