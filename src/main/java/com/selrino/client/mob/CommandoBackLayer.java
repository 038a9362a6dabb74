/*
 * Renders a launcher on the back of CommandoSteve mobs by anchoring it to the parent model's body
 * part, so it follows the torso's pose. One static gun stack is built lazily and shared by every
 * instance of the layer. Each render pushes the pose and moves to the body bone. It then applies
 * either the HerobrineSteve offsets held in the HB_ fields or inline defaults, turns and scales
 * the item, draws it through the item renderer, and pops the pose.
 */
package com.selrino.client.mob;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.util.DefaultGunAttachments;
import com.selrino.boss.CommandoSteve;
import com.selrino.boss.HerobrineSteve;
import com.selrino.mob.tactical.TacticalMob;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Paints a launcher on Commando Steve's back, following the body part.
 *
 * Nothing is painted while the mob's action is 1, or while it is invisible.
 */
public class CommandoBackLayer<M extends HumanoidModel<TacticalMob>> extends RenderLayer<TacticalMob, M> {

    // Herobrine's back-carry offset, scale and tilt
    static final float HB_X = 0.20f, HB_Y = 0.31f, HB_Z = 0.28f, HB_SCALE = 0.60f, HB_TILT = 28f;

    /**
     * Preferred launcher id; it is used only when the gun index on the client knows it.
     */
    private static final ResourceLocation M3E1 = ResourceLocation.fromNamespaceAndPath("selrino", "m3e1");
    private static final ResourceLocation RPG7 = ResourceLocation.fromNamespaceAndPath("tacz", "rpg7");

    /**
     * Shared by all layer instances, and EMPTY until the first render needs it.
     */
    private static ItemStack cached = ItemStack.EMPTY;

    public CommandoBackLayer(RenderLayerParent<TacticalMob, M> parent) {
        super(parent);
    }

    private static ItemStack launcher() {
        // The stack is built on the first call and then reused while it stays non-empty, so the
        // M3E1 or RPG7 choice is made once.
        if (cached.isEmpty()) {
            // Falls back to the RPG-7 when the M3E1 gun isn't loaded
            ResourceLocation id = TimelessAPI.getClientGunIndex(M3E1).isPresent() ? M3E1 : RPG7;
            // The stack has one round with the barrel loaded, plus the chosen id's default
            // attachments as virtual attachments.
            cached = GunItemBuilder.create().setId(id).setAmmoCount(1).setAmmoInBarrel(true)
                    .putAllVirtualAttachment(DefaultGunAttachments.defaults(id)).build();
        }
        return cached;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, TacticalMob mob, float limbSwing,
            float amount, float partialTick, float age, float headYaw, float headPitch) {

        if (!(mob instanceof CommandoSteve) || mob.action() == 1 || mob.isInvisible()) {
            return;
        }

        ItemStack stack = launcher();

        // Every transform below is undone at popPose, so later layers start from the unchanged
        // pose.
        pose.pushPose();
        // Follow the torso so the launcher moves with the body
        getParentModel().body.translateAndRotate(pose);

        // HerobrineSteve mobs use the HB_ constants. Any other commando takes the inline offsets
        // and angles.
        boolean chase = mob instanceof HerobrineSteve;

        if (chase) {
            pose.translate(HB_X, HB_Y, HB_Z);
            pose.mulPose(Axis.ZP.rotationDegrees(HB_TILT));
        } else {
            // The translation is applied in body-bone space before any rotation, so it stays in
            // body-bone units.
            pose.translate(0, 0.3D, 0.3D);
            // A 218 degree roll about Z sets the default diagonal across the back, against 28
            // degrees for Herobrine.
            pose.mulPose(Axis.ZP.rotationDegrees(218));
        }

        // These two turns are shared by both branches and run after the branch's roll, so they act
        // in the rolled frame.
        pose.mulPose(Axis.XP.rotationDegrees(-90));

        pose.mulPose(Axis.YP.rotationDegrees(180));

        // Scaling comes last, so it shrinks the item but not the offsets above: 0.60 for Herobrine
        // and 0.85 otherwise.
        float scale = chase ? HB_SCALE : 0.85f;
        pose.scale(scale, scale, scale);

        // The mob supplies the entity, level and id seed to the item renderer, and the caller's
        // light is passed through unchanged.
        Minecraft.getInstance().getItemRenderer().renderStatic(mob, stack,
                ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, false, pose, buffers, mob.level(), light,
                OverlayTexture.NO_OVERLAY, mob.getId());

        pose.popPose();
    }
}
