package com.selrino.mixin;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.entity.shooter.ShooterDataHolder;
import com.tacz.guns.item.ModernKineticGunItem;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.selrino.magazine.MagazineReload;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the inserted magazine back to the player when a gun is unloaded.
 */
@Mixin(value = ModernKineticGunItem.class, remap = false)
public abstract class ModernKineticGunItemMixin {

    /**
     * Server side, for players only: if the gun may be unloaded and an inserted
     * magazine was returned, the normal unload is cancelled.
     */
    @SuppressWarnings("DataFlowIssue")
    @Inject(method = "unloadAmmo", at = @At("HEAD"), cancellable = true)
    private void selrino$unloadMagazine(
            ShooterDataHolder dataHolder,
            ItemStack gun,
            LivingEntity shooter,
            CallbackInfo ci) {
        // Only the server moves items. On the client, TACZ's normal unload runs unchanged.
        if (shooter.level().isClientSide()) {
            return;
        }
        // Shooters that are not players have no inventory to receive a magazine, so they keep the
        // normal unload.
        if (!(shooter instanceof Player player)) {
            return;
        }
        ModernKineticGunItem self = (ModernKineticGunItem) (Object) this;
        // Guns that feed from inventory ammo hold no inserted magazine to hand back.
        if (self.useInventoryAmmo(gun)) {
            return;
        }
        // A gun with no common index counts as not unloadable.
        boolean canUnload = TimelessAPI.getCommonGunIndex(self.getGunId(gun))
                .map(CommonGunIndex::canUnloadAmmo)
                .orElse(false);
        // Because of the short-circuit, returnInserted runs and moves items only when unloading is
        // allowed.
        if (canUnload && MagazineReload.returnInserted(player, gun)) {
            ci.cancel();
        }
        // Otherwise fall through to the normal unload.
    }
}
