/*
 * Replaces TACZ casing ejection with this mod's own and records where the ejection port sits. Each
 * TACZ request to add a shell is counted in TaczShells, forwarded to FirstPersonCasings, then
 * cancelled. When ShellRender.isSelf is set, the top PoseStack entry at the start of
 * ShellRender.render is handed to CasingPortCapture. Outside the hand pass flagged by
 * ItemInHandRendererMixin, its pose matrix also goes to ThirdPersonCasings.
 */
package com.selrino.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.functional.ShellRender;
import com.selrino.SelriNo;
import com.selrino.client.CasingPortCapture;
import com.selrino.client.FirstPersonCasings;
import com.selrino.client.TaczShells;
import com.selrino.client.ThirdPersonCasings;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 在 TACZ 原版抛壳处拦截:取消 TACZ 自己的弹壳,改由 selrino 的弹壳替代;
 * 并在枪渲染时抓取抛壳口的变换。
 */
@Mixin(value = ShellRender.class, remap = false)
public abstract class ShellRenderMixin {

    /**
     * Shadowed TACZ field holding the gun model this ShellRender belongs to. The render hook
     * checks it for null before reading the current gun item.
     */
    @Shadow @Final private BedrockGunModel bedrockGunModel;

    // 阻止 TACZ 生成弹壳,计数并登记第一人称弹壳。
    @Inject(method = "addShell", at = @At("HEAD"), cancellable = true)
    private void selrino$noShell(Vector3f velocity, CallbackInfo ci) {
        TaczShells.blocked++;
        // The try keeps a runtime failure in the casing code from escaping into TACZ. The failure
        // is logged, and the cancel below still runs, so TACZ's shell never spawns.
        try {
            FirstPersonCasings.onTaczShell();
        } catch (RuntimeException e) {
            SelriNo.LOGGER.warn("first-person casing failed", e);
        }
        ci.cancel();
    }

    // 自身枪渲染时抓取本帧 PoseStack 的抛壳口变换。
    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;Lnet/minecraft/world/item/ItemDisplayContext;IILnet/minecraft/client/renderer/MultiBufferSource;)V",
            at = @At("HEAD"))
    private void selrino$measurePort(PoseStack poseStack, VertexConsumer consumer,
            ItemDisplayContext displayContext, int packedLight, int packedOverlay,
            MultiBufferSource bufferSource, CallbackInfo ci) {
        if (ShellRender.isSelf && bedrockGunModel != null) {
            ItemStack gun = bedrockGunModel.getCurrentGunItem();
            CasingPortCapture.capture(gun, poseStack.last());
            // 手持渲染阶段之外才作为第三人称抓取。
            if (!FirstPersonCasings.inHandPass) {
                ThirdPersonCasings.captureSelf(gun, poseStack.last().pose());
            }
        }
    }
}
