// Stand-in for Minecraft's Style: the colour and formatting flags of a component.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;
import net.minecraft.ChatFormatting;

public class Style {
    public static final Style EMPTY = new Style(null, EnumSet.noneOf(ChatFormatting.class));

    /**
     * Holds only a ChatFormatting colour, while Minecraft's Style holds a TextColor that can also
     * be any RGB value.
     */
    private final ChatFormatting color;
    private final Set<ChatFormatting> formats;

    private Style(ChatFormatting color, Set<ChatFormatting> formats) {
        this.color = color;
        this.formats = formats;
    }

    /** Stand-in helper: the colour format, or null. */
    ChatFormatting getColor() {
        return color;
    }

    /** Stand-in helper: whether a format flag is set. */
    boolean has(ChatFormatting format) {
        return formats.contains(format);
    }

    public boolean isEmpty() {
        return this == EMPTY || color == null && formats.isEmpty();
    }

    public Style applyFormat(ChatFormatting format) {
        if (format == ChatFormatting.RESET) {
            return EMPTY;
        }
        if (format.isColor()) {
            return new Style(format, formats);
        }
        Set<ChatFormatting> next = EnumSet.noneOf(ChatFormatting.class);
        next.addAll(formats);
        next.add(format);
        return new Style(color, next);
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style style = this;
        for (ChatFormatting f : formats) {
            style = style.applyFormat(f);
        }
        return style;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Style other && color == other.color && formats.equals(other.formats);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(color, formats);
    }
}
