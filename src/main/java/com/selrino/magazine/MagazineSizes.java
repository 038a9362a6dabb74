package com.selrino.magazine;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.resource.pojo.data.gun.FeedType;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.selrino.ammo.AmmoClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;

/**
 * Standard magazine sizes per ammo type, derived from the base capacities of the
 * magazine-fed guns that use it.
 */
public final class MagazineSizes {

    /** Size-cluster threshold: capacities within 20% of a cluster's start join that cluster. */
    static final float MERGE = 1.2f;

    /**
     * Cluster mag-fed base capacities into the standard sizes they represent, ascending.
     * Capacities of one round or less are skipped.
     */
    public static List<Integer> cluster(Collection<Integer> baseCapacities) {
        List<Integer> sizes = new ArrayList<>();
        int anchor = -1;
        // The TreeSet sorts the capacities ascending and drops duplicates.
        for (int c : new TreeSet<>(baseCapacities)) {
            if (c <= 1) continue;
            // Measured from the cluster's first capacity, not the previous one: 20, 22, 30, 33, 35
            // gives [20, 30], since 22 ≤ 24 and 33 and 35 ≤ 36.
            if (anchor >= 0 && c <= anchor * MERGE) continue;
            anchor = c;
            sizes.add(c);
        }
        return sizes;
    }

    /**
     * The standard size for {@code gunCapacity}: the largest size that fits, else the gun's
     * own capacity.
     */
    public static int sizeFor(List<Integer> sizes, int gunCapacity) {
        int best = -1;
        for (int size : sizes) {
            if (size <= gunCapacity) best = Math.max(best, size);
        }
        // With no size at or below the capacity, or an empty list, the gun's own capacity is used:
        // sizes [20, 30] give 20 at capacity 25 and 15 at capacity 15.
        return best > 0 ? best : gunCapacity;
    }

    /** Standard magazine sizes for an ammo type: class sizes where the ammo has a class,
     * clustered gun capacities otherwise and for rockets and grenades. */
    public static List<Integer> sizes(ResourceLocation ammoId) {
        List<Integer> bases = new ArrayList<>();
        Map<ResourceLocation, Integer> compatible = new LinkedHashMap<>();
        for (var e : TimelessAPI.getAllCommonGunIndex()) {
            GunData data = e.getValue().getGunData();
            // Exempt guns do not add sizes, matching MagazineSpec.forGun, which ignores them.
            if (data.getAmmoId().equals(ammoId) && magazineFed(data)
                    && !MagazineSpec.isExempt(e.getKey())) {
                bases.add(data.getAmmoAmount());
                compatible.put(e.getKey(), data.getAmmoAmount());
            }
        }
        var cls = AmmoClass.ofAmmoId(ammoId);
        // Rockets, grenades and ammo without a class use clustered capacities instead of class
        // sizes.
        if (cls.isEmpty() || cls.get() == AmmoClass.ROCKET || cls.get() == AmmoClass.GRENADE) {
            return cluster(bases);
        }
        return classSizes(cls.get(), compatible);
    }

    static List<Integer> classSizes(AmmoClass cls, Map<ResourceLocation, Integer> guns) {
        var sizes = new TreeSet<Integer>();
        var family = cls.casing();
        // An empty list makes sizeFor fall back to the gun's capacity.
        if (family.isEmpty()) return List.of();
        for (var gun : guns.entrySet()) {
            for (int size : List.of(cls.smallSize(), cls.largeSize())) {
                // A class size is kept only if at least one compatible gun accepts it.
                if (MagazineForm.accepts(gun.getKey(), family.get(), gun.getValue(), size).isPresent()) {
                    sizes.add(size);
                }
            }
        }
        return List.copyOf(sizes);
    }

    /** Standard size for an ammo type at a gun capacity. */
    public static int sizeFor(ResourceLocation ammoId, int gunCapacity) {
        return sizeFor(sizes(ammoId), gunCapacity);
    }

    /** Largest standard size the given gun accepts, else the capacity-based size. */
    public static int sizeFor(ResourceLocation ammoId, ResourceLocation gunId, int gunCapacity) {
        var family = AmmoClass.ofAmmoId(ammoId).flatMap(AmmoClass::casing);
        if (family.isEmpty() || gunId == null) return sizeFor(ammoId, gunCapacity);
        int best = -1;
        for (int size : sizes(ammoId)) {
            // Only sizes this gun's form accepts are considered, not simply those that fit its
            // capacity.
            if (MagazineForm.accepts(gunId, family.get(), gunCapacity, size).isPresent()) best = Math.max(best, size);
        }
        return best > 0 ? best : sizeFor(ammoId, gunCapacity);
    }

    /** Magazine feed, finite ammo and more than one round. */
    public static boolean magazineFed(GunData data) {
        // Uses the base ammo amount, without attachments, unlike MagazineSpec.forGun.
        return data.getReloadData().getType() == FeedType.MAGAZINE
                && !data.getReloadData().isInfinite()
                && data.getAmmoAmount() > 1;
    }

    private MagazineSizes() {}
}
