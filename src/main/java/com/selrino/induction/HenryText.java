package com.selrino.induction;

import net.minecraft.locale.Language;

/**
 * Formats henry values with the decimal separator taken from the {@code format.selrino.decimal} translation
 * key, falling back to {@code '.'}.
 */
public final class HenryText {
    public static final String DECIMAL_KEY = "format.selrino.decimal";

    public static String format(double henry) {
        // The separator is looked up on every call, so a language change applies to the next
        // format.
        return Henry.format(henry, decimal());
    }

    public static char decimal() {
        // An empty translation falls back to '.'.
        String d = Language.getInstance().getOrDefault(DECIMAL_KEY, ".");
        // Only the first character of the translation is used as the separator
        return d.isEmpty() ? '.' : d.charAt(0);
    }

    private HenryText() {}
}
