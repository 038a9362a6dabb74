package com.selrino.client.mob;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrino.SelriNo;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Paints a _glow texture over the mod's models on an eyes layer. The gear id
 * of each entity picks the texture; gear without a _glow texture paints nothing.
 *
 * The glow layer skips invisible mobs outright.
 */
public class GlowLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    /**
     * Remembers whether each glow texture exists, including misses; entries are never removed, so
     * each answer is fixed after its first lookup.
     */
    private static final Map<ResourceLocation, Boolean> EXISTS = new HashMap<>();

    private final Function<T, String> gear;

    public GlowLayer(RenderLayerParent<T, M> parent, Function<T, String> gear) {
        super(parent);
        this.gear = gear;
    }

    // the glow texture for a gear id, or null if there is none; lookups are cached
    static @Nullable ResourceLocation glowTexture(@Nullable String gear) {
        if (gear == null) {
            return null;
        }
        // For example, gear "vest" looks for textures/entity/gear/vest_glow.png in the mod's
        // namespace.
        ResourceLocation id = SelriNo.id("textures/entity/gear/" + gear + "_glow.png");
        return EXISTS.computeIfAbsent(id,
                k -> Minecraft.getInstance().getResourceManager().getResource(k).isPresent()) ? id : null;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing,
            float limbSwingAmount, float partialTick, float age, float headYaw, float headPitch) {

        // Invisible entities paint no glow at all, not a faded one.
        if (entity.isInvisible()) {
            return;
        }

        ResourceLocation tex = glowTexture(gear.apply(entity));
        if (tex == null) {
            return;
        }

        // 0xF00000 is packed light with sky level 15 and block level 0, the full-bright value eyes
        // layers use, so the glow ignores world light.
        getParentModel().renderToBuffer(pose, buffers.getBuffer(RenderType.eyes(tex)), 0xF00000,
                OverlayTexture.NO_OVERLAY);
    }
}
