/*
 * Builds the client renderers for the tactical mobs, each keyed by a base name that picks its
 * texture files, its blocky or vanilla model layer, its scale from TacticalSpecs.ALL and its extra
 * layers. Humanoid draws a blocky humanoid model. Human draws a player or piglin model with armor,
 * held gun, glow and optional extras. Bones draws a bone model whose optional mount carries a
 * MountedGunLayer. Each constructor fixes the model and layers, and each frame takes the texture
 * from the entity's variant and scales the pose stack by the spec's scale; Human also animates the
 * CommandoSteve boss's spin and roll actions.
 */
package com.selrino.client.mob;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.selrino.SelriNo;
import com.selrino.boss.CommandoSteve;
import com.selrino.defense.TurretHead;
import com.selrino.mob.tactical.BanditMobs;
import com.selrino.mob.tactical.TacticalMob;
import com.selrino.mob.tactical.TacticalSpecs;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Renderers for the blocky tactical mobs. */
public final class TacticalRenderers {

    private TacticalRenderers() {}

    /**
     * Resolves a texture in the mod's namespace from base name and variant, e.g. base
     * "brute_zombie" with variant 2 gives textures/entity/tactical/brute_zombie_2.png.
     */
    static ResourceLocation texture(String base, int variant) {
        return SelriNo.id("textures/entity/tactical/" + base + "_" + variant + ".png");
    }

    /** Humanoid mob on its own blocky model layer. */
    public static class Humanoid extends HumanoidMobRenderer<TacticalMob, TacticalHumanoidModel> {

        private final String base;
        private final float scale;

        public Humanoid(EntityRendererProvider.Context ctx, String base) {
            // The model is baked from the blocky layer registered under the same base name, so
            // that layer must already be registered when this renderer is created.
            super(ctx, new TacticalHumanoidModel(ctx.bakeLayer(BlockyModelLoader.layer(base))), 0.5F);
            this.base = base;
            // TacticalSpecs.ALL needs an entry for base, and the shadow grows with the spec's
            // scale, e.g. scale 1.5 gives a radius of 0.75.
            scale = TacticalSpecs.ALL.get(base).scale();
            shadowRadius = 0.5F * scale;
            if (CigarLayer.Extra.of(base).contains(CigarLayer.Extra.BACK_LAUNCHER)) {
                addLayer(new CommandoBackLayer<>(this));
            }
        }

        @Override
        public ResourceLocation getTextureLocation(TacticalMob entity) {
            return TacticalRenderers.texture(base, entity.variant());
        }

        @Override
        protected void scale(TacticalMob entity, PoseStack poseStack, float partialTick) {
            // Scale 1 is skipped as a no-op; any other value scales uniformly about the pose
            // origin.
            if (scale != 1.0F) {
                poseStack.scale(scale, scale, scale);
            }
        }
    }

    /** Biped human mob on the player or piglin model. */
    public static class Human extends MobRenderer<TacticalMob, TacticalPlayerModel> {

        private final String base;
        private final float scale;

        public Human(EntityRendererProvider.Context ctx, String base) {
            super(ctx, new TacticalPlayerModel(ctx.bakeLayer(modelLayer(base))), 0.5F);
            this.base = base;
            scale = TacticalSpecs.ALL.get(base).scale();
            shadowRadius = 0.5F * scale;
            // The look is read with variant 0, so every variant of a base shares one model and one
            // armor set; piglin looks get piglin armor layers so the armor matches the main
            // model's shape.
            boolean piglin = MobLooks.of(base, 0).base() == MobLooks.Base.PIGLIN
                    || MobLooks.of(base, 0).base() == MobLooks.Base.PIGLIN_BRUTE;
            ModelLayerLocation in = piglin ? ModelLayers.PIGLIN_INNER_ARMOR
                    : ModelLayers.PLAYER_INNER_ARMOR;
            ModelLayerLocation out = piglin ? ModelLayers.PIGLIN_OUTER_ARMOR
                    : ModelLayers.PLAYER_OUTER_ARMOR;
            addLayer(new HumanoidArmorLayer<>(this,
                    new HumanoidModel<>(ctx.bakeLayer(in)),
                    new HumanoidModel<>(ctx.bakeLayer(out)),
                    ctx.getModelManager()));
            // Layers draw in the order they are added, so the glow layer, added last, goes over
            // armor, gun, launcher and cigar.
            addLayer(new GunHandLayer<>(this, ctx.getItemInHandRenderer()));
            if (CigarLayer.Extra.of(base).contains(CigarLayer.Extra.BACK_LAUNCHER)) {
                addLayer(new CommandoBackLayer<>(this));
            }
            if (CigarLayer.Extra.of(base).contains(CigarLayer.Extra.CIGAR)) {
                addLayer(new CigarLayer<>(this));
            }
            // The glow uses the same gear name as the texture, shades suffix included, so glow and
            // skin stay in step.
            addLayer(new GlowLayer<>(this, m -> gear(m)));
        }

