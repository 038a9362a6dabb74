// Stand-in for NeoForge's ModConfigSpec: a config layout of typed values; a value is read once the config is loaded.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;
import org.jetbrains.annotations.Nullable;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    @Nullable
    private ILoadedConfig loadedConfig;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = Collections.unmodifiableList(values);
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    /** True once the config file is loaded; until then reading a value throws, as in NeoForge. */
    public boolean isLoaded() {
        return loadedConfig != null;
    }

    /** A loaded config without a file on disk: every value starts at its default. Null unloads. */
    @Override
    public void acceptConfig(@Nullable ILoadedConfig config) {
        // The loaded config's contents are ignored: every value goes back to its default, whereas
        // NeoForge reads each value from the config file.
        this.loadedConfig = config;
        for (ConfigValue<?> value : values) {
            value.reset();
        }
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        /**
         * The comment lines are collected and cleared but never stored, whereas NeoForge writes
         * them into the config file.
         */
        private final List<String> comment = new ArrayList<>();

        public Builder comment(String comment) {
            this.comment.add(comment);
            return this;
        }

        public Builder comment(String... comment) {
            Collections.addAll(this.comment, comment);
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(split(path));
            comment.clear();
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalArgumentException("Attempted to pop when the path is empty");
            }
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(this, fullPath(path), defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(this, fullPath(path), checkRange(path, defaultValue, min, max)));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(this, fullPath(path), checkRange(path, defaultValue, min, max)));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(this, fullPath(path), defaultValue));
        }

        /**
         * In this stub, newElementSupplier is accepted but never used.
         */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            for (Object element : defaultValue) {
                if (!elementValidator.test(element)) {
                    throw new IllegalArgumentException("Default list of " + path + " has an invalid element: " + element);
                }
            }
            return add(new ConfigValue<List<? extends T>>(this, fullPath(path), List.copyOf(defaultValue)));
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Missing pop(), the path is still " + currentPath);
            }
            ModConfigSpec spec = new ModConfigSpec(new ArrayList<>(values));
            values.forEach(v -> v.spec = spec);
            return spec;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            for (ConfigValue<?> existing : values) {
                if (existing.getPath().equals(value.getPath())) {
                    throw new IllegalArgumentException("Duplicate config path: " + String.join(".", value.getPath()));
                }
            }
            values.add(value);
            comment.clear();
            return value;
        }

        private List<String> fullPath(String path) {
            List<String> ret = new ArrayList<>(currentPath);
            ret.addAll(split(path));
            return List.copyOf(ret);
        }

        private static List<String> split(String path) {
            return List.of(path.split("\\."));
        }

        private static <N extends Comparable<N>> N checkRange(String path, N value, N min, N max) {
            if (min.compareTo(max) > 0 || value.compareTo(min) < 0 || value.compareTo(max) > 0) {
                throw new IllegalArgumentException("Default of " + path + " (" + value + ") is not in [" + min + ", " + max + "]");
            }
            return value;
        }
    }

    /** One config entry: its path, its default and (once loaded) its current value. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        @Nullable
        ModConfigSpec spec;
        @Nullable
        private T value;

        /**
         * The parent builder is accepted but not kept.
         */
        ConfigValue(Builder parent, List<String> path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        /** The current value; throws IllegalStateException before the config is loaded, as NeoForge 21.1 does. */
        @Override
        public T get() {
            Objects.requireNonNull(spec, "Cannot get config value before spec is built");
            if (!spec.isLoaded()) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        /** Sets the value of the loaded config (save() would write it to the file). */
        public void set(T value) {
            Objects.requireNonNull(spec, "Cannot set config value before spec is built");
            if (!spec.isLoaded()) {
                throw new IllegalStateException("Cannot set config value before config is loaded.");
            }
            this.value = value;
        }

        void reset() {
            this.value = defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        BooleanValue(Builder parent, List<String> path, Boolean defaultValue) {
            super(parent, path, defaultValue);
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> implements IntSupplier {
        IntValue(Builder parent, List<String> path, Integer defaultValue) {
            super(parent, path, defaultValue);
        }

        @Override
        public int getAsInt() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> implements DoubleSupplier {
        DoubleValue(Builder parent, List<String> path, Double defaultValue) {
            super(parent, path, defaultValue);
        }

        @Override
        public double getAsDouble() {
            return get();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> implements Supplier<T> {
        EnumValue(Builder parent, List<String> path, T defaultValue) {
            super(parent, path, defaultValue);
        }
    }
}
