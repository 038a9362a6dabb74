// Stand-in for Minecraft's I18n: client-side translation through the current Language.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;

import net.minecraft.locale.Language;

public class I18n {
    public static String get(String translateKey, Object... parameters) {
        String pattern = Language.getInstance().getOrDefault(translateKey);
        try {
            return String.format(pattern, parameters);
        } catch (IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }

    public static boolean exists(String key) {
        return Language.getInstance().has(key);
    }
}
