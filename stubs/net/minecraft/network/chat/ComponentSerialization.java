// Stand-in for Minecraft's ComponentSerialization: codecs for chat components (text JSON form).
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapLike;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public class ComponentSerialization {
    /** Text JSON: a plain string, or an object with text/translate, with, fallback, color, format flags and extra. */
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
            return read(ops, input).map(c -> Pair.of(c, ops.empty()));
        }

        @Override
        public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(write(ops, input));
        }
    };
    public static final Codec<Component> FLAT_CODEC = Codec.STRING.flatXmap(
            json -> {
                try {
                    return CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json));
                } catch (RuntimeException e) {
                    return DataResult.error(() -> "Bad component JSON: " + e.getMessage());
                }
            },
            component -> CODEC.encodeStart(JsonOps.INSTANCE, component).map(JsonElement::toString));
    /**
     * Sends the component as a JSON string capped at 32767 characters and never uses the
     * registries, while Minecraft's STREAM_CODEC sends it as an NBT tag.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public Component decode(RegistryFriendlyByteBuf buf) {
            String json = ByteBufCodecs.STRING_UTF8.decode(buf);
            return FLAT_CODEC.parse(JsonOps.INSTANCE, JsonOps.INSTANCE.createString(json)).getOrThrow();
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, Component component) {
            String json = FLAT_CODEC.encodeStart(JsonOps.INSTANCE, component).flatMap(JsonOps.INSTANCE::getStringValue).getOrThrow();
            ByteBufCodecs.STRING_UTF8.encode(buf, json);
        }
    };

    private static final String[] FLAGS = {"bold", "italic", "underlined", "strikethrough", "obfuscated"};
    private static final ChatFormatting[] FLAG_FORMATS = {ChatFormatting.BOLD, ChatFormatting.ITALIC, ChatFormatting.UNDERLINE,
            ChatFormatting.STRIKETHROUGH, ChatFormatting.OBFUSCATED};

    private static <T> DataResult<Component> read(DynamicOps<T> ops, T input) {
        DataResult<String> text = ops.getStringValue(input);
        if (text.result().isPresent()) {
            return DataResult.success(Component.literal(text.result().get()));
        }
        DataResult<Stream<T>> list = ops.getStream(input);
        if (list.result().isPresent()) {
            List<T> parts = list.result().get().toList();
            if (parts.isEmpty()) {
                return DataResult.error(() -> "Empty component list");
            }
            return read(ops, parts.getFirst()).flatMap(first -> {
                MutableComponent out = first.copy();
                for (T part : parts.subList(1, parts.size())) {
                    DataResult<Component> next = read(ops, part);
                    if (next.result().isEmpty()) {
                        return next;
                    }
                    out.append(next.result().get());
                }
                return DataResult.success(out);
            });
        }
        return ops.getMap(input).flatMap(map -> readObject(ops, map));
    }

    private static <T> DataResult<Component> readObject(DynamicOps<T> ops, MapLike<T> map) {
        MutableComponent out;
        T text = map.get("text");
        T translate = map.get("translate");
        if (text != null) {
            out = Component.literal(ops.getStringValue(text).result().orElse(""));
        } else if (translate != null) {
            String key = ops.getStringValue(translate).result().orElse("");
            T fallbackValue = map.get("fallback");
            String fallback = fallbackValue == null ? null : ops.getStringValue(fallbackValue).result().orElse(null);
            List<Object> args = new ArrayList<>();
            T with = map.get("with");
            if (with != null) {
                for (T arg : ops.getStream(with).result().orElse(Stream.empty()).toList()) {
                    Object value = ops.getNumberValue(arg).result().<Object>map(n -> n).orElse(null);
                    if (value == null) {
                        DataResult<Component> c = read(ops, arg);
                        if (c.result().isEmpty()) {
                            return c;
                        }
                        Component comp = c.result().get();
                        value = comp.getContents() instanceof PlainTextContents plain && comp.getSiblings().isEmpty()
                                && comp.getStyle().isEmpty() ? plain.text() : comp;
                    }
                    args.add(value);
                }
            }
            out = MutableComponent.create(new TranslatableContents(key, fallback, args.toArray()));
        } else {
            return DataResult.error(() -> "Don't know how to turn " + map + " into a Component");
        }
        T color = map.get("color");
        if (color != null) {
            // A hex colour such as #FF0000, or an unknown name, is dropped silently in this stub,
            // while Minecraft's codec accepts hex colours and rejects unknown names.
            ChatFormatting f = ChatFormatting.getByName(ops.getStringValue(color).result().orElse(null));
            if (f != null) {
                out.withStyle(f);
            }
        }
        for (int i = 0; i < FLAGS.length; i++) {
            T flag = map.get(FLAGS[i]);
            // A false flag is treated as unset and is never written back, while Minecraft's Style
            // keeps an explicit false apart from an unset flag.
            if (flag != null && ops.getBooleanValue(flag).result().orElse(false)) {
                out.withStyle(FLAG_FORMATS[i]);
            }
        }
        T extra = map.get("extra");
        if (extra != null) {
            for (T part : ops.getStream(extra).result().orElse(Stream.empty()).toList()) {
                DataResult<Component> c = read(ops, part);
                if (c.result().isEmpty()) {
                    return c;
                }
                out.append(c.result().get());
            }
        }
        return DataResult.success(out);
    }

    private static <T> T write(DynamicOps<T> ops, Component component) {
        Style style = component.getStyle();
        ComponentContents contents = component.getContents();
        if (contents instanceof PlainTextContents plain && style.isEmpty() && component.getSiblings().isEmpty()) {
            return ops.createString(plain.text());
        }
        List<Pair<T, T>> entries = new ArrayList<>();
        if (contents instanceof TranslatableContents tc) {
            entries.add(Pair.of(ops.createString("translate"), ops.createString(tc.getKey())));
            if (tc.getFallback() != null) {
                entries.add(Pair.of(ops.createString("fallback"), ops.createString(tc.getFallback())));
            }
            if (tc.getArgs().length > 0) {
                List<T> args = new ArrayList<>();
                for (Object arg : tc.getArgs()) {
                    args.add(arg instanceof Component c ? write(ops, c)
                            : arg instanceof Number n ? ops.createNumeric(n) : ops.createString(String.valueOf(arg)));
                }
                entries.add(Pair.of(ops.createString("with"), ops.createList(args.stream())));
            }
        } else {
            entries.add(Pair.of(ops.createString("text"), ops.createString(contents.getPlainText())));
        }
        if (style.getColor() != null) {
            entries.add(Pair.of(ops.createString("color"), ops.createString(style.getColor().getName())));
        }
        for (int i = 0; i < FLAGS.length; i++) {
            if (style.has(FLAG_FORMATS[i])) {
                entries.add(Pair.of(ops.createString(FLAGS[i]), ops.createBoolean(true)));
            }
        }
        if (!component.getSiblings().isEmpty()) {
            entries.add(Pair.of(ops.createString("extra"), ops.createList(component.getSiblings().stream().map(c -> write(ops, c)))));
        }
        return ops.createMap(entries.stream());
    }
}
