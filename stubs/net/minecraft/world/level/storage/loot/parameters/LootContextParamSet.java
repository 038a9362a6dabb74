// Stand-in for Minecraft's LootContextParamSet: which parameters a kind of loot roll requires and allows.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.LinkedHashSet;
import java.util.Set;

public class LootContextParamSet {
    private final Set<LootContextParam<?>> required;
    private final Set<LootContextParam<?>> all;

    LootContextParamSet(Set<LootContextParam<?>> required, Set<LootContextParam<?>> optional) {
        this.required = Set.copyOf(required);
        Set<LootContextParam<?>> all = new LinkedHashSet<>(required);
        all.addAll(optional);
        this.all = Set.copyOf(all);
    }

    public Set<LootContextParam<?>> getRequired() {
        return required;
    }

    public static LootContextParamSet.Builder builder() {
        return new LootContextParamSet.Builder();
    }

    public static class Builder {
        private final Set<LootContextParam<?>> required = new LinkedHashSet<>();
        private final Set<LootContextParam<?>> optional = new LinkedHashSet<>();

        public LootContextParamSet.Builder required(LootContextParam<?> param) {
            // Naming an optional parameter required moves it here; the game's builder throws
            // instead.
            optional.remove(param);
            required.add(param);
            return this;
        }

        public LootContextParamSet.Builder optional(LootContextParam<?> param) {
            // An already required one is quietly kept; the game throws.
            if (!required.contains(param)) {
                optional.add(param);
            }
            return this;
        }

        public LootContextParamSet build() {
            return new LootContextParamSet(required, optional);
        }
    }
}
