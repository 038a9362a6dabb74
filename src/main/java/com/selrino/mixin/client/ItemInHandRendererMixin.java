/*
 * Hooks both ends of the vanilla first-person hand pass. The start raises a flag on
 * FirstPersonCasings, and the end passes the partial tick and buffer source to FirstPersonCasings
 * so casings draw after the held gun.
 */
package com.selrino.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrino.client.FirstPersonCasings;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 第一人称弹壳的两个注入: HEAD 标记手持渲染开始(供自身 ShellRender 抓取区分第一/第三人称),
 * TAIL 在手之后渲染这些壳。
 */
@Mixin(ItemInHandRenderer.class)
public abstract class ItemInHandRendererMixin {

    @Inject(method = "renderHandsWithItems", at = @At("HEAD"))
    private void selrino$handPassStarts(float partialTicks, PoseStack poseStack,
            MultiBufferSource.BufferSource buffer, LocalPlayer player, int light, CallbackInfo ci) {
        // ShellRenderMixin reads this flag while the gun renders. While it is raised, a port
        // capture is not passed on to ThirdPersonCasings.
        FirstPersonCasings.inHandPass = true;
    }

    @Inject(method = "renderHandsWithItems", at = @At("TAIL"))
    private void selrino$casingsAfterTheGun(float partialTicks, PoseStack poseStack,
            MultiBufferSource.BufferSource buffer, LocalPlayer player, int light, CallbackInfo ci) {
        FirstPersonCasings.renderAfterHand(partialTicks, buffer);
    }
}
