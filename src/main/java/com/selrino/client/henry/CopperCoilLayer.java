/*
 * Draws a copper coil on each of the boss's arms, with glowing rings layered over them. create()
 * defines the mesh, and the constructor bakes it and keeps the "right" and "left" parts. Each
 * frame, render() draws both coils in the parent model's current arm poses. It then makes a second
 * pass that draws only the "rings" children with the glow texture, at a brightness taken from
 * ringGlow().
 */
package com.selrino.client.henry;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.selrino.SelriNo;
import com.selrino.boss.henry.GigaHenry;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

public class CopperCoilLayer extends RenderLayer<GigaHenry, GigaHenryModel> {

   /**
    * The constructor bakes this key, so the geometry behind it has to match create(), including
    * the "right", "left" and "rings" child names.
    */
   public static final ModelLayerLocation LAYER = new ModelLayerLocation(SelriNo.id("giga_henry_coils"), "main");
   public static final ResourceLocation TEXTURE = SelriNo.id(
      "textures/entity/giga_henry/copper_coil.png");
   public static final ResourceLocation GLOW = SelriNo.id(
      "textures/entity/giga_henry/copper_coil_glow.png");
   /**
    * Minimum block light for the coils while the entity is not powerless, so they stay visible in
    * dark places.
    */
   private static final int GLIMMER = 10;
   private final ModelPart right;
   private final ModelPart left;

   public CopperCoilLayer(RenderLayerParent<GigaHenry, GigaHenryModel> parent, EntityModelSet models) {
      super(parent);
      ModelPart root = models.bakeLayer(LAYER);
      this.right = root.getChild("right");
      this.left = root.getChild("left");
   }

   public static LayerDefinition create() {
      MeshDefinition mesh = new MeshDefinition();
      coil(mesh.getRoot(), "right", -1.0F);
      coil(mesh.getRoot(), "left", 1.0F);
      return LayerDefinition.create(mesh, 32, 32);
   }

   /**
    * The body is a 5x6x5 box spanning y -1 to 5, shifted one unit sideways per side. The four
    * rings are 0.3 wider on each side and placed 1.8 apart at y -1, 0.8, 2.6 and 4.4. The last
    * ring therefore ends exactly at the box's bottom edge of 5.
    */
   private static void coil(PartDefinition root, String name, float offsetX) {
      PartDefinition coil = root.addOrReplaceChild(name,
         CubeListBuilder.create().texOffs(0, 0).addBox(-2.5F, -1.0F, -2.5F, 5.0F, 6.0F, 5.0F),
         PartPose.offset(offsetX, 0.0F, 0.0F));
      CubeListBuilder rings = CubeListBuilder.create();
      for (int i = 0; i < 4; i++) {
         rings.texOffs(0, 12).addBox(-2.8F, -1.0F + i * 1.8F, -2.8F, 5.6F, 0.6F, 5.6F);
      }
      coil.addOrReplaceChild("rings", rings, PartPose.ZERO);
   }

   /**
    * The rings pulse "wild" during quench ticks, the intro, dying, or action 6. Any nonzero action
    * counts as attacking.
    */
   public static float ringGlow(GigaHenry e, float age) {
      boolean wild = e.quenchTicks() > 0 || e.inIntro() || e.dying() || e.action() == 6;
      return ringGlow(e.powerless(), wild, e.action() != 0, age);
   }

   /**
    * Resulting ranges are 0 when powerless, 0.55 to 1.0 with a fast absolute sine when wild, 0.5
    * to 1.0 when attacking, and 0.15 to 0.45 with a slow sine when idle. For example, idle at age
    * 0 gives 0.3.
    */
   public static float ringGlow(boolean powerless, boolean wild, boolean attacking, float age) {
      if (powerless) {
         return 0.0F;
      }
      if (wild) {
         return 0.55F + 0.45F * Math.abs(Mth.sin(age * 1.3F));
      }
      if (attacking) {
         return 0.75F + 0.25F * Mth.sin(age * 0.6F);
      }
      return 0.3F + 0.15F * Mth.sin(age * 0.12F);
   }

   public void render(PoseStack pose, MultiBufferSource buffers, int light, GigaHenry e, float limbSwing,
      float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
      // Only block light is raised; sky light is kept. A block level of 4 becomes 10, and 12 stays
      // 12.
      int block = e.powerless() ? LightTexture.block(light) : Math.max(LightTexture.block(light), GLIMMER);
      int lit = LightTexture.pack(block, LightTexture.sky(light));
      VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
      GigaHenryModel model = this.getParentModel();
      pose.pushPose();
      // Applying the arm's transform first makes the coil follow the animated arm. The push/pop
      // keeps one arm's transform from leaking into the other side.
      model.rightArm.translateAndRotate(pose);
      this.right.render(pose, vc, lit, OverlayTexture.NO_OVERLAY);
      pose.popPose();
      pose.pushPose();
      model.leftArm.translateAndRotate(pose);
      this.left.render(pose, vc, lit, OverlayTexture.NO_OVERLAY);
      pose.popPose();
      float glow = ringGlow(e, ageInTicks);
      // This also skips the pass when powerless, since ringGlow then returns 0.
      if (glow <= 0.01F) {
         return;
      }
      VertexConsumer g = buffers.getBuffer(RenderType.eyes(GLOW));
      // The glow becomes a grey tint for the emissive texture. For example, 0.5 gives c = 128.
      int c = Math.round(glow * 255.0F);
      int color = FastColor.ARGB32.color(255, c, c, c);
      for (int side = 0; side < 2; side++) {
         pose.pushPose();
         (side == 0 ? model.rightArm : model.leftArm).translateAndRotate(pose);
         ModelPart coil = side == 0 ? this.right : this.left;
         // Rendering only the child skips the parent coil's own offset, so that offset has to be
         // applied here by hand.
         coil.translateAndRotate(pose);
         // 0xF000F0 is full block and sky light, so the rings ignore world lighting.
         coil.getChild("rings").render(pose, g, 0xF000F0, OverlayTexture.NO_OVERLAY, color);
         pose.popPose();
      }
   }
}
