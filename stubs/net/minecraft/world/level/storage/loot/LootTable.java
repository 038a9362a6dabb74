// Stand-in for Minecraft's LootTable: its pools of item entries, rolled for a loot context. Rolls are
// constant or uniform, set_count is applied, other functions and all conditions are read past.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());
    /** Reads a loot table file (decoding only: the game's data is never written back here). */
    public static final Codec<LootTable> DIRECT_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<LootTable, T>> decode(DynamicOps<T> ops, T input) {
            try {
                return DataResult.success(Pair.of(LootTable.parse(ops.convertTo(JsonOps.INSTANCE, input)), input));
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Bad loot table: " + e.getMessage());
            }
        }

        @Override
        public <T> DataResult<T> encode(LootTable input, DynamicOps<T> ops, T prefix) {
            return DataResult.error(() -> "Loot tables are not written back");
        }
    };

    private record Entry(ResourceLocation item, int weight, JsonElement count) {
    }

    private record Pool(JsonElement rolls, List<Entry> entries) {
    }

    private final List<Pool> pools;

    LootTable(List<Pool> pools) {
        this.pools = pools;
    }

    private static LootTable parse(JsonElement json) {
        List<Pool> pools = new ArrayList<>();
        JsonObject root = json.getAsJsonObject();
        if (root.has("pools")) {
            for (JsonElement p : root.getAsJsonArray("pools")) {
                JsonObject pool = p.getAsJsonObject();
                List<Entry> entries = new ArrayList<>();
                for (JsonElement e : pool.getAsJsonArray("entries")) {
                    JsonObject entry = e.getAsJsonObject();
                    if (!"minecraft:item".equals(entry.get("type").getAsString())) {
                        continue;
                    }
                    JsonElement count = null;
                    if (entry.has("functions")) {
                        for (JsonElement f : entry.getAsJsonArray("functions")) {
                            if ("minecraft:set_count".equals(f.getAsJsonObject().get("function").getAsString())) {
                                count = f.getAsJsonObject().get("count");
                            }
                        }
                    }
                    entries.add(new Entry(ResourceLocation.parse(entry.get("name").getAsString()),
                            entry.has("weight") ? entry.get("weight").getAsInt() : 1, count));
                }
                pools.add(new Pool(pool.get("rolls"), entries));
            }
        }
        return new LootTable(pools);
    }

    /** A number provider: a constant, or {"type": "minecraft:uniform", "min", "max"}. */
    private static int roll(JsonElement number, RandomSource random) {
        if (number == null) {
            return 1;
        }
        if (number.isJsonPrimitive()) {
            return (int) number.getAsFloat();
        }
        JsonObject o = number.getAsJsonObject();
        if (o.has("min") && o.has("max")) {
            float min = o.get("min").getAsFloat();
            float max = o.get("max").getAsFloat();
            // Rounding gives the two ends half the chance of the inner values: min 1, max 3 yields
            // 1 and 3 a quarter of the time each and 2 half, while the game's uniform draws each
            // whole number evenly.
            return Math.round(min + random.nextFloat() * (max - min));
        }
        return o.has("value") ? (int) o.get("value").getAsFloat() : 1;
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        return roll(params.getLevel().getRandom());
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, long seed) {
        return seed == 0L ? getRandomItems(params) : roll(RandomSource.create(seed));
    }

    public void getRandomItems(LootParams params, Consumer<ItemStack> output) {
        getRandomItems(params).forEach(output);
    }

    private ObjectArrayList<ItemStack> roll(RandomSource random) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        for (Pool pool : pools) {
            // Weights here ignore an entry's quality and the luck, which the game adds to each
            // weight.
            int total = pool.entries().stream().mapToInt(Entry::weight).sum();
            for (int r = roll(pool.rolls(), random); r > 0 && total > 0; r--) {
                int pick = random.nextInt(total);
                for (Entry entry : pool.entries()) {
                    pick -= entry.weight();
                    if (pick < 0) {
                        int count = roll(entry.count(), random);
                        if (count > 0) {
                            // A count above the item's maximum stack size stays one stack here,
                            // while the game splits such stacks.
                            out.add(new ItemStack(BuiltInRegistries.ITEM.get(entry.item()), count));
                        }
                        break;
                    }
                }
            }
        }
        return out;
    }
}
