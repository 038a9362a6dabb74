// Stand-in for Minecraft's GameRules: the world's rules (mobGriefing, keepInventory, ...) with their values.
package net.minecraft.world.level;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.server.MinecraftServer;
import org.jetbrains.annotations.Nullable;

/**
 * Only a few of Minecraft's rules are registered in this stub; keys for any others do not exist
 * here.
 */
public class GameRules {
    private static final Map<GameRules.Key<?>, GameRules.Type<?>> GAME_RULE_TYPES = new LinkedHashMap<>();

    public static final GameRules.Key<GameRules.BooleanValue> RULE_DOFIRETICK =
            register("doFireTick", GameRules.Category.UPDATES, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> RULE_MOBGRIEFING =
            register("mobGriefing", GameRules.Category.MOBS, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> RULE_KEEPINVENTORY =
            register("keepInventory", GameRules.Category.PLAYER, GameRules.BooleanValue.create(false));
    public static final GameRules.Key<GameRules.BooleanValue> RULE_DOMOBSPAWNING =
            register("doMobSpawning", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> RULE_DOMOBLOOT =
            register("doMobLoot", GameRules.Category.DROPS, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> RULE_DAYLIGHT =
            register("doDaylightCycle", GameRules.Category.UPDATES, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> RULE_WEATHER_CYCLE =
            register("doWeatherCycle", GameRules.Category.UPDATES, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> RULE_BLOCK_EXPLOSION_DROP_DECAY =
            register("blockExplosionDropDecay", GameRules.Category.DROPS, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> RULE_MOB_EXPLOSION_DROP_DECAY =
            register("mobExplosionDropDecay", GameRules.Category.DROPS, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> RULE_TNT_EXPLOSION_DROP_DECAY =
            register("tntExplosionDropDecay", GameRules.Category.DROPS, GameRules.BooleanValue.create(false));

    private final Map<GameRules.Key<?>, GameRules.Value<?>> rules = new IdentityHashMap<>();

    public static <T extends GameRules.Value<T>> GameRules.Key<T> register(String name, GameRules.Category category, GameRules.Type<T> type) {
        GameRules.Key<T> key = new GameRules.Key<>(name, category);
        // Each call builds a new Key and Key keeps Object's equality, so a repeated name never
        // triggers this in the stub; Minecraft's keys compare by id, so it throws there.
        if (GAME_RULE_TYPES.put(key, type) != null) {
            throw new IllegalStateException("Duplicate game rule registration for " + name);
        }
        return key;
    }

    public GameRules() {
        GAME_RULE_TYPES.forEach((key, type) -> rules.put(key, type.createRule()));
    }

    @SuppressWarnings("unchecked")
    public <T extends GameRules.Value<T>> T getRule(GameRules.Key<T> key) {
        return (T) rules.get(key);
    }

    public boolean getBoolean(GameRules.Key<GameRules.BooleanValue> key) {
        return getRule(key).get();
    }

    public int getInt(GameRules.Key<GameRules.IntegerValue> key) {
        return getRule(key).get();
    }

    /**
     * With no equals or hashCode and rules held in an IdentityHashMap, only the registered Key
     * object finds its rule here, and getRule gives null for another Key with the same id;
     * Minecraft's keys compare by id.
     */
    public static final class Key<T extends GameRules.Value<T>> {
        final String id;
        private final GameRules.Category category;

        public Key(String id, GameRules.Category category) {
            this.id = id;
            this.category = category;
        }

        public String getId() {
            return id;
        }

        public GameRules.Category getCategory() {
            return category;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public static class Type<T extends GameRules.Value<T>> {
        private final Function<GameRules.Type<T>, T> constructor;

        Type(Function<GameRules.Type<T>, T> constructor) {
            this.constructor = constructor;
        }

        public T createRule() {
            return constructor.apply(this);
        }
    }

    public abstract static class Value<T extends GameRules.Value<T>> {
        protected final GameRules.Type<T> type;

        public Value(GameRules.Type<T> type) {
            this.type = type;
        }
    }

    public static class BooleanValue extends GameRules.Value<GameRules.BooleanValue> {
        private boolean value;

        public static GameRules.Type<GameRules.BooleanValue> create(boolean defaultValue) {
            return new GameRules.Type<>(type -> new GameRules.BooleanValue(type, defaultValue));
        }

        public BooleanValue(GameRules.Type<GameRules.BooleanValue> type, boolean value) {
            super(type);
            this.value = value;
        }

        public boolean get() {
            return value;
        }

        /**
         * The server argument is ignored, so no change callback runs, where Minecraft tells the
         * rule's listener about the new value.
         */
        public void set(boolean value, @Nullable MinecraftServer server) {
            this.value = value;
        }
    }

    public static class IntegerValue extends GameRules.Value<GameRules.IntegerValue> {
        private int value;

        public static GameRules.Type<GameRules.IntegerValue> create(int defaultValue) {
            return new GameRules.Type<>(type -> new GameRules.IntegerValue(type, defaultValue));
        }

        public IntegerValue(GameRules.Type<GameRules.IntegerValue> type, int value) {
            super(type);
            this.value = value;
        }

        public int get() {
            return value;
        }

        /**
         * As with BooleanValue, no change callback runs here, unlike Minecraft.
         */
        public void set(int value, @Nullable MinecraftServer server) {
            this.value = value;
        }
    }

    public enum Category {
        PLAYER,
        MOBS,
        SPAWNING,
        DROPS,
        UPDATES,
        CHAT,
        MISC
    }
}