        /** Piglin looks use the piglin model layers, everything else the player's. */
        private static ModelLayerLocation modelLayer(String base) {
            ModelLayerLocation location;
            // Like the armor choice above this reads variant 0; any look base other than the two
            // piglins falls back to the player layer.
            switch (MobLooks.of(base, 0).base()) {
                case PIGLIN:
                    location = ModelLayers.PIGLIN;
                    break;
                case PIGLIN_BRUTE:
                    location = ModelLayers.PIGLIN_BRUTE;
                    break;
                default:
                    location = ModelLayers.PLAYER;
                    break;
            }
            return location;
        }

        @Override
        public ResourceLocation getTextureLocation(TacticalMob entity) {
            // Besides the variant, the mob's UUID and current gear name go into the texture
            // choice.
            return MobLooks.texture(base, entity.variant(), entity.getUUID(), gear(entity));
        }

        @Override
        public void render(TacticalMob entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
            // Returning before super.render skips the model and every layer for this frame.
            if (entity instanceof CommandoSteve && entity.isInvisible()) {
                return; // the boss is not drawn at all while invisible
            }
            // Dressing runs every frame before super.render, so the model and layers drawn next
            // see its result for this mob.
            MobLooks.dress(entity, base, entity.variant());
            super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        }

        private String gear(TacticalMob entity) {
            String gear = MobLooks.of(base, entity.variant()).gear();
            // Only the commando_steve base on a CommandoSteve with shades() true gets the suffix,
            // so gear g becomes g_shades; every other mob keeps the plain gear name.
            return base.equals("commando_steve") && entity instanceof CommandoSteve b
                    && b.shades() ? gear + "_shades" : gear;
        }

        @Override
        protected void setupRotations(TacticalMob e, PoseStack pose, float bob, float yBody, float partial, float scale) {
            boolean boss = e instanceof CommandoSteve;
            int act = e.action();
            // Added to the body yaw before super.setupRotations so the vanilla rotation applies
            // it; at 36 degrees per tick the boss turns once every 10 ticks.
            if (boss && act == 8) {
                yBody += (e.tickCount + partial) * 36F; // spin in place
            }
            super.setupRotations(e, pose, bob, yBody, partial, scale);
            // Applied after super.setupRotations so the roll sits on top of the body yaw.
            if (boss && CommandoSteve.isRoll(act)) {
                // smoothstep over 12 ticks, rotating around the body's middle
                float t = Mth.clamp(
                        (e.tickCount - e.actionStart() + partial) / 12.0F, 0F, 1F);
                // t runs from 0 to 1 over the 12 ticks since actionStart and s = 3t² − 2t³ eases
                // in and out, e.g. 6 ticks in gives t 0.5 and s 0.5, a half turn; after 12 ticks s
                // stays at 1, a full turn that looks the same as none.
                float s = t * t * (3 - 2 * t);
                float h = e.getBbHeight() * 0.45F;
                // Moving up by h, rotating, then moving back pivots the roll at 45% of the box
                // height, e.g. 0.81 for a 1.8 tall box, instead of at the feet.
                pose.translate(0F, h, 0F);
                // Action 15 flips about the X axis; other roll actions turn about Z, action 11 in
                // the opposite direction.
                if (act == 15) {
                    pose.mulPose(Axis.XP.rotationDegrees(360F * s));
                } else {
                    pose.mulPose(Axis.ZP.rotationDegrees(
                            (act == 11 ? -360F : 360F) * s));
                }
                pose.translate(0F, -h, 0F);
            }
        }

