/*
 * Entity renderer that builds a CoilPylon from three vanilla block models: a flat waxed-copper
 * base, a large lightning rod above it and a small sea lantern on top. The lantern spins 6 degrees
 * per tick about the vertical axis after a fixed tilt. Each part gets its own push/pop, so no
 * transform leaks into the next, and all parts share one overlay that tints them while the entity
 * is hurt or dying.
 */
package com.selrino.client.henry;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.selrino.boss.henry.CoilPylon;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 静电导管渲染：复用方块模型——铜基座 + 闪电棒导筒 + 发光顶尖。
 * 顶尖缓慢翻转。
 */
public class CoilPylonRenderer extends EntityRenderer<CoilPylon> {
  private static final BlockState BASE = Blocks.WAXED_CUT_COPPER.defaultBlockState();
  private static final BlockState COLUMN = Blocks.LIGHTNING_ROD.defaultBlockState();
  private static final BlockState HEAD = Blocks.SEA_LANTERN.defaultBlockState();

  private final BlockRenderDispatcher blocks;

  public CoilPylonRenderer(EntityRendererProvider.Context ctx) {
    super(ctx);
    this.blocks = ctx.getBlockRenderDispatcher();
    // A shadow of radius 0.6 is drawn under the base.
    this.shadowRadius = 0.6F;
  }

  @Override
  public void render(CoilPylon e, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
    // The overlay's hurt flag is set while hurt or dying time is above zero, giving the red damage
    // tint.
    int overlay = OverlayTexture.pack(0.0F, e.hurtTime > 0 || e.deathTime > 0);
    float age = e.tickCount + partialTick;
    pose.pushPose();
    // 基座（居中扁块）
    pose.translate(-0.55, 0.0, -0.55);
    pose.scale(1.10F, 0.70F, 1.10F);
    this.blocks.renderSingleBlock(BASE, pose, buffers, light, overlay);
    pose.popPose();
    // 导筒（立柱）：居中向上
    pose.pushPose();
    // The column starts at 0.60, slightly below the top of the 0.70-high base, so the two parts
    // overlap rather than leaving a gap.
    pose.translate(-1.25, 0.60, -1.25);
    pose.scale(2.50F, 2.50F, 2.50F);
    this.blocks.renderSingleBlock(COLUMN, pose, buffers, light, overlay);
    pose.popPose();
    // 顶尖：居顶、缓翻。顶尖全亮，忽略环境光。
    pose.pushPose();
    pose.translate(0.0, 3.05, 0.0);
    pose.mulPose(Axis.YP.rotationDegrees(age * 6.0F));
    pose.mulPose(Axis.XP.rotationDegrees(45.0F));
    pose.mulPose(Axis.ZP.rotationDegrees(35.0F));
    // After rotating about the pivot at height 3.05, shifting by minus half of the 0.60 scale
    // makes the lantern tumble around its own centre.
    pose.translate(-0.30, -0.30, -0.30);
    pose.scale(0.60F, 0.60F, 0.60F);
    // 0xF000F0 packs maximum block and sky light, so the head renders fully bright whatever the
    // surrounding light.
    this.blocks.renderSingleBlock(HEAD, pose, buffers, 0xF000F0, overlay);
    pose.popPose();
    super.render(e, yaw, partialTick, pose, buffers, light);
  }

  @Override
  public ResourceLocation getTextureLocation(CoilPylon entity) {
    // The parts are drawn from block models, so the block atlas is returned here.
    return TextureAtlas.LOCATION_BLOCKS;
  }
}
