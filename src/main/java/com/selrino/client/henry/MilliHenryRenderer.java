/*
 * Draws a Milli Henry as a superconducting coil item in the ground display context, at full
 * brightness whatever light is passed in, bobbing, spinning and rocking on timers driven by the
 * entity's tick count. One item stack is shared by every entity this renderer draws.
 */
package com.selrino.client.henry;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.selrino.boss.henry.MilliHenry;
import com.selrino.induction.InductionRegistry;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Renders a Milli Henry as a bobbing, spinning superconducting coil item,
 * drawn at full brightness.
 */
public class MilliHenryRenderer extends EntityRenderer<MilliHenry> {
    private final ItemRenderer items;
    private ItemStack look;

    public MilliHenryRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.items = ctx.getItemRenderer();
        this.shadowRadius = 0.2f;
    }

    @Override
    public void render(MilliHenry e, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Built on the first render, then reused for every later frame.
        if (look == null)
            look = new ItemStack(InductionRegistry.SUPERCONDUCTING_COIL.get());
        // Adding partialTick smooths the motion between ticks.
        float age = e.tickCount + partialTick;
        pose.pushPose();
        // Bobs 0.06 either side of a 0.25 lift, one cycle every 2π/0.3, about 21 ticks.
        pose.translate(0, 0.25 + Mth.sin(age * 0.3f) * 0.06, 0);
        // 24 degrees per tick gives a full turn every 15 ticks.
        pose.mulPose(Axis.YP.rotationDegrees(age * 24f));
        // Rocks up to 25 degrees either way, one cycle about every 31 ticks.
        pose.mulPose(Axis.XP.rotationDegrees(Mth.sin(age * 0.2f) * 25f));
        pose.scale(0.8f, 0.8f, 0.8f);
        // 0xF000F0 is full block and sky light; the entity id is passed as the seed for the item
        // model.
        items.renderStatic(look, ItemDisplayContext.GROUND, 0xF000F0,
                OverlayTexture.NO_OVERLAY, pose, buffers, e.level(), e.getId());
        pose.popPose();
        super.render(e, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(MilliHenry entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
