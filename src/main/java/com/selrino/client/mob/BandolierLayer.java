package com.selrino.client.mob;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrino.SelriNo;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws a bandolier over the torso of a mob that holds a gun.
 */
public class BandolierLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
  public static final ModelLayerLocation LAYER =
      new ModelLayerLocation(SelriNo.id("bandolier"), "main");

  public static final ResourceLocation TEXTURE =
      SelriNo.id("textures/entity/bandolier.png");

  private final HumanoidModel<T> model;

  public BandolierLayer(RenderLayerParent<T, M> parent, EntityModelSet models) {
    super(parent);
    // Baked once at construction, so the definition from createLayer() must already be registered
    // under LAYER.
    this.model = new HumanoidModel<>(models.bakeLayer(LAYER));
  }

  /** A humanoid mesh inflated by 0.3; only its body is drawn. */
  public static LayerDefinition createLayer() {
    // Inflating by 0.3 puts the belt just outside the torso. The mesh is mapped to a 64x32
    // texture.
    return LayerDefinition.create(
        HumanoidModel.createMesh(new CubeDeformation(0.3F), 0), 64, 32);
  }

  @Override
  public void render(PoseStack pose, MultiBufferSource buffers, int packedLight,
                     T entity, float limbSwing, float limbSwingAmount, float partialTick,
                     float ageInTicks, float netHeadYaw, float headPitch) {
    // Only visible mobs holding a gun wear the belt.
    if (entity.isInvisible() || !GunPoses.holdsGun(entity)) return;
    // Copy the parent's pose every frame so the belt follows the torso.
    this.getParentModel().copyPropertiesTo(model);
    // Only the body part is drawn.
    model.setAllVisible(false);
    model.body.visible = true;
    // The no-cull cutout type keeps both faces of the thin shell visible.
    model.renderToBuffer(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)),
        packedLight, OverlayTexture.NO_OVERLAY);
  }
}
