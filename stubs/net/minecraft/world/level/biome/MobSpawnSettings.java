// Stand-in for Minecraft's MobSpawnSettings: the weighted mob spawns of a biome, per category.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.util.random.WeightedEntry;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {
    public static final MobSpawnSettings EMPTY = new MobSpawnSettings(Map.of());

    private final Map<MobCategory, WeightedRandomList<MobSpawnSettings.SpawnerData>> spawners;

    MobSpawnSettings(Map<MobCategory, WeightedRandomList<MobSpawnSettings.SpawnerData>> spawners) {
        this.spawners = spawners;
    }

    public WeightedRandomList<MobSpawnSettings.SpawnerData> getMobs(MobCategory category) {
        WeightedRandomList<MobSpawnSettings.SpawnerData> list = spawners.get(category);
        return list != null ? list : WeightedRandomList.create(List.of());
    }

    /** Stand-in only: a biome's own, still empty, spawn lists (the game builds them with MobSpawnSettings.Builder). */
    static MobSpawnSettings empty() {
        return new MobSpawnSettings(new EnumMap<>(MobCategory.class));
    }

    /** Stand-in only: adds a spawn, as NeoForge's add_spawns biome modifier does when the server starts. */
    public void addSpawn(MobCategory category, SpawnerData spawn) {
        List<SpawnerData> list = new ArrayList<>(getMobs(category).unwrap());
        list.add(spawn);
        spawners.put(category, WeightedRandomList.create(list));
    }

    public static class SpawnerData extends WeightedEntry.IntrusiveBase {
        public final EntityType<?> type;
        public final int minCount;
        public final int maxCount;

        public SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) {
            super(weight);
            // The type is stored as given, whereas Minecraft's SpawnerData swaps a type of the
            // MISC category for the pig.
            this.type = type;
            this.minCount = minCount;
            this.maxCount = maxCount;
        }
    }
}
