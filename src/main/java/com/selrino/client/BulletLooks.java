package com.selrino.client;

import com.tacz.guns.api.TimelessAPI;
import com.selrino.ammo.AmmoClass;
import com.selrino.compat.tacz.AmmoUnification;

import net.minecraft.resources.ResourceLocation;

/**
 * Resolves a class ammo id to the gun's original ammo for display, so shots,
 * tracers and casings look like the ammo the gun was made for.
 */
public final class BulletLooks {
    /**
     * The ammo id to display: the gun's original ammo when the given id is a
     * class ammo and the client has an index for the original, else the input.
     */
    public static ResourceLocation displayAmmo(ResourceLocation gunId, ResourceLocation ammoId) {
        // Non-class ammo is shown as itself.
        if (!AmmoClass.isClassAmmo(ammoId)) return ammoId;
        // The original only replaces the class id when the client has its ammo index. Otherwise
        // the class id is kept so something still renders.
        return AmmoUnification.originalAmmo(gunId)
                .filter(id -> TimelessAPI.getClientAmmoIndex(id).isPresent())
                .orElse(ammoId);
    }

    private BulletLooks() {}
}
