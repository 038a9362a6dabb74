/*
 * Renders skeleton gunner mobs with a GunnerSkeletonModel and the vanilla skeleton texture. It
 * adds an armor layer built from skeleton armor models and a BandolierLayer. It replaces any
 * ItemInHandLayer with a GunHandLayer.
 */
package com.selrino.client.mob;

import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.AbstractSkeleton;

/** Skeleton renderer using the gun-aware model and gun hand layer */
public class GunnerSkeletonRenderer extends HumanoidMobRenderer<AbstractSkeleton, SkeletonModel<AbstractSkeleton>> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/entity/skeleton/skeleton.png");

    public GunnerSkeletonRenderer(EntityRendererProvider.Context ctx) {
        // The last argument is the shadow radius.
        super(ctx, new GunnerSkeletonModel(ctx.bakeLayer(ModelLayers.SKELETON)), 0.5f);
        // replicate the default armor layer alongside OUR model
        addLayer(new HumanoidArmorLayer(this,
                new SkeletonModel(ctx.bakeLayer(ModelLayers.SKELETON_INNER_ARMOR)),
                new SkeletonModel(ctx.bakeLayer(ModelLayers.SKELETON_OUTER_ARMOR)),
                ctx.getModelManager()));
        addLayer(new BandolierLayer<>(this, ctx.getModelSet()));
        // swap the vanilla hand layer for the gun-aware one
        layers.removeIf(layer -> layer instanceof ItemInHandLayer);
        // GunHandLayer extends ItemInHandLayer. It has to be added after the removeIf, or that
        // filter would strip it out as well.
        addLayer(new GunHandLayer<>(this, ctx.getItemInHandRenderer()));
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractSkeleton skeleton) {
        return TEXTURE;
    }

    @Override
    protected boolean isShaking(AbstractSkeleton skeleton) {
        // Shaking follows the skeleton entity's own state.
        return skeleton.isShaking();
    }
}
