// Stand-in for Minecraft's CycleButton: a button that steps through a list of values and reports each change.
package net.minecraft.client.gui.components;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private int index;
    private T value;
    private final Function<T, Component> valueStringifier;
    private final OnValueChange<T> onValueChange;

    CycleButton(int x, int y, int width, int height, Component message, Component name, int index, T value,
            List<T> values, Function<T, Component> valueStringifier, OnValueChange<T> onValueChange) {
        super(x, y, width, height, message);
        this.name = name;
        this.index = index;
        this.value = value;
        this.values = values;
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier) {
        return new Builder<>(valueStringifier);
    }

    @Override
    public void onPress() {
        // Always steps forward; Minecraft's CycleButton steps back when Shift is held.
        index = Math.floorMod(index + 1, values.size());
        T next = values.get(index);
        updateValue(next);
        onValueChange.onValueChange(this, next);
    }

    public void setValue(T value) {
        int at = values.indexOf(value);
        if (at != -1) {
            index = at;
        }
        updateValue(value);
    }

    private void updateValue(T value) {
        // No per-value tooltip is set here, unlike Minecraft, which refreshes it from the
        // builder's tooltip supplier.
        this.value = value;
        setMessage(Component.translatable("options.generic_value", name, valueStringifier.apply(value)));
    }

    public T getValue() {
        return value;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        defaultButtonNarrationText(narrationElementOutput);
    }

    public static class Builder<T> {
        private int initialIndex;
        private T initialValue;
        private final Function<T, Component> valueStringifier;
        private List<T> values = List.of();

        public Builder(Function<T, Component> valueStringifier) {
            this.valueStringifier = valueStringifier;
        }

        public Builder<T> withValues(Collection<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            return withValues(Arrays.asList(values));
        }

        public Builder<T> withInitialValue(T initialValue) {
            this.initialValue = initialValue;
            int at = values.indexOf(initialValue);
            if (at != -1) {
                initialIndex = at;
            }
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name,
                OnValueChange<T> onValueChange) {
            if (values.isEmpty()) {
                throw new IllegalStateException("No values for cycle button");
            }
            T value = initialValue != null ? initialValue : values.get(initialIndex);
            Component message = Component.translatable("options.generic_value", name, valueStringifier.apply(value));
            return new CycleButton<>(x, y, width, height, message, name, initialIndex, value, values,
                    valueStringifier, onValueChange);
        }
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> cycleButton, T value);
    }
}
