package com.selrino.compat.tacz;

import net.minecraft.resources.ResourceLocation;

/**
 * Carried by {@link com.tacz.guns.resource.pojo.data.gun.GunData}: tracks whether the gun's
 * ammo has been unified and remembers the ammo id and amount it had before.
 */
public interface UnifiedGunData {
    /** True once this gun has been unified (or seen as not-ours). */
    boolean selrino$unified();

    /** The ammo id the gun originally reloaded from, if known. */
    ResourceLocation selrino$originalAmmoId();

    /** The gun's original ammo amount. */
    int selrino$originalAmmoAmount();

    /**
     * Points the gun at the given ammo id and amount and marks it unified.
     *
     * @param ammoId     the ammo id the gun reloads from
     * @param ammoAmount the gun's ammo amount
     */
    void selrino$unify(ResourceLocation ammoId, int ammoAmount);
}
