/*
 * Keeps a per-level list of spherical fallout zones, each expiring at an absolute game time,
 * stored in the level's saved data. Each static method reaches the instance through get, which
 * starts empty or loads the "zones" list on first use. add and clear change the list and mark it
 * dirty so save writes it back; contains removes expired zones before testing, and it is the only
 * place they are removed.
 */
package com.selrino.radiation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side radioactive zones, each a sphere with an expiry game time. Saved per level under
 * {@code "selrino_fallout"}.
 */
public final class Fallout extends SavedData {

    /**
     * Example: a zone added at game time 1000 for 200 ticks has until 1200 and is dropped once the
     * game time reaches 1200.
     */
    public record Zone(Vec3 center, double radius, long until) {
        boolean contains(Vec3 pos) {
            // Comparing squared distances avoids a square root; a point exactly on the sphere's
            // surface counts as inside.
            return pos.distanceToSqr(center) <= radius * radius;
        }
    }

    private final List<Zone> zones = new ArrayList<>();

    public static Fallout get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(Fallout::new, Fallout::load, null),
                "selrino_fallout");
    }

    public static void add(ServerLevel level, Vec3 center, double radius, int ticks) {
        Fallout f = get(level);
        // Storing an absolute deadline means nothing has to count down each tick.
        f.zones.add(new Zone(center, radius, level.getGameTime() + ticks));
        f.setDirty();
    }

    public static boolean contains(ServerLevel level, Vec3 pos) {
        Fallout f = get(level);
        // An empty list returns early and skips the game-time read and the sweep.
        if (f.zones.isEmpty()) {
            return false;
        }
        long now = level.getGameTime();
        // Only marks dirty when something was removed, so a plain lookup doesn't force a save.
        if (f.zones.removeIf(z -> z.until() <= now)) {
            f.setDirty();
        }
        for (Zone z : f.zones) {
            if (z.contains(pos)) {
                return true;
            }
        }
        return false;
    }

    /** Drop zones whose center lies within {@code within} of {@code near}. */
    public static void clear(ServerLevel level, Vec3 near, double within) {
        Fallout f = get(level);
        if (f.zones.removeIf(z -> z.center().distanceToSqr(near) <= within * within)) {
            f.setDirty();
        }
    }

    /** A copy of this level's zones (expired ones included until the next {@link #contains} sweep). */
    public static List<Zone> zones(ServerLevel level) {
        return List.copyOf(get(level).zones);
    }

    private static Fallout load(CompoundTag tag, HolderLookup.Provider registries) {
        Fallout f = new Fallout();
        ListTag list = tag.getList("zones", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag z = list.getCompound(i);
            f.zones.add(new Zone(new Vec3(z.getDouble("x"), z.getDouble("y"), z.getDouble("z")),
                    z.getDouble("r"), z.getLong("until")));
        }
        return f;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Writes the same keys that load reads back, with one compound per zone.
        ListTag list = new ListTag();
        for (Zone z : zones) {
            CompoundTag c = new CompoundTag();
            c.putDouble("x", z.center().x);
            c.putDouble("y", z.center().y);
            c.putDouble("z", z.center().z);
            c.putDouble("r", z.radius());
            c.putLong("until", z.until());
            list.add(c);
        }
        tag.put("zones", list);
        return tag;
    }
}
