package com.selrino.induction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves which induction stations are connected into one coil. Only stations that currently couple are joined,
 * through face adjacency.
 *
 * <p>Groups are found on demand with a flood fill and cached per dimension for a short while; {@link #invalidate}
 * drops a level's whole cache.
 */
@EventBusSubscriber(modid = "selrino")
public final class CoilGroup {
    /** Safety cap on the members of a single coil. */
    public static final int MAX_MEMBERS = 1100;
    /**
     * Counted in game ticks. An expired cache is cleared as a whole, not per group.
     */
    private static final int LIFETIME = 20;

    /** A connected coil; the key is the member positioned lowest, then westernmost, then northernmost. */
    public record Group(BlockPos key, List<BlockPos> members, double henry, @Nullable UUID owner, Vec3 top, AABB bounds) {
        public int size() { return members.size(); }
        public Vec3 center() { return bounds.getCenter(); }
    }

    private static final class Cache {
        long tick = Long.MIN_VALUE;
        /**
         * Every member maps to its group, so a lookup from any member hits the cache.
         */
        final Map<BlockPos, Group> byPos = new HashMap<>();
        /**
         * Insertion order sets the order known() returns.
         */
        final Set<Group> groups = new LinkedHashSet<>();

        void clear(long now) {
            byPos.clear();
            groups.clear();
            tick = now;
        }
    }

    private static final Map<ResourceKey<Level>, Cache> CACHES = new ConcurrentHashMap<>();

    @Nullable
    public static Group get(ServerLevel level, BlockPos pos) {
        var cache = cache(level);
        // A hit is returned as is even if blocks changed since. Staleness lasts until expiry or
        // invalidate.
        var existing = cache.byPos.get(pos);
        if (existing != null) return existing;
        // A null result is not cached, so a position that does not couple is recomputed on each
        // call.
        var group = compute(level, pos);
        if (group != null) {
            for (var member : group.members()) cache.byPos.put(member, group);
            cache.groups.add(group);
        }
        return group;
    }

    /** Every coil currently cached in this level. */
    public static Collection<Group> known(ServerLevel level) {
        // A snapshot, so callers can iterate while the cache is cleared or filled.
        return List.copyOf(cache(level).groups);
    }

    /** Drops the level's cached groups. No-op client-side. */
    public static void invalidate(@Nullable Level level) {
        if (level == null || level.isClientSide()) return;
        var cache = CACHES.get(level.dimension());
        // Clearing also stamps the current time, so the lifetime window restarts here.
        if (cache != null) cache.clear(level.getGameTime());
    }

    private static Cache cache(ServerLevel level) {
        var cache = CACHES.computeIfAbsent(level.dimension(), key -> new Cache());
        long now = level.getGameTime();
        // Expire after LIFETIME ticks, or when the game time has gone backwards.
        if (now - cache.tick >= LIFETIME || now < cache.tick) cache.clear(now);
        return cache;
    }

    @Nullable
    static Group compute(ServerLevel level, BlockPos start) {
        // The start must couple itself, otherwise no group exists.
        if (!(level.getBlockEntity(start) instanceof InductionStationBlockEntity first) || !first.couples()) return null;
        var members = new ArrayList<BlockPos>();
        var henries = new ArrayList<Double>();
        var owners = new HashMap<UUID, Integer>();
        var seen = new HashSet<BlockPos>();
        var queue = new ArrayDeque<BlockPos>();
        // Stored as a set key and member, so it must not change after insertion.
        queue.add(start.immutable());
        seen.add(start.immutable());

        // The fill stops at MAX_MEMBERS, and stations beyond the cap are left out of this group.
        while (!queue.isEmpty() && members.size() < MAX_MEMBERS) {
            var pos = queue.poll();
            // Unloaded or non-coupling positions are gaps. Their neighbours are never queued, so
            // the fill spreads only through coupling stations.
            if (!level.isLoaded(pos)
                    || !(level.getBlockEntity(pos) instanceof InductionStationBlockEntity station) || !station.couples()) {
                continue;
            }
            members.add(pos);
            henries.add(station.tier().henry());
            if (station.owner() != null) owners.merge(station.owner(), 1, Integer::sum);
            for (var dir : Direction.values()) {
                var next = pos.relative(dir);
                // seen queues each position at most once, including neighbours that turn out not
                // to be stations.
                if (seen.add(next)) queue.add(next);
            }
        }
        if (members.isEmpty()) return null;

        // Unboxed into the array form InductionMath.couple takes.
        double[] values = new double[henries.size()];
        for (int i = 0; i < values.length; i++) values[i] = henries.get(i);
        // Canonical key: the lowest, then westernmost, then northernmost member.
        var key = members.get(0);
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (var pos : members) {
            if (pos.getY() < key.getY()
                    || (pos.getY() == key.getY() && (pos.getX() < key.getX()
                    || (pos.getX() == key.getX() && pos.getZ() < key.getZ())))) {
                key = pos;
            }
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
            maxZ = Math.max(maxZ, pos.getZ());
        }
        // The top point sits over the centre of the footprint, on top of the highest member.
        var bounds = new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
        // With x from 0 to 2 the centre is 1.5; y is the top face of the highest member.
        var top = new Vec3((minX + maxX + 1) / 2.0, maxY + 1, (minZ + maxZ + 1) / 2.0);
        // The owner is the UUID holding the most members, or null if none has an owner. A tie has
        // no fixed winner.
        UUID owner = owners.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);

        return new Group(key, List.copyOf(members), InductionMath.couple(values), owner, top, bounds);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clearing on stop keeps one server's cached groups from carrying over to the next in the
        // same process.
        CACHES.clear();
    }

    private CoilGroup() {}
}
