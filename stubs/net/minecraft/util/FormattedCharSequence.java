// Stand-in for Minecraft's FormattedCharSequence: a line of styled characters prepared for drawing.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return text.isEmpty() ? EMPTY : sink -> {
            int index = 0;
            for (int i = 0; i < text.length(); ) {
                // A lone surrogate reaches the sink as is, unlike the game's version, which passes
                // U+FFFD in its place.
                int cp = text.codePointAt(i);
                if (!sink.accept(index++, style, cp)) {
                    return false;
                }
                i += Character.charCount(cp);
            }
            return true;
        };
    }
}
