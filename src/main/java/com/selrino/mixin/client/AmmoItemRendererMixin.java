package com.selrino.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.renderer.item.AmmoItemRenderer;
import com.tacz.guns.client.resource.index.ClientAmmoIndex;
import com.selrino.ammo.AmmoVariant;
import com.selrino.ammo.AmmoVariants;
import com.selrino.client.CartridgeModels;
import com.selrino.client.ammo.VariantAmmoTextures;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the loose ammo item carry its variant's slot texture, and draws a
 * cartridge model for it where one exists.
 */
@Mixin(value = AmmoItemRenderer.class, remap = false)
public abstract class AmmoItemRendererMixin {

    /**
     * Variant of the stack being rendered: set in renderByItem, read by the
     * slot texture redirect, and cleared on the way out.
     */
    @Unique
    private static final ThreadLocal<AmmoVariant> selrino$variant = new ThreadLocal<>();

    /**
     * Outside the GUI, draws the stack's cartridge model instead when there is
     * one; otherwise remembers the stack's variant.
     */
    @Inject(method = "renderByItem", at = @At("HEAD"), cancellable = true)
    private void selrino$remember(
            ItemStack stack,
            ItemDisplayContext displayContext,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int light,
            int overlay,
            CallbackInfo ci) {
        // In the GUI the slot icon is always kept. Only the other display contexts may use a
        // cartridge model.
        if (displayContext != ItemDisplayContext.GUI) {
            Minecraft mc = Minecraft.getInstance();
            // With no loaded level there is no model lookup, so TACZ's normal rendering runs.
            BakedModel model = mc.level == null ? null : CartridgeModels.forStack(mc.level, stack);
            if (model != null) {
                // Centre the model.
                poseStack.pushPose();
                poseStack.translate(0.5f, 0.5f, 0.5f);
                // Drawn larger in first person.
                if (displayContext.firstPerson()) {
                    poseStack.scale(2.0f, 2.0f, 2.0f);
                }
                // Both left-hand contexts, first person and third person, count as left-handed for
                // the item renderer.
                boolean leftHand = displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                        || displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
                mc.getItemRenderer().render(stack, displayContext, leftHand, poseStack, buffer, light, overlay,
                        model);
                // The pose is popped before cancelling so the caller gets the pose stack back
                // balanced.
                poseStack.popPose();
                // Cancelling at HEAD also skips the RETURN hook, which is why the variant is never
                // set on this path.
                ci.cancel();
                return;
            }
        }
        // The variant is set only when TACZ's own rendering goes ahead, and the RETURN hook clears
        // it.
        selrino$variant.set(AmmoVariants.of(stack));
    }

    @Inject(method = "renderByItem", at = @At("RETURN"))
    private void selrino$forget(
            ItemStack stack,
            ItemDisplayContext displayContext,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int light,
            int overlay,
            CallbackInfo ci) {
        // Removing it after each render keeps a stale variant from reaching the next stack drawn
        // on this thread.
        selrino$variant.remove();
    }

    /**
     * Swaps in the variant slot art when a non-standard variant is being
     * rendered. Targets the getter call inside renderByItem's lambda.
     */
    @Redirect(
            method = "lambda$renderByItem$0",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/tacz/guns/client/resource/index/ClientAmmoIndex;"
                            + "getSlotTextureLocation()Lnet/minecraft/resources/ResourceLocation;"))
    private ResourceLocation selrino$slotTexture(ClientAmmoIndex index) {
        // The original texture is always fetched. A null or STANDARD variant returns it unchanged.
        ResourceLocation original = index.getSlotTextureLocation();
        AmmoVariant variant = selrino$variant.get();
        return variant == null || variant == AmmoVariant.STANDARD
                ? original
                : VariantAmmoTextures.slot(original, variant);
    }
}
