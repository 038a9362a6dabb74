/*
 * Builds the renderers for the wither skeleton and stray gunner variants on a GunnerSkeletonModel.
 * Each one swaps the superclass's held-item layer for a GunHandLayer and adds skeleton-shaped
 * armour. Each factory chooses vanilla texture and model layers. The wither skeleton factory
 * returns an anonymous subclass that enlarges the mob. The stray factory adds its clothing overlay
 * after construction, so the overlay is drawn after the armour.
 */
package com.selrino.client.mob;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.SkeletonClothingLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.AbstractSkeleton;

/**
 * Renderer for the gun-holding wither skeleton and stray.
 */
public class ArmedSkeletonRenderer<T extends AbstractSkeleton> extends HumanoidMobRenderer<T, SkeletonModel<T>> {
  private static final ResourceLocation WITHER_SKELETON =
    ResourceLocation.withDefaultNamespace("textures/entity/skeleton/wither_skeleton.png");
  private static final ResourceLocation STRAY =
    ResourceLocation.withDefaultNamespace("textures/entity/skeleton/stray.png");
  private static final ResourceLocation STRAY_CLOTHES =
    ResourceLocation.withDefaultNamespace("textures/entity/skeleton/stray_overlay.png");

  private final ResourceLocation texture;

  private ArmedSkeletonRenderer(EntityRendererProvider.Context ctx, ResourceLocation texture,
                                ModelLayerLocation main, ModelLayerLocation armorInner,
                                ModelLayerLocation armorOuter) {
    // 0.5 is the shadow radius; the superclass adds its default layers during this call, and the
    // next line then filters them.
    super(ctx, new GunnerSkeletonModel<T>(ctx.bakeLayer(main)), 0.5F);
    // Swap vanilla's held-item layer for the gun layer.
    layers.removeIf(l -> l instanceof ItemInHandLayer<?, ?>);
    // Added before the armour layer, so it draws first in this renderer's layer list.
    addLayer(new GunHandLayer<T, SkeletonModel<T>>(this, ctx.getItemInHandRenderer()));
    this.texture = texture;
    // Distinct baked models for armour.
    addLayer(new HumanoidArmorLayer<>(this,
      new SkeletonModel<>(ctx.bakeLayer(armorInner)),
      new SkeletonModel<>(ctx.bakeLayer(armorOuter)),
      ctx.getModelManager()));
  }

  public static ArmedSkeletonRenderer<AbstractSkeleton> witherSkeleton(EntityRendererProvider.Context ctx) {
    // The anonymous subclass overrides scale for this factory alone; the stray keeps the default
    // scale.
    return new ArmedSkeletonRenderer<AbstractSkeleton>(ctx, WITHER_SKELETON, ModelLayers.WITHER_SKELETON,
      ModelLayers.WITHER_SKELETON_INNER_ARMOR, ModelLayers.WITHER_SKELETON_OUTER_ARMOR) {
      @Override
      protected void scale(AbstractSkeleton entity, PoseStack pose, float partialTick) {
        // A uniform 1.2 on all three axes, applied to the pose before the body and its layers
        // draw, so gun, armour and body grow together.
        pose.scale(1.2F, 1.2F, 1.2F);
      }
    };
  }

  public static ArmedSkeletonRenderer<AbstractSkeleton> stray(EntityRendererProvider.Context ctx) {
    // The type argument is inferred as AbstractSkeleton from the declared variable.
    ArmedSkeletonRenderer<AbstractSkeleton> renderer = new ArmedSkeletonRenderer<>(ctx, STRAY,
      ModelLayers.STRAY, ModelLayers.STRAY_INNER_ARMOR, ModelLayers.STRAY_OUTER_ARMOR);
    // The stray keeps its clothing overlay.
    renderer.addLayer(new SkeletonClothingLayer<>(renderer, ctx.getModelSet(),
      ModelLayers.STRAY_OUTER_LAYER, STRAY_CLOTHES));
    return renderer;
  }

  @Override
  public ResourceLocation getTextureLocation(T entity) {
    return texture;
  }

  // Defers to the entity's own shaking state.
  @Override
  protected boolean isShaking(T entity) {
    // Returns the entity's own flag, so the superclass shakes the model whenever the mob reports
    // shaking.
    return entity.isShaking();
  }
}
