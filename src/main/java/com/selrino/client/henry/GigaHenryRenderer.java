package com.selrino.client.henry;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.selrino.SelriNo;
import com.selrino.boss.henry.GigaHenry;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renderer for Giga Henry: the vanilla player mesh with a glow layer, relief,
 * laurel halo and copper coils. Hover, spin, lean, sink, scale and the white
 * flash are driven by the entity's intro, death and action state.
 */
public class GigaHenryRenderer extends MobRenderer<GigaHenry, GigaHenryModel> {
    public static final ResourceLocation TEXTURE = SelriNo.id("textures/entity/giga_henry/giga_henry.png");
    public static final ResourceLocation GLOW = SelriNo.id("textures/entity/giga_henry/giga_henry_glow.png");
    private static final RenderType GLOW_TYPE = RenderType.eyes(GLOW);

    private static final float SPARK_TICKS = 8f;

    public GigaHenryRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new GigaHenryModel(ctx.bakeLayer(ModelLayers.PLAYER)), 1.4f);
        addLayer(new EyesLayer<GigaHenry, GigaHenryModel>(this) {
            @Override
            public RenderType renderType() {
                return GLOW_TYPE;
            }
        });
        // Layers draw in the order added, after the base model.
        addLayer(new GigaHenryReliefLayer(this, ctx.getModelSet()));
        addLayer(new LaurelHaloLayer(this, ctx.getModelSet()));
        addLayer(new CopperCoilLayer(this, ctx.getModelSet()));
    }

    @Override
    public ResourceLocation getTextureLocation(GigaHenry entity) {
        return TEXTURE;
    }

    @Override
    protected void setupRotations(GigaHenry e, PoseStack pose, float bob, float yBodyRot,
                                  float partialTick, float scale) {
        // Lift by the hover height (divided by the entity scale), add the spin to
        // the body yaw, then apply the lean and the crouch sink.
        float hover = e.hoverHeight(partialTick);
        // scale is the entity scale already applied to the pose, so dividing keeps the lift in
        // unscaled units: hover 1 at scale 2 translates by 0.5. The 0.01 floor prevents division
        // by zero.
        if (hover != 0f) pose.translate(0f, hover / Math.max(0.01f, scale), 0f);
        super.setupRotations(e, pose, bob, yBodyRot + spin(e, partialTick), partialTick, scale);
        float lean = lean(e, partialTick);
        if (lean != 0f) pose.mulPose(Axis.XP.rotationDegrees(-lean));
        float sink = sink(e, partialTick);
        // The sink comes after the lean, so it moves along the leaned axis.
        if (sink != 0f) pose.translate(0f, -sink, 0f);
    }

    /** Extra yaw in degrees: six accelerating turns late in the death, an eased
        spin-in during the intro. */
    static float spin(GigaHenry e, float partial) {
        if (e.dying()) {
            float t = e.dyingTicks() + partial;
            if (t < 70f) return 0f;
            // k runs from 0 to 1 over ticks 70 to 100. The growth is quadratic, so at tick 85 the
            // yaw is 540 degrees.
            float k = Math.min(1f, (t - 70f) / 30f);
            return 2160f * k * k; // six turns, then held
        }
        if (e.inIntro()) {
            float k = Math.min(1f, e.introElapsed(partial) / 40f);
            // The spin starts at -900 and eases to exactly 0, so yaw does not snap when the intro
            // ends.
            return 900f * (1f - (1f - k) * (1f - k)) - 900f; // two and a half eased turns, then held
        }
        return 0f;
    }

    /** Forward/back lean in degrees for the death, the intro and each action. */
    static float lean(GigaHenry e, float partial) {
        if (e.dying()) {
            float t = e.dyingTicks() + partial;
            // Death lean is a wobble until tick 30, a back lean of -12 until tick 70, then a
            // forward lean of 10.
            if (t < 30f) {
                // Stagger wobble.
                return Mth.sin(t * 1.9f) * 7f;
            }
            if (t < 70f) return -12f;
            return 10f;
        }
        if (e.inIntro()) {
            float x = e.introElapsed(partial);
            if (x >= 130f) {
                // Ease into a back lean, then settle into a slight forward lean.
                float speak = Mth.clamp((x - 150f) / 8f, 0f, 1f);
                float spark = Math.min(1f, (x - 130f) / 5f);
                return Mth.lerp(speak, -16f * spark, 3f);
            }
            return x < 100f ? -8f : 0f;
        }
        float p = e.actionProgress(partial);
        float degrees = switch (e.action()) {
            // The lean goes back to -8 by mid-action, then swings to +14 over the next quarter and
            // holds there.
            case 1 -> p < 0.5f
                    ? -8f * p / 0.5f
                    : -8f + 22f * Math.min(1f, (p - 0.5f) / 0.25f);
            case 3 -> p < GigaHenryModel.empCharge() ? 0f : -15f;
            case 5 -> -6f;
            case 6 -> -12f;
            case 9 -> -10f * (1f - p);
            case 10 -> p < 0.5f ? -8f * p / 0.5f : 0f;
            case 11 -> -6f;
            case 12 -> 12f * Mth.sin(p * Mth.PI);
            case 13 -> p < 0.6666667f ? 0f : -8f;
            case 14 -> p < 0.3478261f ? -5f : 6f;
            default -> 0f;
        };
        return degrees;
    }

    /** Downward offset from the crouch; none while dying. */
    static float sink(GigaHenry e, float partial) {
        return e.dying() ? 0f : 0.125f * GigaHenryModel.crouch(e, partial);
    }

    @Override
    protected void scale(GigaHenry e, PoseStack pose, float partialTick) {
        // Player-model base scale times the intro/death body scale.
        float s = 0.9375f * bodyScale(e, partialTick);
        pose.scale(s, s, s);
    }

    @Override
    protected float getShadowRadius(GigaHenry e) {
        // The shadow shrinks with the body but never grows past its normal size.
        return super.getShadowRadius(e) * Math.min(1f, bodyScale(e, 0f));
    }

    /** White flash: strobe then fade-in while dying, intro pulses, a flash
        during action 6, and a quickening pulse while quenched. */
    @Override
    protected float getWhiteOverlayProgress(GigaHenry e, float partialTick) {
        if (e.dying()) {
            float t = e.dyingTicks() + partialTick;
            if (t < 30f) {
                // Strobe on a four-tick cycle.
                return (int) t % 4 < 2 ? 0.75f : 0.20f;
            }
            if (t < 70f) {
                // The flash ramps from 0.3 at tick 30 to 0.9 at tick 70, then jumps to full white.
                return 0.3f + 0.6f * (t - 30f) / 40f;
            }
            return 1f;
        }
        if (e.inIntro()) {
            float x = e.introElapsed(partialTick);
            if (x < 40f) return 1f - 0.7f * x / 40f;
            if (x < 100f) return 0.25f + 0.15f * Mth.sin(x * 0.4f);
            if (x >= 150f) return 0.06f + 0.05f * Mth.sin(x * 0.5f);
            // Ticks 100 to 130 give no flash.
            return x >= 130f ? 0.15f + 0.1f * Mth.sin(x * 1.3f) : 0f;
        }
        if (e.action() == 6) {
            return 0.35f * Mth.sin(e.actionProgress(partialTick) * Mth.PI);
        }
        // Quench pulse: grows stronger and faster as the quench runs out.
        int q = e.quenchTicks();
        if (q > 0) {
            // At q 200, t is 0 and the beat rate is 0.25 rad per tick. At q 50, t is 0.75, the
            // rate is 1.3 and the peak is 0.75.
            float t = 1f - q / 200f; // 0 fresh -> 1 at the end
            float beat = 0.5f + 0.5f * Mth.sin((e.tickCount + partialTick) * (0.25f + t * 1.4f));
            return Mth.clamp(0.15f + t * 0.8f * beat, 0f, 1f);
        }
        return e.powerless() ? 0.08f : 0f;
    }

    /** Body scale: shrinks away at the end of the death, grows in with an
        overshoot (easeOutBack) during the intro. */
    static float bodyScale(GigaHenry e, float partial) {
        if (e.dying()) {
            float t = e.dyingTicks() + partial;
            // Scale is never exactly zero. From tick 100 it is held at 0.001, and the 0.02 floor
            // covers the end of the shrink. At tick 85, k is 0.5, giving 0.75.
            if (t >= 100f) return 0.001f;
            if (t < 70f) return 1f;
            float k = (t - 70f) / 30f;
            return Math.max(0.02f, 1f - k * k);
        }
        if (e.inIntro()) {
            // Hold small for 8 ticks, then easeOutBack to full size over 32 ticks.
            float k = Mth.clamp((e.introElapsed(partial) - 8f) / 32f, 0f, 1f);
            float c1 = 1.70158f;
            float c3 = c1 + 1f;
            float back = 1f + c3 * (float) Math.pow(k - 1f, 3) + c1 * (float) Math.pow(k - 1f, 2);
            return Math.max(0.03f, 0.03f + 0.97f * back);
        }
        return 1f;
    }
}