        @Override
        protected void scale(TacticalMob entity, PoseStack poseStack, float partialTick) {
            // The spec scale multiplies the 0.9375 base rather than replacing it, e.g. scale 1.2
            // gives 1.125, and it is applied even when the spec scale is 1.
            float s = 0.9375F * scale; // player-sized base scale
            poseStack.scale(s, s, s);
        }
    }

    /** Mob on a bone model, optionally with a mounted gun. */
    public static class Bones<T extends Mob> extends MobRenderer<T, TacticalBoneModel<T>> {

        private final String base;
        private final float scale;

        public Bones(EntityRendererProvider.Context ctx, String base,
                     TacticalBoneModel.Kind kind, float shadow) {
            super(ctx, new TacticalBoneModel<>(ctx.bakeLayer(BlockyModelLoader.layer(base)),
                    kind, base), shadow);
            this.base = base;
            // The shadow radius comes from the constructor argument and is not multiplied by this
            // scale.
            scale = TacticalSpecs.ALL.get(base).scale();
            // A gun layer is added only when the model has a mount point; every kind but COLOSSUS
            // gets the upright grip, and only DRONE gets drone mount scales.
            if (getModel().hasMount()) {
                addLayer(new MountedGunLayer<>(this, kind != TacticalBoneModel.Kind.COLOSSUS,
                        kind == TacticalBoneModel.Kind.DRONE));
            }
        }

        @Override
        public ResourceLocation getTextureLocation(T entity) {
            // The variant comes from a TacticalMob or a WarHound; any other mob uses variant 0.
            int v = entity instanceof TacticalMob t ? t.variant()
                    : entity instanceof BanditMobs.WarHound h
                    ? h.variant() : 0;
            return MachineSkins.texture(base, v);
        }

        @Override
        protected void scale(T entity, PoseStack poseStack, float partialTick) {
            if (scale != 1.0F) {
                poseStack.scale(scale, scale, scale);
            }
        }
    }

    /** Held gun drawn at the model's mount point. */
    public static class MountedGunLayer<T extends Mob>
            extends RenderLayer<T, TacticalBoneModel<T>> {

        private final boolean upright;
        private final boolean drone;

        public MountedGunLayer(RenderLayerParent<T, TacticalBoneModel<T>> parent,
                               boolean upright, boolean drone) {
            super(parent);
            this.upright = upright;
            this.drone = drone;
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer,
                           int packedLight, T entity, float limbSwing, float limbSwingAmount,
                           float partialTick, float ageInTicks, float netHeadYaw,
                           float headPitch) {
            // no gun until the turret head is almost fully extended
            if (entity instanceof TurretHead head
                    && head.extension() < 0.95F) {
                return;
            }
            // Nothing is pushed before these checks, so returning early leaves the pose stack
            // untouched.
            ItemStack gun = entity.getMainHandItem();
            if (gun.isEmpty()) {
                return;
            }
            // Everything between push and pop applies to the gun alone, so the mount transform
            // does not carry into later layers.
            poseStack.pushPose();
            getParentModel().translateToMount(poseStack);
            // per gun type mount scale, different for drones
            float mountScale = MountScale.of(GunPoses.gunType(gun), drone);
            // The scale comes after the move to the mount, so the gun grows or shrinks about the
            // mount point.
            if (mountScale != 1.0F) {
                poseStack.scale(mountScale, mountScale, mountScale);
            }
            // Upright mounts turn a further -90 degrees about X on top of the common -90, for -180
            // in all; the 180 degree yaw then turns the item outward.
            if (upright) {
                poseStack.mulPose(Axis.XP.rotationDegrees(-90F)); // grip up
            }
            poseStack.mulPose(Axis.XP.rotationDegrees(-90F));
            poseStack.mulPose(Axis.YP.rotationDegrees(180F)); // faces out
            // Drawn as a third-person right-hand item with the entity's light and no hurt overlay,
            // with the entity id as the seed argument.
            Minecraft.getInstance().getItemRenderer().renderStatic(
                    entity, gun, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                    false, poseStack, buffer, entity.level(), packedLight,
                    OverlayTexture.NO_OVERLAY,
                    entity.getId());
            poseStack.popPose();
        }
    }
}
