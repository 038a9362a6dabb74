package com.selrino.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.entity.shooter.ShooterDataHolder;
import com.tacz.guns.item.ModernKineticGunScriptAPI;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.selrino.combat.GunRounds;
import com.selrino.combat.ShotPellets;
import com.selrino.compat.AmmoSources;
import com.selrino.config.TmConfig;
import com.selrino.magazine.InsertedMagazine;
import com.selrino.magazine.MagazineReload;
import com.selrino.magazine.Speedloaders;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.EntityCapability;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks TACZ's reload scripting: magazine swaps, speedloaders, recording of the
 * loose rounds taken from the player, kept loaded rounds, the capacity of an
 * inserted magazine, extra ammo sources and the pellet count of a shot.
 */
@Mixin(value = ModernKineticGunScriptAPI.class, remap = false)
public abstract class ModernKineticGunScriptAPIMixin {

    /**
     * Shadowed fields of the scripting API instance give the shooter, the gun stack and the
     * shooter data.
     */
    @Shadow
    private LivingEntity shooter;

    @Shadow
    private ItemStack itemStack;

    @Shadow
    private ShooterDataHolder dataHolder;

    /**
     * Server side, for players: lets a magazine reload or a speedloader decide
     * how many rounds are consumed; otherwise starts recording the rounds taken.
     */
    @Inject(method = "consumeAmmoFromPlayer", at = @At("HEAD"), cancellable = true)
    private void selrino$magazineSwap(int neededAmount, CallbackInfoReturnable<Integer> cir) {
        // A null result means the magazine reload declined. The speedloader path and the normal
        // path then still get their turn.
        if (shooter instanceof Player player && !player.level().isClientSide()
                && MagazineReload.applies(player, itemStack)) {
            // The script's requested amount and the API's own needed amount are both passed to
            // onConsume.
            int needed = ((ModernKineticGunScriptAPI) (Object) this).getNeededAmmoAmount();
            Integer result = MagazineReload.onConsume(player, itemStack, dataHolder,
                    neededAmount, needed);
            // Setting a return value at HEAD ends the method here. The RETURN hook then does not
            // run, so no recording is started or stopped on this path.
            if (result != null) {
                cir.setReturnValue(result);
                return;
            }
        }

        // Single-round reload of a speedloader gun.
        if (shooter instanceof Player player && !player.level().isClientSide()
                && neededAmount == 1 && Speedloaders.isSpeedloaderGun(itemStack)
                && IGunOperator.fromLivingEntity(player).needCheckAmmo()) {
            Integer result = Speedloaders.onSingleRound(player, itemStack, dataHolder,
                    ((ModernKineticGunScriptAPI) (Object) this).getNeededAmmoAmount());
            if (result != null) {
                cir.setReturnValue(result);
                return;
            }
        }

        // Record the rounds extracted by the normal consumption; read back on return.
        if (shooter instanceof Player player && !player.level().isClientSide()) {
            // Recording starts only on the server for players. stopRecording runs at every normal
            // return regardless.
            AmmoSources.startRecording();
        }
    }

    /**
     * For the configured guns, unloading reports the rounds in the magazine
     * without taking them out, so the loaded rounds stay in the weapon.
     */
    @Inject(method = "unloadAmmo", at = @At("HEAD"), cancellable = true)
    private void selrino$keepLoadedRounds(int barrel, int amount,
            CallbackInfoReturnable<Integer> cir) {
        // Stacks whose item is not an IGun keep TACZ's own unload.
        if (!(itemStack.getItem() instanceof IGun iGun)) {
            return;
        }
        // Before the server config is loaded, the default list applies, so the check works at any
        // time.
        List<? extends String> guns = TmConfig.SERVER_SPEC.isLoaded()
                ? TmConfig.KEEP_LOADED_ROUNDS_GUNS.get()
                : TmConfig.KEEP_LOADED_ROUNDS_GUNS.getDefault();
        // Gun ids are compared in full "namespace:path" form.
        if (!guns.contains(iGun.getGunId(itemStack).toString())) {
            return;
        }
        // A negative ammo count is treated as 0.
        int inMagazine = Math.max(0, iGun.getCurrentAmmoCount(itemStack));
        // An amount of -1 asks for everything. For example, with 30 rounds loaded, -1 reports 30
        // and 10 reports 10. The original method is cancelled, so nothing leaves the gun.
        cir.setReturnValue(amount == -1 ? inMagazine : Math.min(inMagazine, amount));
    }

    /**
     * Stops recording and appends the extracted rounds to the gun's loaded rounds.
     */
    @Inject(method = "consumeAmmoFromPlayer", at = @At("RETURN"))
    private void selrino$recordLoose(int neededAmount, CallbackInfoReturnable<Integer> cir) {
        // Recording is stopped unconditionally, so a recording started at HEAD never outlives this
        // call.
        List<ItemStack> extracted = AmmoSources.stopRecording();
        // Extracted rounds are appended only when the call consumed a positive count, and that
        // count goes along with them.
        if (shooter instanceof Player player && !player.level().isClientSide()
                && cir.getReturnValueI() > 0) {
            GunRounds.appendLoaded(itemStack, extracted, cir.getReturnValueI());
        }
    }

    /**
     * Raises the magazine capacity to that of an inserted magazine when it is larger.
     */
    @WrapOperation(
            method = "putAmmoInMagazine",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/tacz/guns/util/AttachmentDataUtils;getAmmoCountWithAttachment"
                            + "(Lnet/minecraft/world/item/ItemStack;"
                            + "Lcom/tacz/guns/resource/pojo/data/gun/GunData;)I"))
    private int selrino$insertedMagazineCapacity(
            ItemStack gun,
            GunData data,
            Operation<Integer> original) {
        // The attachment-adjusted capacity is computed first, and an inserted magazine can only
        // raise it. For example, a base of 30 with a 40-round magazine gives 40, while a 20-round
        // magazine keeps 30.
        int capacity = original.call(gun, data);
        return InsertedMagazine.get(gun)
                .map(m -> Math.max(capacity, m.capacity()))
                .orElse(capacity);
    }

    /**
     * The pellets one shot fires follow the round about to be fired: TACZ reads the gun's pellet
     * count in shootOnce before the fire event pops the round, so the round is only peeked here.
     */
    @ModifyExpressionValue(
            method = "shootOnce",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/tacz/guns/resource/pojo/data/gun/BulletData;getBulletAmount()I"))
    private int selrino$pellets(int basePellets) {
        return ShotPellets.pellets(basePellets, ShotPellets.nextVariant(shooter, itemStack));
    }

    /**
     * Lets {@link AmmoSources} wrap the capability read while ammo is consumed
     * or checked, so extra sources can supply rounds.
     */
    @WrapOperation(
            method = {"consumeAmmoFromPlayer", "hasAmmoToConsume"},
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;"
                            + "getCapability(Lnet/neoforged/neoforge/capabilities/EntityCapability;"
                            + "Ljava/lang/Object;)Ljava/lang/Object;"))
    @SuppressWarnings("DataFlowIssue")
    private Object selrino$pouchSource(
            LivingEntity entity,
            EntityCapability<?, ?> capability,
            Object context,
            Operation<Object> original) {
        // The original capability is always fetched first, then handed to AmmoSources together
        // with the gun stack.
        return AmmoSources.wrapCapability(entity, capability,
                original.call(entity, capability, context), itemStack);
    }
}
