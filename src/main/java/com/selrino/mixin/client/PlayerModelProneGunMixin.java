/*
 * Re-poses the limbs of a player model holding a TACZ gun while visually crawling, in third person
 * only. The hook runs right after HumanoidModel's own setupAnim, so the vanilla rotations exist
 * first. A chain of early returns then filters out these cases: disabled, not crawling, no gun,
 * first person, and PlayerAnimator-driven. Calls that get through pass the model's parts, head
 * pitch and swim amount to ProneGunPose.crawl, together with a callback that applies TACZ's
 * third-person aim animation.
 */
package com.selrino.mixin.client;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.client.other.IThirdPersonAnimation;
import com.tacz.guns.api.client.other.ThirdPersonManager;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.animation.third.AnimationRenderContext;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.compat.playeranimator.PlayerAnimatorCompat;
import com.selrino.client.ProneGunPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 趴下(爬行)时重新调整第三人称手持枪的姿势。注入在 {@code PlayerModel#setupAnim} 中
 * {@code super.setupAnim} 之后,由 {@link ProneGunPose#crawl} 结合 TACZ 的第三人称瞄准动画摆放肢体。
 */
@Mixin(PlayerModel.class)
public abstract class PlayerModelProneGunMixin<T extends LivingEntity> {

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/client/model/HumanoidModel;"
                             + "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
                     shift = At.Shift.AFTER))
    private void selrino$proneGun(T entity, float limbSwing, float limbSwingAmount,
                                        float age, float netHeadYaw, float headPitch, CallbackInfo ci) {
        HumanoidModel<?> model = (HumanoidModel<?>) (Object) this;
        ItemStack gun = entity.getMainHandItem();
        // All checks must pass to continue. A swimAmount of zero or below exits even while
        // crawling, and getIGunOrNull returning null means the main hand is not a gun.
        if (!ProneGunPose.enabled || model.swimAmount <= 0f || !entity.isVisuallyCrawling()
                || IGun.getIGunOrNull(gun) == null) {
            return;
        }
        // 仅第三人称:第一人称手持渲染不在此调整。
        if (AnimationRenderContext.isFirstPersonHand(entity)) {
            return;
        }
        // 已由 PlayerAnimator 接管第三人称动画时不介入。
        GunDisplayInstance display = TimelessAPI.getGunDisplay(gun).orElse(null);
        if (display == null
                || PlayerAnimatorCompat.hasPlayerAnimator3rd(entity, display)) {
            return;
        }
        IThirdPersonAnimation animation = ThirdPersonManager.getAnimation(display.getThirdPersonAnimation());
        // The lambda lets crawl choose when to apply TACZ's aim animation to the arm, body and
        // head parts it supplies. The final argument is fixed at 1f.
        ProneGunPose.crawl(model.head, model.hat, model.body, model.rightArm, model.leftArm,
                model.rightLeg, model.leftLeg, headPitch, model.swimAmount,
                (right, left, body, head) ->
                        animation.animateGunAim(entity, right, left, body, head, 1f));
    }
}
