/*
 * Hides chosen bones of a first-person gun model for one render call and restores them when that
 * call returns. The HEAD hook asks ReloadShellBones which bone names to hide, turns each found,
 * visible node invisible and keeps those nodes in a per-model field. The RETURN hook reads that
 * field, makes the same nodes visible again and empties it, so the two hooks must run as a pair
 * around each render. Both hooks also update static counters and the last render context on
 * ReloadShellBones.
 */
package com.selrino.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.selrino.client.ReloadShellBones;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides the bones named by {@link ReloadShellBones} while the gun renders in
 * first person, then makes them visible again once it has drawn.
 */
@Mixin(value = BedrockGunModel.class, remap = false)
public abstract class BedrockGunModelMixin {

    /**
     * Nodes this model turned invisible during the current render call. It is empty when nothing
     * was hidden, which tells the return hook there is nothing to restore.
     */
    @Unique
    private List<BedrockPart> selrino$hidden = List.of();

    @Inject(
            method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/item/ItemStack;"
                    + "Lnet/minecraft/world/item/ItemDisplayContext;Lnet/minecraft/client/renderer/RenderType;"
                    + "IIFFFFLnet/minecraft/client/renderer/MultiBufferSource;)V",
            at = @At("HEAD"))
    private void selrino$hideFlyingShells(
            PoseStack poseStack, ItemStack gunItem,
            ItemDisplayContext displayContext, RenderType type, int packedLight,
            int packedOverlay, float red, float green, float blue, float alpha,
            MultiBufferSource buffer, CallbackInfo ci) {

        // Recorded for every context before the first-person check, so third-person and GUI draws
        // also update it.
        ReloadShellBones.lastContext = displayContext.name();
        if (!displayContext.firstPerson()) {
            return;
        }
        // Counted before the bone names are looked up, so every first-person render is counted,
        // including those that hide nothing.
        ReloadShellBones.firstPersonFrames++;
        Set<String> names = ReloadShellBones.hiddenNow(gunItem);
        if (names.isEmpty()) {
            return;
        }
        List<BedrockPart> hidden = new ArrayList<>();
        for (String name : names) {
            BedrockPart part = ((BedrockModel) (Object) this).getNode(name);
            // Missing node names are skipped. A node that is already invisible is neither changed
            // nor remembered, so the return hook will not make visible a part that something else
            // hid.
            if (part != null && part.visible) {
                part.visible = false;
                hidden.add(part);
            }
        }
        // Replaced even when no node was hidden, in which case it becomes an empty list.
        this.selrino$hidden = hidden;
        // Only frames where at least one node was actually hidden are counted here.
        if (!hidden.isEmpty()) {
            ReloadShellBones.hiddenFrames++;
        }
    }

    @Inject(
            method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/item/ItemStack;"
                    + "Lnet/minecraft/world/item/ItemDisplayContext;Lnet/minecraft/client/renderer/RenderType;"
                    + "IIFFFFLnet/minecraft/client/renderer/MultiBufferSource;)V",
            at = @At("RETURN"))
    private void selrino$showShellsAgain(
            PoseStack poseStack, ItemStack gunItem,
            ItemDisplayContext displayContext, RenderType type, int packedLight,
            int packedOverlay, float red, float green, float blue, float alpha,
            MultiBufferSource buffer, CallbackInfo ci) {
        // The list is empty when the head hook returned early or found nothing visible to hide.
        if (this.selrino$hidden.isEmpty()) {
            return;
        }
        for (BedrockPart part : this.selrino$hidden) {
            part.visible = true;
        }
        // Cleared after restoring, so a later render that hides nothing cannot make these nodes
        // visible a second time.
        this.selrino$hidden = List.of();
    }
}
