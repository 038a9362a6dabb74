// Stand-in for NeoForge's RegisterSpawnPlacementsEvent: adds, combines or replaces the spawn rules of entity types.
package net.neoforged.neoforge.event.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import org.jetbrains.annotations.Nullable;

public class RegisterSpawnPlacementsEvent extends Event implements IModBusEvent {
    private final Map<EntityType<?>, MergedSpawnPredicate<?>> map;

    /** SpawnPlacements hands in the existing rules; after posting, it keeps what the map then holds. */
    public RegisterSpawnPlacementsEvent(Map<EntityType<?>, MergedSpawnPredicate<?>> map) {
        this.map = map;
    }

    /**
     * REPLACE sets placement, heightmap and predicate; AND/OR combine the predicate with the existing one (an
     * entity type without rules gets them as with REPLACE).
     */
    @SuppressWarnings("unchecked")
    public <T extends Entity> void register(EntityType<T> entityType, @Nullable SpawnPlacementType placementType, @Nullable Heightmap.Types heightmap,
            SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        MergedSpawnPredicate<T> existing = (MergedSpawnPredicate<T>) map.get(entityType);
        if (operation == Operation.REPLACE || existing == null) {
            if (placementType == null || heightmap == null) {
                throw new IllegalStateException("Replacing the spawn placement of " + entityType + " needs a placement type and a heightmap");
            }
            map.put(entityType, new MergedSpawnPredicate<>(predicate, placementType, heightmap));
            return;
        }
        if (placementType != null) {
            existing.spawnType = placementType;
        }
        if (heightmap != null) {
            existing.heightmapType = heightmap;
        }
        if (operation == Operation.AND) {
            existing.andPredicates.add(predicate);
        } else {
            existing.orPredicates.add(predicate);
        }
    }

    public enum Operation {
        OR,
        AND,
        REPLACE
    }

    /** The rule of one entity type: the original predicate, OR-ed and AND-ed additions, placement and heightmap. */
    public static class MergedSpawnPredicate<T extends Entity> {
        private final SpawnPlacements.SpawnPredicate<T> originalPredicate;
        private final List<SpawnPlacements.SpawnPredicate<T>> orPredicates = new ArrayList<>();
        private final List<SpawnPlacements.SpawnPredicate<T>> andPredicates = new ArrayList<>();
        private SpawnPlacementType spawnType;
        private Heightmap.Types heightmapType;

        public MergedSpawnPredicate(SpawnPlacements.SpawnPredicate<T> originalPredicate, SpawnPlacementType spawnType, Heightmap.Types heightmap) {
            this.originalPredicate = originalPredicate;
            this.spawnType = spawnType;
            this.heightmapType = heightmap;
        }

        public SpawnPlacementType getSpawnType() {
            return spawnType;
        }

        public Heightmap.Types getHeightmapType() {
            return heightmapType;
        }

        public SpawnPlacements.SpawnPredicate<T> build() {
            return (type, level, reason, pos, random) -> {
                boolean result = originalPredicate.test(type, level, reason, pos, random);
                for (SpawnPlacements.SpawnPredicate<T> or : orPredicates) {
                    result = result || or.test(type, level, reason, pos, random);
                }
                for (SpawnPlacements.SpawnPredicate<T> and : andPredicates) {
                    result = result && and.test(type, level, reason, pos, random);
                }
                return result;
            };
        }
    }
}
