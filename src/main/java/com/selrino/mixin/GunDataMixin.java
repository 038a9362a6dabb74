package com.selrino.mixin;

import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.selrino.compat.tacz.UnifiedGunData;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Replaces the gun data's ammo id and amount once with unified values, keeping the
 * original values in separate fields.
 */
@Mixin(value = GunData.class, remap = false)
public abstract class GunDataMixin implements UnifiedGunData {
    @Shadow
    private ResourceLocation ammoId;
    @Shadow
    private int ammoAmount;

    /**
     * Volatile, and set last in selrino$unify. A thread that reads true therefore also sees
     * the original id and amount written before it.
     */
    @Unique
    private volatile boolean selrino$unified;
    @Unique
    private ResourceLocation selrino$originalAmmoId;
    @Unique
    private int selrino$originalAmmoAmount;

    @Override
    public boolean selrino$unified() {
        return selrino$unified;
    }

    @Override
    public ResourceLocation selrino$originalAmmoId() {
        return selrino$originalAmmoId;
    }

    @Override
    public int selrino$originalAmmoAmount() {
        return selrino$originalAmmoAmount;
    }

    @Override
    public void selrino$unify(ResourceLocation newAmmoId, int newAmmoAmount) {
        // Only the first call takes effect. A second call would otherwise store the already
        // unified values as the originals.
        if (selrino$unified) {
            return;
        }
        selrino$originalAmmoId = this.ammoId;
        selrino$originalAmmoAmount = this.ammoAmount;
        this.ammoId = newAmmoId;
        this.ammoAmount = newAmmoAmount;
        selrino$unified = true;
    }
}
