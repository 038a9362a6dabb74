/*
 * Builds the renderers for three piglin-family gunner mobs that share one layout. Each factory
 * picks a vanilla texture, a main model layer and two armour layers. The private constructor bakes
 * a GunnerPiglinModel, swaps the superclass's held-item layer for a GunHandLayer, then appends an
 * armour layer. The texture is fixed per renderer, so every entity drawn by one instance gets the
 * same skin whatever its state.
 */
package com.selrino.client.mob;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.PiglinModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

/**
 * Renderer for the gun-holding piglin, zombified piglin and piglin brute.
 */
public class ArmedPiglinRenderer extends HumanoidMobRenderer<Mob, PiglinModel<Mob>> {
  private static final ResourceLocation PIGLIN =
    ResourceLocation.withDefaultNamespace("textures/entity/piglin/piglin.png");
  private static final ResourceLocation ZOMBIFIED_PIGLIN =
    ResourceLocation.withDefaultNamespace("textures/entity/piglin/zombified_piglin.png");
  private static final ResourceLocation PIGLIN_BRUTE =
    ResourceLocation.withDefaultNamespace("textures/entity/piglin/piglin_brute.png");

  private final ResourceLocation texture;

  private ArmedPiglinRenderer(EntityRendererProvider.Context ctx, ResourceLocation texture,
                              ModelLayerLocation main, ModelLayerLocation armorInner,
                              ModelLayerLocation armorOuter, boolean hideRightEar) {
    // The model comes from model(), so the right-ear change is applied before the superclass
    // stores it. The superclass adds its default layers during this call, which is why the removal
    // below has something to filter.
    super(ctx, model(ctx, main, hideRightEar), 0.5F, 1.0019531F, 1, 1.0019531F);
    // Swap vanilla's held-item layer for the gun layer.
    layers.removeIf(l -> l instanceof ItemInHandLayer<?, ?>);
    // Layers draw in list order, so this layer sits ahead of the armour layer added next, and no
    // ItemInHandLayer remains beside it.
    addLayer(new GunHandLayer<Mob, PiglinModel<Mob>>(this, ctx.getItemInHandRenderer()));
    this.texture = texture;
    // Armour uses its own plain model sets.
    addLayer(new HumanoidArmorLayer<>(this,
      new HumanoidArmorModel<>(ctx.bakeLayer(armorInner)),
      new HumanoidArmorModel<>(ctx.bakeLayer(armorOuter)),
      ctx.getModelManager()));
  }

  private static PiglinModel<Mob> model(EntityRendererProvider.Context ctx,
                                        ModelLayerLocation main, boolean hideRightEar) {
    PiglinModel<Mob> model = new GunnerPiglinModel<>(ctx.bakeLayer(main));
    // Only the zombified factory passes true; the ear stays baked and posed but is skipped when
    // the model draws.
    if (hideRightEar) {
      // Zombified piglins have only the left ear.
      model.rightEar.visible = false;
    }
    return model;
  }

  /**
   * All three factories share the private constructor; their signatures fit the renderer-provider
   * shape used when registering.
   */
  public static ArmedPiglinRenderer zombifiedPiglin(EntityRendererProvider.Context ctx) {
    return new ArmedPiglinRenderer(ctx, ZOMBIFIED_PIGLIN, ModelLayers.ZOMBIFIED_PIGLIN,
      ModelLayers.ZOMBIFIED_PIGLIN_INNER_ARMOR, ModelLayers.ZOMBIFIED_PIGLIN_OUTER_ARMOR, true);
  }

  public static ArmedPiglinRenderer piglin(EntityRendererProvider.Context ctx) {
    return new ArmedPiglinRenderer(ctx, PIGLIN, ModelLayers.PIGLIN,
      ModelLayers.PIGLIN_INNER_ARMOR, ModelLayers.PIGLIN_OUTER_ARMOR, false);
  }

  public static ArmedPiglinRenderer piglinBrute(EntityRendererProvider.Context ctx) {
    return new ArmedPiglinRenderer(ctx, PIGLIN_BRUTE, ModelLayers.PIGLIN_BRUTE,
      ModelLayers.PIGLIN_BRUTE_INNER_ARMOR, ModelLayers.PIGLIN_BRUTE_OUTER_ARMOR, false);
  }

  /**
   * Ignores the entity and returns the skin the factory chose.
   */
  @Override
  public ResourceLocation getTextureLocation(Mob entity) {
    return texture;
  }
}
