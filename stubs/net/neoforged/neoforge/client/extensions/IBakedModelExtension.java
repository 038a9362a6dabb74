// Stand-in for NeoForge's IBakedModelExtension: model hooks NeoForge adds to BakedModel (display transforms).
package net.neoforged.neoforge.client.extensions;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;

public interface IBakedModelExtension {
    /** Applies the model's transform for the display context to the pose; returns the model to render. */
    default BakedModel applyTransform(ItemDisplayContext transformType, PoseStack poseStack, boolean applyLeftHandTransform) {
        // Unlike NeoForge, this applies no display transform to the pose.
        return (BakedModel) this;
    }
}
