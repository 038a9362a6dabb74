// Stand-in for Minecraft's Language: the loaded translations (empty unless something injects some).
package net.minecraft.locale;

import java.util.Map;

public abstract class Language {
    public static final String DEFAULT = "en_us";

    /**
     * Starts empty here, so every key falls back to itself, unlike Minecraft, which starts with
     * its built-in en_us strings.
     */
    private static volatile Language instance = fromMap(Map.of());

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    /** Stand-in helper: a language answering from a fixed key to text map. */
    public static Language fromMap(Map<String, String> translations) {
        Map<String, String> copy = Map.copyOf(translations);
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                return copy.getOrDefault(key, fallback);
            }

            @Override
            public boolean has(String key) {
                return copy.containsKey(key);
            }
        };
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);
}
