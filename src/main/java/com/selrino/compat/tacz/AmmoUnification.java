package com.selrino.compat.tacz;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.FeedType;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.selrino.ammo.AmmoClass;
import com.selrino.magazine.BeltFeed;
import com.selrino.magazine.MagazineSpec;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Points a recognised gun's ammo id at its family's class ammo, so TACZ reloads it from
 * any variant of that class.
 */
public final class AmmoUnification {

    /**
     * Unifies one gun's index in place and returns the same instance. Guns already unified
     * are left alone; guns with no recognised family keep their original ammo.
     */
    public static CommonGunIndex apply(ResourceLocation gunId, CommonGunIndex index) {
        // Unlocked fast path: null arguments, data that does not carry UnifiedGunData, and
        // already-unified guns come back untouched.
        if (index == null || gunId == null || !(index.getGunData() instanceof UnifiedGunData unified)
                || unified.selrino$unified()) {
            return index;
        }
        // The lock is the gun data itself, and the flag is read again inside, so each gun is
        // unified once even under concurrent calls.
        synchronized (unified) { // another thread may have unified it meanwhile
            if (unified.selrino$unified()) {
                return index;
            }
            GunData data = index.getGunData();
            // A gun-specific mapping wins; the gun's current ammo id is only the fallback.
            Optional<AmmoClass> cls = AmmoClass.forGun(gunId, index.getType());
            if (cls.isEmpty()) {
                cls = AmmoClass.legacy(data.getAmmoId());
            }
            if (cls.isEmpty()) {
                // Not ours: the original ammo and amount stay, but the gun is marked unified.
                unified.selrino$unify(data.getAmmoId(), data.getAmmoAmount());
                return index;
            }
            int amount = data.getAmmoAmount();
            // Only magazine-fed guns that are neither exempt nor belt-fed get the class
            // capacity; all others keep their pack-defined amounts.
            if (magazineFed(data) && !MagazineSpec.isExempt(gunId) && !BeltFeed.isBeltGun(gunId)) {
                amount = AmmoClass.capacityFor(gunId, index.getType(), amount);
            }
            unified.selrino$unify(cls.get().ammoId(), amount);
            return index;
        }
    }

    /**
     * Unifies every entry of a gun map in place and returns the same set.
     */
    public static Set<Map.Entry<ResourceLocation, CommonGunIndex>> applyAll(
            Set<Map.Entry<ResourceLocation, CommonGunIndex>> guns) {
        if (guns != null) {
            for (Map.Entry<ResourceLocation, CommonGunIndex> e : guns) {
                apply(e.getKey(), e.getValue());
            }
        }
        return guns;
    }

    /**
     * The ammo id the gun originally reloaded from: the captured original id once unified,
     * the live id otherwise.
     */
    public static ResourceLocation originalAmmo(GunData data) {
        // Before unification the captured id is null, so the live id is returned.
        if (data instanceof UnifiedGunData u && u.selrino$originalAmmoId() != null) {
            return u.selrino$originalAmmoId();
        }
        return data.getAmmoId();
    }

    /** The original ammo id of any gun, by id. */
    public static Optional<ResourceLocation> originalAmmo(ResourceLocation gunId) {
        if (gunId == null) {
            return Optional.empty();
        }
        // Empty when TACZ has no index for this gun id.
        return TimelessAPI.getCommonGunIndex(gunId).map(i -> originalAmmo(i.getGunData()));
    }

    /**
     * A gun with an ammo amount of 1, an infinite reload, or a non-magazine feed does not count.
     */
    static boolean magazineFed(GunData data) {
        return data.getReloadData().getType() == FeedType.MAGAZINE
                && !data.getReloadData().isInfinite()
                && data.getAmmoAmount() > 1;
    }

    private AmmoUnification() {
    }
}
