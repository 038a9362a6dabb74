/*
 * Renders a boulder entity as seven overlapping, scaled copies of whatever block state the entity
 * carries, clustered around a pivot lifted 0.7 blocks. A free boulder spins continuously about two
 * axes, while a held one only sways a little about the vertical. Each chunk is pushed and popped
 * around the shared rotation, so the chunks' offsets do not accumulate.
 */
package com.selrino.client.bossfight;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.selrino.boss.fight.GigaBoulder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;

/** Giga Boulder: a cluster of scaled copies of the boulder's block, tumbling unless held. */
public class GigaBoulderRenderer extends EntityRenderer<GigaBoulder>
{
    // offset x,y,z + scale of each boulder chunk around the pivot
    private static final float[][] PARTS = {
            {0.00F, 0.00F, 0.00F, 0.95F},
            {0.48F, 0.10F, 0.00F, 0.62F},
            {-0.46F, -0.06F, 0.10F, 0.64F},
            {0.00F, 0.44F, 0.10F, 0.60F},
            {0.06F, -0.42F, -0.10F, 0.62F},
            {0.10F, 0.00F, 0.46F, 0.58F},
            {-0.12F, 0.05F, -0.46F, 0.62F},
    };

    public GigaBoulderRenderer(EntityRendererProvider.Context ctx)
    {
        super(ctx);
        // The chunks span about 1.6 blocks on x, from −0.78 to 0.79, hence the wide shadow.
        this.shadowRadius = 0.7F;
    }

    @Override
    public ResourceLocation getTextureLocation(GigaBoulder entity)
    {
        return InventoryMenu.BLOCK_ATLAS;
    }

    @Override
    public void render(GigaBoulder entity, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight)
    {
        BlockState block = entity.block();
        float t = entity.tickCount + partialTick;
        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();

        pose.pushPose();
        // Raising the pivot makes the rotations turn the cluster about its middle rather than its
        // base.
        pose.translate(0.0F, 0.7F, 0.0F);
        if (entity.isHeld())
        {
            // Sways ±8° on a sine of t·0.3.
            pose.mulPose(Axis.YP.rotationDegrees(Mth.sin(t * 0.3F) * 8.0F)); // gentle sway while held
        }
        else
        {
            // Yaw advances 9° per tick, a full turn every 40 ticks, and the pitch at 14° per tick
            // is applied within that yaw.
            pose.mulPose(Axis.YP.rotationDegrees(t * 9.0F));   // the roll
            pose.mulPose(Axis.XP.rotationDegrees(t * 14.0F));  // the tumble
        }
        for (float[] p : PARTS)
        {
            pose.pushPose();
            pose.translate(p[0], p[1], p[2]);
            pose.scale(p[3], p[3], p[3]);
            // After scaling, the −0.5 shift centers the unit cube on the offset instead of its
            // corner; the main chunk at 0.95 spans −0.475..0.475.
            pose.translate(-0.5F, -0.5F, -0.5F);
            blocks.renderSingleBlock(block, pose, buffers, packedLight, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
        pose.popPose();
        // Popped before the base call, so the base renderer gets the pose it passed in.
        super.render(entity, yaw, partialTick, pose, buffers, packedLight);
    }
}
