// Stand-in for Minecraft's AgeableListModel: a model drawn as its head parts and body parts.
package net.minecraft.client.model;

import java.util.function.Function;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class AgeableListModel<E extends Entity> extends EntityModel<E> {
    protected AgeableListModel(Function<ResourceLocation, RenderType> renderType) {
        super(renderType);
    }

    protected AgeableListModel() {
        super();
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
            int color) {
        // Draws babies at full size; Minecraft's version scales and shifts their head and body
        // parts.
        headParts().forEach(part -> part.render(poseStack, buffer, packedLight, packedOverlay, color));
        bodyParts().forEach(part -> part.render(poseStack, buffer, packedLight, packedOverlay, color));
    }

    protected abstract Iterable<ModelPart> headParts();

    protected abstract Iterable<ModelPart> bodyParts();
}
