/*
 * Mirrors CommonAssetsManagerMixin for the network cache. The single-gun lookup and the all-guns
 * set both pass through AmmoUnification, so indexes read from either source are processed the same
 * way.
 */
package com.selrino.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.network.CommonNetworkCache;
import com.selrino.compat.tacz.AmmoUnification;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Applies ammo unification to gun indexes read from the network cache. */
@Mixin(value = CommonNetworkCache.class, remap = false)
public abstract class CommonNetworkCacheMixin {
    /**
     * Captures the requested gunId alongside the returned index so unification can be keyed to
     * that gun.
     */
    @ModifyReturnValue(method = "getGunIndex", at = @At("RETURN"))
    private CommonGunIndex selrino$unifyGun(CommonGunIndex index, ResourceLocation gunId) {
        return AmmoUnification.apply(gunId, index);
    }

    /**
     * The set the cache built is handed to applyAll, and its result is what callers see.
     */
    @ModifyReturnValue(method = "getAllGuns", at = @At("RETURN"))
    private Set<Map.Entry<ResourceLocation, CommonGunIndex>> selrino$unifyAll(
            Set<Map.Entry<ResourceLocation, CommonGunIndex>> guns) {
        return AmmoUnification.applyAll(guns);
    }
}
