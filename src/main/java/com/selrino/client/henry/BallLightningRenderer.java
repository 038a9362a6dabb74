/*
 * Entity renderer that draws a BallLightning as a glowing, flickering ball: camera-facing squares
 * in the lightning render type, coloured by vertex and with no shadow. Each of the three LAYERS
 * rows sets a square size and an RGBA colour. render centres the ball at half the entity height,
 * turns it to face the camera, then emits three squares per layer, 60 degrees apart and spinning 4
 * degrees per tick, with every square sent in both windings.
 */
package com.selrino.client.henry;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.selrino.boss.henry.BallLightning;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * 球状闪电渲染：3 层旋转方片叠成的"核"——蓝外层/青中层/白核，整体闪烁。
 * 无纹理 + RenderType.lightning()（加色发光）。
 */
public class BallLightningRenderer extends EntityRenderer<BallLightning> {
  /** 分层：{尺寸, r,g,b,a}——外蓝大、中青亮、内核白小。ADDITIVE 下重叠处更白，正合"核心更亮"。 */
  private static final float[][] LAYERS = {
      {0.95F, 0.30F, 0.60F, 1.00F, 0.22F},
      {0.62F, 0.45F, 0.90F, 1.00F, 0.40F},
      {0.34F, 1.00F, 1.00F, 1.00F, 0.90F},
  };

  public BallLightningRenderer(EntityRendererProvider.Context ctx) {
    super(ctx);
    // No shadow is cast under the glowing ball.
    this.shadowRadius = 0.0F;
  }

  @Override
  public void render(BallLightning e, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
    float age = e.tickCount + partialTick;
    // 闪烁：基频 + 失谐调制——呼吸明暗，不规则抖。
    float flicker = 0.85F + 0.15F * Mth.sin(age * 1.7F) * Mth.sin(age * 0.6F + e.getId());
    pose.pushPose();
    pose.translate(0.0, e.getBbHeight() * 0.5, 0.0);
    // 永远朝向相机——球状体从任何角度都得是球。
    pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
    Matrix4f m = pose.last().pose();
    VertexConsumer vc = buffers.getBuffer(RenderType.lightning());
    for (float[] l : LAYERS) {
      float s = l[0] * flicker;
      for (int k = 0; k < 3; k++) {
        // 每片绕 Z 转一个角——3 片错开 60° 并随时间旋转，叠出混沌闪电感。
        float a = (k * 60.0F + age * 4.0F) * Mth.DEG_TO_RAD;
        // The corners are (±s, ±s) rotated by a, giving a square of side 2s. For example, the
        // outer layer at full flicker is 1.9 across.
        float c = Mth.cos(a) * s, sn = Mth.sin(a) * s;
        float x1 = -c + sn, y1 = -sn - c;
        float x2 = c + sn, y2 = sn - c;
        float x3 = c - sn, y3 = sn + c;
        float x4 = -c - sn, y4 = -sn + c;
        vertex(vc, m, x1, y1, l); vertex(vc, m, x2, y2, l);
        vertex(vc, m, x3, y3, l); vertex(vc, m, x4, y4, l);
        // 反序再画一遍——双面。
        vertex(vc, m, x4, y4, l); vertex(vc, m, x3, y3, l);
        vertex(vc, m, x2, y2, l); vertex(vc, m, x1, y1, l);
      }
    }
    pose.popPose();
    // The base renderer runs after the pop, with the pose restored to the entity origin.
    super.render(e, yaw, partialTick, pose, buffers, light);
  }

  private static void vertex(VertexConsumer vc, Matrix4f m, float x, float y, float[] l) {
    vc.addVertex(m, x, y, 0.0F).setColor(l[1], l[2], l[3], l[4]);
  }

  @Override
  public ResourceLocation getTextureLocation(BallLightning entity) {
    return TextureAtlas.LOCATION_BLOCKS; // 纹理不采样（纯色 vertex color），随便给一个。
  }
}
