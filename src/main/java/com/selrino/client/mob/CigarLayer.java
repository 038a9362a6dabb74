package com.selrino.client.mob;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrino.SelriNo;
import com.selrino.mob.tactical.TacticalMob;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * A cigar held in the mouth, riding the head part so it follows the head's
 * rotation. The tip is drawn a second time with a glowing render type.
 */
public class CigarLayer<M extends HumanoidModel<TacticalMob>> extends RenderLayer<TacticalMob, M> {
  /** 16×16 texture: tobacco tile at v=0, ember tile at v=8. */
  public static final ResourceLocation TEXTURE =
    SelriNo.id("textures/entity/gear/cigar.png");

  /** The extra gear, keyed by mob name. */
  public enum Extra {
    BACK_LAUNCHER,
    CIGAR;

    /**
     * Unknown names give an empty set. Every call returns a new set.
     */
    public static Set<Extra> of(String mobName) {
      return switch (mobName) {
        case "commando_steve", "herobrine_steve" -> EnumSet.of(BACK_LAUNCHER, CIGAR);
        case "giga_steve" -> EnumSet.of(CIGAR);
        default -> EnumSet.noneOf(Extra.class);
      };
    }
  }

  /** Cigar pivot in head space. */
  static final float MOUTH_X = -1.5F;
  static final float MOUTH_Y = -1.5F;
  static final float MOUTH_Z = -3.5F;
  /** Tilt of the cigar, in radians. */
  static final float PITCH_DOWN = 0.17F;
  static final float YAW_OUT = 0.47F;

  private final ModelPart cigar;
  private final ModelPart ember;

  public CigarLayer(RenderLayerParent<TacticalMob, M> parent) {
    super(parent);
    // Both parts are the same box and differ only in texture row: tobacco at v = 0, ember at v =
    // 8.
    this.cigar = bake(0);
    this.ember = bake(8);
  }

  private static ModelPart bake(int v) {
    MeshDefinition mesh = new MeshDefinition();
    // The 1x1x4 box runs from the pivot toward -z, out of the face.
    mesh.getRoot().addOrReplaceChild("cigar",
        CubeListBuilder.create().texOffs(0, v).addBox(-0.5F, -0.5F, -4.0F, 1.0F, 1.0F, 4.0F),
        PartPose.offsetAndRotation(MOUTH_X, MOUTH_Y, MOUTH_Z, PITCH_DOWN, YAW_OUT, 0.0F));
    // Baked at 16x16 to match the cigar texture's size.
    return mesh.getRoot().bake(16, 16).getChild("cigar");
  }

  @Override
  public void render(PoseStack pose, MultiBufferSource buffers, int packedLight,
                     TacticalMob entity, float limbSwing, float limbSwingAmount,
                     float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
    // A hidden head hides the cigar too, because the cigar only makes sense on the head.
    if (entity.isInvisible() || !getParentModel().head.visible) return;
    pose.pushPose();
    // Follow the head's transform so the cigar turns with it.
    getParentModel().head.translateAndRotate(pose);
    // Overlay coordinates come from the entity, so the cigar body takes the hurt tint.
    cigar.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)),
        packedLight, LivingEntityRenderer.getOverlayCoords(entity, 0F));
    // Glowing ember drawn with the eyes render type.
    ember.render(pose, buffers.getBuffer(RenderType.eyes(TEXTURE)), 0xF00000, OverlayTexture.NO_OVERLAY);
    // Pops the head transform so it does not leak into later layers.
    pose.popPose();
  }
}
