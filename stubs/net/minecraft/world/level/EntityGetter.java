// Stand-in for Minecraft's EntityGetter: finds entities and players by box, class, type and UUID.
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

public interface EntityGetter {
    List<Entity> getEntities(@Nullable Entity entity, AABB area, Predicate<? super Entity> predicate);

    <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> entityTypeTest, AABB bounds, Predicate<? super T> predicate);

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB area, Predicate<? super T> filter) {
        return getEntities(EntityTypeTest.forClass(clazz), area, filter);
    }

    List<? extends Player> players();

    default List<Entity> getEntities(@Nullable Entity entity, AABB area) {
        return getEntities(entity, area, e -> !e.isSpectator());
    }

    default boolean isUnobstructed(@Nullable Entity entity, VoxelShape shape) {
        if (shape.isEmpty()) {
            return true;
        }
        for (Entity other : getEntities(entity, shape.bounds())) {
            if (!other.isRemoved() && other.blocksBuilding && (entity == null || !other.isPassengerOfSameVehicle(entity))) {
                for (AABB box : shape.toAabbs()) {
                    if (box.intersects(other.getBoundingBox())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> entityClass, AABB area) {
        return getEntitiesOfClass(entityClass, area, e -> !e.isSpectator());
    }

    @Nullable
    default Player getNearestPlayer(double x, double y, double z, double distance, @Nullable Predicate<Entity> predicate) {
        double best = -1.0;
        Player nearest = null;
        for (Player player : players()) {
            if (predicate == null || predicate.test(player)) {
                double d = player.distanceToSqr(x, y, z);
                if ((distance < 0.0 || d < distance * distance) && (best == -1.0 || d < best)) {
                    best = d;
                    nearest = player;
                }
            }
        }
        return nearest;
    }

    @Nullable
    default Player getNearestPlayer(Entity entity, double distance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, false);
    }

    @Nullable
    default Player getNearestPlayer(double x, double y, double z, double distance, boolean creativePlayers) {
        Predicate<Entity> predicate = creativePlayers
                ? e -> !e.isSpectator() && !(e instanceof Player p && p.isCreative())
                : e -> !e.isSpectator();
        return getNearestPlayer(x, y, z, distance, predicate);
    }

    default boolean hasNearbyAlivePlayer(double x, double y, double z, double distance) {
        for (Player player : players()) {
            if (!player.isSpectator() && player.isAlive() && (distance < 0.0 || player.distanceToSqr(x, y, z) < distance * distance)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    default Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) {
            if (uuid.equals(player.getUUID())) {
                return player;
            }
        }
        return null;
    }
}
