/*
 * Renders zombie and husk gunner mobs with a GunnerZombieModel as the main model and plain
 * ZombieModels for the inner and outer armor layers. The private constructor takes the layer set,
 * texture and scale. It is reached only through the zombie and husk factories, which differ only
 * in those values. After construction it adds a BandolierLayer and swaps every ItemInHandLayer for
 * a GunHandLayer.
 */
package com.selrino.client.mob;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.ZombieModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.AbstractZombieRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Zombie;

/** Zombie/Husk renderers using the gun-aware model and gun hand layer */
public class GunnerZombieRenderer extends AbstractZombieRenderer<Zombie, ZombieModel<Zombie>> {

    private static final ResourceLocation ZOMBIE =
            ResourceLocation.withDefaultNamespace("textures/entity/zombie/zombie.png");
    private static final ResourceLocation HUSK =
            ResourceLocation.withDefaultNamespace("textures/entity/zombie/husk.png");

    /**
     * The texture is fixed per renderer instance by the factory that built it.
     */
    private final ResourceLocation texture;
    /**
     * A uniform extra scale: 1 for zombies and 1.0625 for husks.
     */
    private final float scale;

    private GunnerZombieRenderer(EntityRendererProvider.Context ctx, ModelLayerLocation main,
            ModelLayerLocation inner, ModelLayerLocation outer, ResourceLocation texture, float scale) {
        super(ctx,
                new GunnerZombieModel<>(ctx.bakeLayer(main)),
                new ZombieModel(ctx.bakeLayer(inner)),
                new ZombieModel(ctx.bakeLayer(outer)));
        this.texture = texture;
        this.scale = scale;
        addLayer(new BandolierLayer<>(this, ctx.getModelSet()));
        // swap the vanilla hand layer for the gun-aware one
        layers.removeIf(layer -> layer instanceof ItemInHandLayer);
        // This must follow the removeIf, because GunHandLayer is itself an ItemInHandLayer and
        // would otherwise be removed.
        addLayer(new GunHandLayer<>(this, ctx.getItemInHandRenderer()));
    }

    public static GunnerZombieRenderer zombie(EntityRendererProvider.Context ctx) {
        return new GunnerZombieRenderer(ctx, ModelLayers.ZOMBIE, ModelLayers.ZOMBIE_INNER_ARMOR,
                ModelLayers.ZOMBIE_OUTER_ARMOR, ZOMBIE, 1f);
    }

    public static GunnerZombieRenderer husk(EntityRendererProvider.Context ctx) {
        // The husk is scaled by 1.0625, so a unit-tall part renders 1.0625 tall, 6.25% larger.
        return new GunnerZombieRenderer(ctx, ModelLayers.HUSK, ModelLayers.HUSK_INNER_ARMOR,
                ModelLayers.HUSK_OUTER_ARMOR, HUSK, 1.0625f);
    }

    @Override
    public ResourceLocation getTextureLocation(Zombie zombie) {
        return texture;
    }

    @Override
    protected void scale(Zombie zombie, PoseStack poseStack, float partialTick) {
        // When the scale is exactly 1 the extra multiply is skipped. Otherwise it is applied
        // before the superclass scaling, so both compose.
        if (scale != 1f) {
            poseStack.scale(scale, scale, scale);
        }
        super.scale(zombie, poseStack, partialTick);
    }
}
