// Stand-in for Minecraft's ByteBufCodecs: the stream codecs for primitives and collections over Netty's ByteBuf.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

public interface ByteBufCodecs {
    int MAX_INITIAL_COLLECTION_SIZE = 65536;

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);
    /** Any tag in NBT's binary form: its type id, then its payload. */
    StreamCodec<ByteBuf, Tag> TAG = StreamCodec.of((buf, tag) -> {
        buf.writeByte(tag.getId());
        writeTagPayload(new ByteBufOutputStream(buf), tag);
    }, buf -> readTagPayload(new ByteBufInputStream(buf), buf.readByte(), 0));
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = TAG.map(tag -> {
        if (tag instanceof CompoundTag compound) {
            return compound;
        }
        throw new DecoderException("Not a compound tag: " + tag);
    }, tag -> tag);

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, s) -> Utf8String.write(buf, s, maxLength), buf -> Utf8String.read(buf, maxLength));
    }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return StreamCodec.of((buf, value) -> {
            buf.writeBoolean(value.isPresent());
            value.ifPresent(v -> codec.encode(buf, v));
        }, buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }

    static int readCount(ByteBuf buffer, int maxSize) {
        int count = VarInt.read(buffer);
        // Minecraft's readCount throws a DecoderException here, not an IllegalStateException.
        if (count > maxSize) {
            throw new IllegalStateException(count + " elements exceeded max size of: " + maxSize);
        }
        return count;
    }

    static void writeCount(ByteBuf buffer, int count, int maxSize) {
        // Minecraft's writeCount throws an EncoderException here, not an IllegalStateException.
        if (count > maxSize) {
            throw new IllegalStateException(count + " elements exceeded max size of: " + maxSize);
        }
        VarInt.write(buffer, count);
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory,
            StreamCodec<? super B, V> codec) {
        return collection(factory, codec, Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory,
            StreamCodec<? super B, V> codec, int maxSize) {
        return StreamCodec.of((buf, values) -> {
            writeCount(buf, values.size(), maxSize);
            for (V v : values) {
                codec.encode(buf, v);
            }
        }, buf -> {
            int count = readCount(buf, maxSize);
            C out = factory.apply(Math.min(count, MAX_INITIAL_COLLECTION_SIZE));
            for (int i = 0; i < count; i++) {
                out.add(codec.decode(buf));
            }
            return out;
        });
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec.CodecOperation<B, V, C> collection(IntFunction<C> factory) {
        return codec -> collection(factory, codec);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> collection(ArrayList::new, codec);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> collection(ArrayList::new, codec, maxSize);
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory,
            StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec) {
        return map(factory, keyCodec, valueCodec, Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory,
            StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec, int maxSize) {
        return StreamCodec.of((buf, map) -> {
            writeCount(buf, map.size(), maxSize);
            map.forEach((k, v) -> {
                keyCodec.encode(buf, k);
                valueCodec.encode(buf, v);
            });
        }, buf -> {
            int count = readCount(buf, maxSize);
            M out = factory.apply(Math.min(count, MAX_INITIAL_COLLECTION_SIZE));
            for (int i = 0; i < count; i++) {
                K k = keyCodec.decode(buf);
                V v = valueCodec.decode(buf);
                out.put(k, v);
            }
            return out;
        });
    }

    private static void writeTagPayload(DataOutput out, Tag tag) {
        try {
            switch (tag) {
                case EndTag end -> {
                }
                case ByteTag t -> out.writeByte(t.getAsByte());
                case ShortTag t -> out.writeShort(t.getAsShort());
                case IntTag t -> out.writeInt(t.getAsInt());
                case LongTag t -> out.writeLong(t.getAsLong());
                case FloatTag t -> out.writeFloat(t.getAsFloat());
                case DoubleTag t -> out.writeDouble(t.getAsDouble());
                case StringTag t -> out.writeUTF(t.getAsString());
                case ByteArrayTag t -> {
                    out.writeInt(t.size());
                    out.write(t.getAsByteArray());
                }
                case IntArrayTag t -> {
                    out.writeInt(t.size());
                    for (IntTag e : t) {
                        out.writeInt(e.getAsInt());
                    }
                }
                case LongArrayTag t -> {
                    out.writeInt(t.size());
                    for (LongTag e : t) {
                        out.writeLong(e.getAsLong());
                    }
                }
                case ListTag t -> {
                    out.writeByte(t.isEmpty() ? Tag.TAG_END : t.getElementType());
                    out.writeInt(t.size());
                    for (Tag e : t) {
                        writeTagPayload(out, e);
                    }
                }
                case CompoundTag t -> {
                    for (String key : t.getAllKeys()) {
                        Tag e = t.get(key);
                        out.writeByte(e.getId());
                        out.writeUTF(key);
                        writeTagPayload(out, e);
                    }
                    out.writeByte(Tag.TAG_END);
                }
                default -> throw new EncoderException("Unknown tag type " + tag.getId());
            }
        } catch (IOException e) {
            throw new EncoderException(e);
        }
    }

    private static Tag readTagPayload(DataInput in, byte type, int depth) {
        if (depth > Tag.MAX_DEPTH) {
            throw new DecoderException("Tried to read NBT tag with too high complexity, depth > " + Tag.MAX_DEPTH);
        }
        try {
            return switch (type) {
                case Tag.TAG_END -> EndTag.INSTANCE;
                case Tag.TAG_BYTE -> ByteTag.valueOf(in.readByte());
                case Tag.TAG_SHORT -> ShortTag.valueOf(in.readShort());
                case Tag.TAG_INT -> IntTag.valueOf(in.readInt());
                case Tag.TAG_LONG -> LongTag.valueOf(in.readLong());
                case Tag.TAG_FLOAT -> FloatTag.valueOf(in.readFloat());
                case Tag.TAG_DOUBLE -> DoubleTag.valueOf(in.readDouble());
                case Tag.TAG_STRING -> StringTag.valueOf(in.readUTF());
                case Tag.TAG_BYTE_ARRAY -> {
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    yield new ByteArrayTag(data);
                }
                case Tag.TAG_INT_ARRAY -> {
                    int[] data = new int[in.readInt()];
                    for (int i = 0; i < data.length; i++) {
                        data[i] = in.readInt();
                    }
                    yield new IntArrayTag(data);
                }
                case Tag.TAG_LONG_ARRAY -> {
                    long[] data = new long[in.readInt()];
                    for (int i = 0; i < data.length; i++) {
                        data[i] = in.readLong();
                    }
                    yield new LongArrayTag(data);
                }
                case Tag.TAG_LIST -> {
                    // No check rejects an end element type with a positive size, which Minecraft's
                    // ListTag reports as a missing type.
                    byte elementType = in.readByte();
                    int size = in.readInt();
                    ListTag list = new ListTag();
                    for (int i = 0; i < size; i++) {
                        list.add(readTagPayload(in, elementType, depth + 1));
                    }
                    yield list;
                }
                case Tag.TAG_COMPOUND -> {
                    CompoundTag compound = new CompoundTag();
                    byte elementType;
                    while ((elementType = in.readByte()) != Tag.TAG_END) {
                        String key = in.readUTF();
                        compound.put(key, readTagPayload(in, elementType, depth + 1));
                    }
                    yield compound;
                }
                default -> throw new DecoderException("Unknown tag type " + type);
            };
        } catch (IOException e) {
            throw new DecoderException(e);
        }
    }

    /** A registry entry as its network id in the buffer's registries. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, Holder<T>> holderRegistry(ResourceKey<? extends Registry<T>> registryKey) {
        return StreamCodec.of((buf, holder) -> {
            Registry<T> registry = buf.registryAccess().registryOrThrow(registryKey);
            VarInt.write(buf, registry.getId(holder.value()));
        }, buf -> {
            Registry<T> registry = buf.registryAccess().registryOrThrow(registryKey);
            int id = VarInt.read(buf);
            return registry.getHolder(id).orElseThrow(() -> new DecoderException("No entry " + id + " in " + registryKey));
        });
    }

    static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> idLookup, ToIntFunction<T> idGetter) {
        return StreamCodec.of((buf, value) -> VarInt.write(buf, idGetter.applyAsInt(value)),
                buf -> idLookup.apply(VarInt.read(buf)));
    }
}
