// Stand-in for Minecraft's ItemRenderer: item drawing does nothing; models come from the model manager.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    private final ModelManager modelManager;

    /** The stand-in's constructor: an item renderer over the given models. */
    public ItemRenderer(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    /**
     * Draws nothing in this stub; Minecraft renders the baked model's quads for the stack.
     */
    public void render(ItemStack itemStack, ItemDisplayContext displayContext, boolean leftHand, PoseStack poseStack,
            MultiBufferSource bufferSource, int combinedLight, int combinedOverlay, BakedModel model) {
    }

    /**
     * Always gives the missing model here; Minecraft looks up the stack's own model and applies
     * its overrides.
     */
    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return modelManager.getMissingModel();
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext displayContext, int combinedLight, int combinedOverlay,
            PoseStack poseStack, MultiBufferSource bufferSource, Level level, int seed) {
        renderStatic(null, stack, displayContext, false, poseStack, bufferSource, level, combinedLight, combinedOverlay,
                seed);
    }

    public void renderStatic(LivingEntity entity, ItemStack itemStack, ItemDisplayContext diplayContext,
            boolean leftHand, PoseStack poseStack, MultiBufferSource bufferSource, Level level, int combinedLight,
            int combinedOverlay, int seed) {
        if (!itemStack.isEmpty()) {
            render(itemStack, diplayContext, leftHand, poseStack, bufferSource, combinedLight, combinedOverlay,
                    getModel(itemStack, level, entity, seed));
        }
    }
}
