// Stand-in for Minecraft's NbtOps: DynamicOps over the NBT tags (CompoundTag, ListTag, numeric and string tags).
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;

import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();
    /** The key a non-compound element is wrapped under when a list mixes tag types. */
    private static final String WRAPPER_MARKER = "";

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        return switch (input.getId()) {
            case Tag.TAG_END -> outOps.empty();
            case Tag.TAG_BYTE -> outOps.createByte(((NumericTag) input).getAsByte());
            case Tag.TAG_SHORT -> outOps.createShort(((NumericTag) input).getAsShort());
            case Tag.TAG_INT -> outOps.createInt(((NumericTag) input).getAsInt());
            case Tag.TAG_LONG -> outOps.createLong(((NumericTag) input).getAsLong());
            case Tag.TAG_FLOAT -> outOps.createFloat(((NumericTag) input).getAsFloat());
            case Tag.TAG_DOUBLE -> outOps.createDouble(((NumericTag) input).getAsDouble());
            case Tag.TAG_STRING -> outOps.createString(input.getAsString());
            case Tag.TAG_COMPOUND -> convertMap(outOps, input);
            case Tag.TAG_INT_ARRAY -> outOps.createIntList(getIntStream(input).getOrThrow());
            // Byte and long arrays also land here in this stub and come out as plain lists, unlike
            // Minecraft, which converts them with createByteList and createLongList.
            default -> convertList(outOps, input);
        };
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number");
    }

    @Override
    public Tag createNumeric(Number i) {
        return DoubleTag.valueOf(i.doubleValue());
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string");
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && !(map instanceof EndTag)) {
            return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        }
        if (!(key instanceof StringTag)) {
            return DataResult.error(() -> "key is not a string: " + key, map);
        }
        CompoundTag out = new CompoundTag();
        if (map instanceof CompoundTag old) {
            for (String k : old.getAllKeys()) {
                out.put(k, old.get(k));
            }
        }
        out.put(key.getAsString(), value);
        return DataResult.success(out);
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag tag)) {
            return DataResult.error(() -> "Not a map: " + input);
        }
        return DataResult.success(tag.getAllKeys().stream().map(k -> Pair.of(createString(k), tag.get(k))));
    }

    @Override
    public DataResult<MapLike<Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag tag)) {
            return DataResult.error(() -> "Not a map: " + input);
        }
        return DataResult.success(new MapLike<>() {
            @Override
            public Tag get(Tag key) {
                return tag.get(key.getAsString());
            }

            @Override
            public Tag get(String key) {
                return tag.get(key);
            }

            @Override
            public Stream<Pair<Tag, Tag>> entries() {
                return tag.getAllKeys().stream().map(k -> Pair.of(createString(k), tag.get(k)));
            }

            @Override
            public String toString() {
                return "MapLike[" + tag + "]";
            }
        });
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag out = new CompoundTag();
        map.forEach(p -> out.put(p.getFirst().getAsString(), p.getSecond()));
        return out;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list) {
            return DataResult.success(list.stream().map(NbtOps::unwrap));
        }
        if (input instanceof CollectionTag<?> collection) {
            return DataResult.success(collection.stream().map(t -> (Tag) t));
        }
        return DataResult.error(() -> "Not a list");
    }

    @Override
    public Tag createList(Stream<Tag> input) {
        // Always yields a ListTag in this stub, unlike Minecraft, which returns a ByteArrayTag,
        // IntArrayTag or LongArrayTag when every element is a byte, int or long tag; the inherited
        // createByteList and createLongList also end up here and give ListTags.
        List<Tag> elements = input.toList();
        ListTag out = new ListTag();
        boolean mixed = elements.stream().map(Tag::getId).distinct().count() > 1;
        for (Tag e : elements) {
            out.add(mixed ? wrap(e) : e);
        }
        return out;
    }

    @Override
    public DataResult<IntStream> getIntStream(Tag input) {
        if (input instanceof IntArrayTag array) {
            return DataResult.success(array.stream().mapToInt(IntTag::getAsInt));
        }
        return DynamicOps.super.getIntStream(input);
    }

    @Override
    public Tag createIntList(IntStream input) {
        return new IntArrayTag(input.toArray());
    }

    private static Tag wrap(Tag tag) {
        if (tag instanceof CompoundTag compound && !(compound.size() == 1 && compound.contains(WRAPPER_MARKER))) {
            return compound;
        }
        CompoundTag wrapper = new CompoundTag();
        wrapper.put(WRAPPER_MARKER, tag);
        return wrapper;
    }

    private static Tag unwrap(Tag tag) {
        if (tag instanceof CompoundTag compound && compound.size() == 1 && compound.contains(WRAPPER_MARKER)) {
            return compound.get(WRAPPER_MARKER);
        }
        return tag;
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
