/*
 * Renders the zombie variants on the vanilla zombie renderer, choosing per name between the
 * vanilla zombie model dressed by a MobLooks look and a blocky model layer with plain tactical
 * textures. When MobLooks has the name, the vanilla held-item layer gives way to gun and glow
 * layers, and each frame dresses the zombie and takes its texture from the look; otherwise the
 * texture path is built from name and variant. An optional headlamp layer redraws the hat's lamp
 * bone at full brightness.
 */
package com.selrino.client.mob;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrino.SelriNo;
import com.selrino.mob.zombie.ZombieVariantMob;

import net.minecraft.client.model.ZombieModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.AbstractZombieRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Zombie;

/** Zombie variants, textured per (name, variant). */
public class ZombieVariantRenderer
        extends AbstractZombieRenderer<Zombie, ZombieModel<Zombie>> {

    private final String name;

    /** @param aim use the gun-holding zombie model */
    public ZombieVariantRenderer(EntityRendererProvider.Context ctx, String name,
                                 boolean aim, boolean headlamp) {
        // main is static because it runs inside the super call, before any instance field exists;
        // armor always uses the vanilla zombie armor layers.
        super(ctx, main(ctx, name, aim),
                new ZombieModel(ctx.bakeLayer(ModelLayers.ZOMBIE_INNER_ARMOR)),
                new ZombieModel(ctx.bakeLayer(ModelLayers.ZOMBIE_OUTER_ARMOR)));
        this.name = name;
        if (headlamp) {
            addLayer(new HeadlampLayer(this));
        }
        // zombies with a look swap the vanilla held-item layer for the gun layer
        if (MobLooks.has(name)) {
            // The superclass constructor has already added a vanilla held-item layer; removing it
            // leaves held items to the gun layer added next.
            layers.removeIf(layer -> layer instanceof ItemInHandLayer);
            addLayer(new GunHandLayer<>(this, ctx.getItemInHandRenderer()));
            addLayer(new GlowLayer<>(this,
                    z -> MobLooks.of(name, variantOf(z)).gear()));
        }
    }

    /**
     * A zombie that is not a ZombieVariantMob counts as variant 0.
     */
    private static int variantOf(Zombie z) {
        return z instanceof ZombieVariantMob m
                ? m.variant() : 0;
    }

    @Override
    public void render(Zombie entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Only zombies with a look are dressed, and dressing comes before super.render so this
        // frame's model and layers see it.
        if (MobLooks.has(name)) {
            MobLooks.dress(entity, name, variantOf(entity));
        }
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /**
     * The vanilla zombie layer when the mob has a look, else its own blocky
     * model layer.
     */
    private static ZombieModel<Zombie> main(EntityRendererProvider.Context ctx,
                                            String name, boolean aim) {
        // Looks reuse the vanilla zombie layer, the others need a blocky layer registered under
        // the same name; aim only swaps the model class built on the same baked root.
        ModelPart root = ctx.bakeLayer(
                MobLooks.has(name)
                        ? ModelLayers.ZOMBIE : BlockyModelLoader.layer(name));
        return aim ? new GunnerZombieModel<>(root) : new ZombieModel<>(root);
    }

    @Override
    public ResourceLocation getTextureLocation(Zombie entity) {
        int variant = entity instanceof ZombieVariantMob m
                ? m.variant() : 0;
        if (MobLooks.has(name)) {
            // The look texture also takes the UUID; without a look the path has the same form as
            // TacticalRenderers.texture, e.g. frozen_zombie with variant 0 gives
            // textures/entity/tactical/frozen_zombie_0.png.
            return MobLooks.texture(name, variant, entity.getUUID());
        }
        return SelriNo.id("textures/entity/tactical/" + name + "_" + variant + ".png");
    }

    /** Draws the hat's ``lamp`` bone at full brightness. */
    static final class HeadlampLayer
            extends RenderLayer<Zombie, ZombieModel<Zombie>> {
        /**
         * The parent is kept so the lamp uses exactly the texture the renderer picked for this
         * zombie.
         */
        private final RenderLayerParent<Zombie, ZombieModel<Zombie>> parent;

        HeadlampLayer(RenderLayerParent<Zombie, ZombieModel<Zombie>> parent) {
            super(parent);
            this.parent = parent;
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffer, int packedLight,
                           Zombie entity, float limbSwing, float limbSwingAmount,
                           float partialTick, float ageInTicks, float netHeadYaw,
                           float headPitch) {
            if (entity.isInvisible()) {
                return;
            }
            ModelPart hat = getParentModel().hat;
            // A hat without a lamp child draws nothing here, so this layer does nothing on models
            // that lack the bone.
            if (!hat.hasChild("lamp")) {
                return;
            }
            pose.pushPose();
            // The lamp's transform is relative to the hat, so the hat's transform goes first; the
            // main pass already drew the lamp in world light, and this pass redraws it in the same
            // spot with the full-bright value 0xF000F0 in place of packedLight.
            hat.translateAndRotate(pose);
            var buf = buffer.getBuffer(
                    RenderType.entityCutoutNoCull(
                            parent.getTextureLocation(entity)));
            // Overlay coordinates with a white flash of 0 keep the hurt tint on the lamp in step
            // with the body.
            hat.getChild("lamp").render(pose, buf, 0xF000F0,
                    LivingEntityRenderer.getOverlayCoords(entity, 0.0F));
            pose.popPose();
        }
    }
}
