// Stand-in for Minecraft's OptionInstance: one option's current value, with its default.
package net.minecraft.client;

public final class OptionInstance<T> {
    private final String caption;
    private final T initialValue;
    private T value;

    /** The stand-in's constructor: an option with its translation key and default value. */
    OptionInstance(String caption, T initialValue) {
        this.caption = caption;
        this.initialValue = initialValue;
        this.value = initialValue;
    }

    public T get() {
        return value;
    }

    /**
     * Stores any non-null value; Minecraft replaces out-of-range values with the default.
     */
    public void set(T value) {
        this.value = value == null ? initialValue : value;
    }

    @Override
    public String toString() {
        return caption;
    }
}
