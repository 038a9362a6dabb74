/*
 * Draws a magnet debris entity as the block state it carries, scaled to 0.9 and lifted 0.45
 * blocks, tumbling about Y, X and Z by an angle the entity supplies for the partial tick. The
 * block goes through the block render dispatcher, so the texture location is the block atlas.
 */
package com.selrino.client.henry;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.selrino.boss.henry.MagnetDebris;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders a piece of magnet debris as its block state, tumbling on three
 * axes at different rates.
 */
public class MagnetDebrisRenderer extends EntityRenderer<MagnetDebris> {
    private final BlockRenderDispatcher blocks;

    public MagnetDebrisRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.blocks = ctx.getBlockRenderDispatcher();
        this.shadowRadius = 0.45f;
    }

    @Override
    public void render(MagnetDebris e, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        float spin = e.spin(partialTick);
        pose.pushPose();
        pose.translate(0, 0.45, 0);
        // Three tumbles at different rates, offset per entity id so pieces
        // don't turn in step.
        pose.mulPose(Axis.YP.rotationDegrees(spin * 0.7f + e.getId() * 37f));
        // With id 3 the X tumble starts 159 degrees ahead and the Y tumble 111 degrees; Z has no
        // id offset.
        pose.mulPose(Axis.XP.rotationDegrees(spin + e.getId() * 53f));
        pose.mulPose(Axis.ZP.rotationDegrees(spin * 0.4f));
        pose.scale(0.9f, 0.9f, 0.9f);
        // Vertices meet this step before the rotations, so it centres the 0..1 block model on the
        // origin and it tumbles about its middle.
        pose.translate(-0.5, -0.5, -0.5);
        blocks.renderSingleBlock(e.state(), pose, buffers, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
        // Runs after popPose, so the base renderer works in the unrotated pose.
        super.render(e, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(MagnetDebris entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
