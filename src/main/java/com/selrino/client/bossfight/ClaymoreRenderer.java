/*
 * Draws a mine entity from scaled block models: a green plate on two dark prongs with a small LED
 * on top, all turned to the entity's yaw. While the entity reports itself armed, two ribbons from
 * BossFxRenderer trace a flickering tether between its wire endpoints, and the LED blinks at full
 * brightness. Every piece is pushed and popped on the pose stack, so the base renderer gets the
 * pose back unchanged.
 */
package com.selrino.client.bossfight;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.selrino.boss.fight.Claymore;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Block-built claymore (plate + prongs + LED) with a wire tether while armed. */
public class ClaymoreRenderer extends EntityRenderer<Claymore>
{
    private static final BlockState BODY = Blocks.GREEN_TERRACOTTA.defaultBlockState();
    private static final BlockState LEG = Blocks.BLACK_CONCRETE.defaultBlockState();
    private static final BlockState LED_ON = Blocks.REDSTONE_BLOCK.defaultBlockState();
    private static final BlockState LED_OFF = Blocks.BLACK_CONCRETE.defaultBlockState();

    public ClaymoreRenderer(EntityRendererProvider.Context ctx)
    {
        super(ctx);
        // A small shadow to suit a plate only 0.38 blocks wide.
        this.shadowRadius = 0.15F;
    }

    @Override
    public ResourceLocation getTextureLocation(Claymore entity)
    {
        // Every part is drawn through the block renderer, so its textures come from the block
        // atlas.
        return InventoryMenu.BLOCK_ATLAS;
    }

    @Override
    public boolean shouldRender(Claymore entity, Frustum frustum, double x, double y, double z)
    {
        // Culls at 96 blocks by comparing squared distance against 9216, and also culls anything
        // outside the frustum.
        return entity.distanceToSqr(x, y, z) < 96 * 96 && frustum.isVisible(entity.getBoundingBoxForCulling());
    }

    @Override
    public void render(Claymore entity, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight)
    {
        boolean armed = entity.armed();
        // Tick count plus partial tick, so the blink and the flicker advance smoothly between
        // ticks.
        float t = entity.tickCount + partialTick;

        // ----- FX layer: the wire. Endpoints relative to the entity, drawn before the
        //       model rotation so the wire itself stays unrotated. -----
        if (armed)
        {
            Vec3 pos = entity.getPosition(partialTick);
            Vec3 a = entity.wireStart().subtract(entity.position());
            Vec3 b = entity.wireEnd().subtract(entity.position());
            // Camera position relative to the interpolated entity position, passed to both ribbon
            // calls with the endpoints.
            Vec3 cam = this.entityRenderDispatcher.camera.getPosition().subtract(pos);
            // Oscillates between 0.5 and 1.0 and scales the alpha of both ribbons.
            float flick = 0.75F + 0.25F * Mth.sin(t * 1.3F);
            Matrix4f m = pose.last().pose();
            VertexConsumer buf = buffers.getBuffer(RenderType.lightning());
            // A dim, mostly red pass at up to 0.55 alpha; the next call lays a paler pass at up to
            // 0.9 alpha over it in the same buffer.
            BossFxRenderer.ribbon(m, buf, a, b, cam, 0.05F, 1.0F, 0.12F, 0.1F, 0.55F * flick);
            BossFxRenderer.ribbon(m, buf, a, b, cam, 0.015F, 1.0F, 0.6F, 0.6F, 0.9F * flick);
        }

        // ----- Geometry: the block-built model. -----
        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        pose.pushPose();
        // Applied only after the wire, so the yaw turns the model but not the tether.
        pose.mulPose(Axis.YP.rotationDegrees(-entity.getYRot()));
        // The block helper turns a unit block into a box; here x runs −0.19..0.19, y 0.08..0.34
        // and z −0.05..0.05, which lifts the plate so the prongs show beneath it.
        block(blocks, pose, buffers, packedLight, BODY, -0.19F, 0.08F, -0.05F, 0.38F, 0.26F, 0.1F);
        // Two prongs.
        block(blocks, pose, buffers, packedLight, LEG, -0.15F, 0.0F, -0.02F, 0.03F, 0.09F, 0.03F);
        // Prongs are 0.03 wide and 0.09 tall at x −0.15 and 0.12, so they reach just past the
        // plate's underside at 0.08.
        block(blocks, pose, buffers, packedLight, LEG, 0.12F, 0.0F, -0.02F, 0.03F, 0.09F, 0.03F);
        // LED: dark when idle, blinking at full brightness when armed.
        boolean blink = armed && ((int) (t / 10.0F)) % 2 == 0;
        // The floor of t/10 alternates parity every 10 ticks, giving a 20-tick blink: t=25 gives 2
        // and is lit, t=15 gives 1 and is dark. 0x00F000F0 is the packed maximum block and sky
        // light, so the lit LED ignores world lighting.
        block(blocks, pose, buffers, blink ? 0x00F000F0 : packedLight, blink ? LED_ON : LED_OFF,
                0.1F, 0.3F, 0.04F, 0.04F, 0.04F, 0.03F);
        pose.popPose();
        super.render(entity, yaw, partialTick, pose, buffers, packedLight);
    }

    private static void block(BlockRenderDispatcher blocks, PoseStack pose, MultiBufferSource buffers,
                              int light, BlockState state, float x, float y, float z, float sx, float sy, float sz)
    {
        // Translating and then scaling maps the block's unit cube onto a box with its minimum
        // corner at (x,y,z) and size (sx,sy,sz); the push and pop keep that transform local to
        // this piece.
        pose.pushPose();
        pose.translate(x, y, z);
        pose.scale(sx, sy, sz);
        blocks.renderSingleBlock(state, pose, buffers, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }
}
