package com.selrino.mob;

import com.selrino.ammo.AmmoVariant;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * Marks a mob as able to hold a gun.
 */
public interface GunnerMob {

    /** Ammo this mob carries. */
    MobAmmoStash stash();

    /** The mob's loadout, or empty if none is set. */
    Optional<Loadout.Entry> loadout();

    /** Sets the mob's loadout; null clears it. */
    void setLoadout(@Nullable Loadout.Entry loadout);

    /** Whether the mob is currently aiming (synced to clients). */
    boolean isAiming();

    /**
     * Setting the flag updates the value clients read.
     */
    void setAiming(boolean aiming);

    /** Whether the mob is currently reloading (synced to clients). */
    boolean isReloading();

    /**
     * Setting the flag updates the value clients read.
     */
    void setReloading(boolean reloading);

    /** Which ammo the mob fires. */
    default AmmoVariant ammoVariant() {
        // Every gunner fires standard ammo unless it overrides this.
        return AmmoVariant.STANDARD;
    }
}
