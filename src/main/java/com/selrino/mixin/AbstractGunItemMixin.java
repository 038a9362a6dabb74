package com.selrino.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.tacz.guns.api.item.gun.AbstractGunItem;
import com.selrino.compat.AmmoSources;
import com.selrino.compat.NoExtendedMags;
import com.selrino.magazine.MagazineReload;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.EntityCapability;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Gun item hooks: magazine reloads (MagazineReload), extended mag blocking (NoExtendedMags) and extra ammo
 *  sources (AmmoSources). */
@Mixin(value = AbstractGunItem.class, remap = false)
public abstract class AbstractGunItemMixin {
    /** Where magazine reloading applies, it decides whether the gun can reload. */
    @Inject(method = "canReload", at = @At("HEAD"), cancellable = true)
    private void selrino$magazineCanReload(LivingEntity shooter, ItemStack gun, CallbackInfoReturnable<Boolean> cir) {
        // Non-player shooters, and guns outside magazine reloading, keep TaCZ's own canReload.
        if (shooter instanceof Player player && MagazineReload.applies(player, gun)) {
            cir.setReturnValue(MagazineReload.canReload(player, gun));
        }
    }

    /** Extended magazines can't be attached while NoExtendedMags is enabled. */
    @Inject(method = "allowAttachment", at = @At("HEAD"), cancellable = true)
    private void selrino$noExtendedMag(ItemStack gun, ItemStack attachment, CallbackInfoReturnable<Boolean> cir) {
        // Only extended magazines are rejected. Every other attachment goes through the original
        // check.
        if (NoExtendedMags.enabled() && NoExtendedMags.isExtendedMag(attachment)) {
            cir.setReturnValue(false);
        }
    }

    /** On the server, returns the inserted magazine instead of dropping the loose ammo when MagazineReload handles it. */
    @Inject(method = "dropAllAmmo", at = @At("HEAD"), cancellable = true)
    private void selrino$returnMagazine(Player player, ItemStack gun, CallbackInfo ci) {
        // The client always runs the original drop. On the server it also runs when returnInserted
        // reports that nothing was returned.
        if (!player.level().isClientSide() && MagazineReload.returnInserted(player, gun)) {
            ci.cancel();
        }
    }

    /**
     * Wraps the shooter's capability lookup in the reload and ammo checks so that AmmoSources can add
     * further ammo sources for the gun.
     */
    @WrapOperation(method = {"canReload", "hasInventoryAmmo"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;" +
                    "getCapability(Lnet/neoforged/neoforge/capabilities/EntityCapability;Ljava/lang/Object;)" +
                    "Ljava/lang/Object;"))
    private Object selrino$pouchSource(LivingEntity entity, EntityCapability<?, ?> capability, Object context,
                                             Operation<Object> original, @Local(argsOnly = true) ItemStack gun) {
        // The original capability lookup always runs first. AmmoSources receives its result
        // together with the gun being checked.
        return AmmoSources.wrapCapability(entity, capability, original.call(entity, capability, context), gun);
    }
}
