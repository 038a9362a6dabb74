package com.selrino.client.rift;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.selrino.boss.GroundZeroTrigger;
import com.selrino.boss.WorldRift;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Procedural renderer for a world rift: a jagged curtain billboarded towards
 * the camera, made of a glow halo, an end-portal fill, glowing rims and a
 * white seam, with a faint beam rising above it and block shards orbiting it.
 * Shapes are driven by the rift's state, age and time, plus a per-rift seed.
 */
public class WorldRiftRenderer extends EntityRenderer<WorldRift> {

    static final float HEIGHT = 5.0f;
    static final float BOTTOM = 0.4f;
    static final int SEGMENTS = 22;

    /**
     * Repeated entries weight the mix. The array length sets the shard count to seven.
     */
    private static final BlockState[] SHARDS = {
            Blocks.OBSIDIAN.defaultBlockState(),
            Blocks.CRYING_OBSIDIAN.defaultBlockState(),
            Blocks.AMETHYST_BLOCK.defaultBlockState(),
            Blocks.BLACKSTONE.defaultBlockState(),
            Blocks.CRYING_OBSIDIAN.defaultBlockState(),
            Blocks.OBSIDIAN.defaultBlockState(),
            Blocks.AMETHYST_BLOCK.defaultBlockState(),
    };

    private final BlockRenderDispatcher blocks;

    public WorldRiftRenderer(EntityRendererProvider.Context context) {
        super(context);
        blocks = context.getBlockRenderDispatcher();
        shadowRadius = 0.0f;
    }

    @Override
    public ResourceLocation getTextureLocation(WorldRift rift) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    /** Full curtain width (blocks) per life state, with the life's own motion. */
    static float width(WorldRift.State state, float age, float time) {
        return switch (state) {
            // A calm, faint sliver.
            case DORMANT -> 0.16f + 0.035f * Mth.sin(time * 0.25f);
            // Cubic ease that overshoots wide, plus a fast jitter.
            case OPENING -> {
                float t = Mth.clamp(age / 26.0f, 0.0f, 1.0f);
                // Cubic ease from 0 at t=0 to 1 at t=1 that rises above 1 in between (t=0.5 gives
                // 1.05). Width ends at 0.16 + 1.2 = 1.36, the width OPEN starts from.
                float back = 1.0f + 2.4f * (float) Math.pow(t - 1.0f, 3) + 1.4f * (float) Math.pow(t - 1.0f, 2);
                yield 0.16f + 1.2f * back + 0.05f * Mth.sin(age * 2.3f);
            }
            // Settle from the overshoot to a steady width with a slow sway.
            case OPEN -> Mth.lerp(Mth.clamp(age / 20.0f, 0.0f, 1.0f), 1.36f, 0.64f)
                    + 0.06f * Mth.sin(time * 0.3f);
            // Smoothstep shrink to nothing, with a wobble.
            case CLOSING -> {
                float t = Mth.clamp(age / 46.0f, 0.0f, 1.0f);
                float s = t * t * (3.0f - 2.0f * t);
                // Reaches exactly 0 at age 46, so the curtain is then skipped by the width check
                // in render.
                yield 0.64f * (1.0f - s) * (1.0f + 0.15f * Mth.sin(age * 1.7f));
            }
        };
    }

    /** Core/halo palette per boss; violet while dormant. */
    static float[] color(GroundZeroTrigger.Boss boss, WorldRift.State state) {
        if (state == WorldRift.State.DORMANT) return new float[]{0.62f, 0.30f, 1.00f};
        return switch (boss) {
            case GIGA -> new float[]{1.00f, 0.72f, 0.18f};
            case SIGMA -> new float[]{0.45f, 0.85f, 1.00f};
            case HEROBRINE -> new float[]{0.85f, 0.95f, 1.00f};
            case RANDOM -> new float[]{0.62f, 0.30f, 1.00f};
        };
    }

    /** Seeded integer hash mixed with a slow sine wobble, clamped to [0,1]. */
    private static float jag(int seed, int i, float time, float speed) {
        int h = seed * 734287 + i * 912931;
        h = (h ^ (h >>> 13)) * 1274126177;
        float base = (((h ^ (h >>> 16)) & 0xFFFF) / 65535.0f);
        // base*0.75 plus a 0.25-wide wave already spans 0 to 1; the clamp only guards float
        // rounding. With time and speed 0 the result is a fixed value per seed and index.
        return Mth.clamp(base * 0.75f + 0.25f * (0.5f + 0.5f * Mth.sin(time * speed + i * 1.7f + base * 6.0f)), 0.0f, 1.0f);
    }

    @Override
    public void render(WorldRift rift, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        WorldRift.State state = rift.shownState();
        float age = rift.shownAge(partialTick);
        float time = rift.tickCount + partialTick;
        float w = width(state, age, time);
        float[] col = color(rift.boss(), state);
        // The UUID hash keeps each rift's jagged shape stable across frames while differing
        // between rifts.
        int seed = rift.getUUID().hashCode();

        Vec3 cam = entityRenderDispatcher.camera.getPosition();
        pose.pushPose();
        // Billboard about the vertical axis so the curtain faces the camera.
        pose.mulPose(Axis.YP.rotation(
                (float) Math.atan2(cam.x - rift.getX(), cam.z - rift.getZ())));

        Matrix4f m = pose.last().pose();
        // One more entry than SEGMENTS so neighbouring segments share their edge rows.
        float[] ys = new float[SEGMENTS + 1];
        float[] left = new float[SEGMENTS + 1];
        float[] right = new float[SEGMENTS + 1];
        for (int i = 0; i <= SEGMENTS; i++) {
            float t = i / (float) SEGMENTS;
            // Lens-shaped profile, zero at both ends, with a zig-zag centre line
            // and jagged edges.
            float shape = (float) Math.pow(Math.max(0.0f, Mth.sin((float) Math.PI * t)), 0.62);
            float hw = w * shape;
            // Alternating sign zig-zags the centre line. The min scales the offset down for rifts
            // narrower than 0.4 so thin slivers stay straight.
            float mid = ((i % 2 == 0) ? 1 : -1) * 0.16f * Math.min(1.0f, w * 2.5f)
                    * shape * (0.4f + jag(seed, i, time, 0.07f));
            ys[i] = BOTTOM + HEIGHT * t;
            // Index offsets of 40 and 80 give each edge its own hash stream, separate from the
            // centre line.
            left[i] = mid - hw * (0.70f + 0.45f * jag(seed, i + 40, time, 0.11f));
            right[i] = mid + hw * (0.70f + 0.45f * jag(seed, i + 80, time, 0.13f));
        }

        if (w > 0.01f) {
            VertexConsumer glow = buffers.getBuffer(RenderType.lightning());

            // Flash that peaks partway through opening and fades again.
            float flare = state == WorldRift.State.OPENING
                    ? Mth.clamp(1.0f - Math.abs(age - 14.0f) / 16.0f, 0.0f, 1.0f) : 0.0f;
            // A centre height of 2.9 is BOTTOM + HEIGHT / 2, the middle of the curtain.
            fan(glow, m, 0.0f, 2.9f, -0.06f, 1.4f + w * 2.2f + flare * 3.5f, 3.1f + flare * 2.0f,
                    col, 0.22f + 0.15f * flare + (state == WorldRift.State.DORMANT ? 0.05f : 0.0f));

            // Soft halo hugging the curtain.
            for (int i = 0; i < SEGMENTS; i++) {
                float pad = 0.22f + w * 0.35f;
                quad(glow, m,
                        left[i] - pad, ys[i], right[i] + pad, ys[i],
                        right[i + 1] + pad, ys[i + 1], left[i + 1] - pad, ys[i + 1],
                        -0.03f, col[0], col[1], col[2], 0.38f);
            }

            // End-portal fill, slightly narrower than the curtain.
            VertexConsumer portal = buffers.getBuffer(RenderType.endPortal());
            for (int i = 0; i < SEGMENTS; i++) {
                // Scales x about the local origin, not the zig-zag centre, so the fill shrinks
                // towards the rift axis.
                portalQuad(portal, m,
                        left[i] * 0.86f, ys[i], right[i] * 0.86f, ys[i],
                        right[i + 1] * 0.86f, ys[i + 1], left[i + 1] * 0.86f, ys[i + 1]);
            }

            // Coloured glow rim plus a thinner white rim along both edges.
            glow = buffers.getBuffer(RenderType.lightning());
            float edge = 0.05f + Math.min(0.06f, w * 0.05f);
            for (int i = 0; i < SEGMENTS; i++) {
                line(glow, m, left[i], ys[i], left[i + 1], ys[i + 1], edge * 2.4f, 0.03f, col[0], col[1], col[2], 0.7f);
                line(glow, m, right[i], ys[i], right[i + 1], ys[i + 1], edge * 2.4f, 0.03f, col[0], col[1], col[2], 0.7f);
                line(glow, m, left[i], ys[i], left[i + 1], ys[i + 1], edge, 0.04f, 1f, 1f, 1f, 0.95f);
                line(glow, m, right[i], ys[i], right[i + 1], ys[i + 1], edge, 0.04f, 1f, 1f, 1f, 0.95f);
            }
            // A white seam down the middle once awake, brightest while opening.
            if (state != WorldRift.State.DORMANT) {
                float core = state == WorldRift.State.OPENING ? 0.55f : 0.25f;
                for (int i = 0; i < SEGMENTS; i++) {
                    float cl = Mth.lerp(0.5f, left[i], right[i]);
                    float cr = Mth.lerp(0.5f, left[i + 1], right[i + 1]);
                    // Width follows the local gap between the edges, so the seam tapers to nothing
                    // at both ends.
                    line(glow, m, cl, ys[i], cr, ys[i + 1], (right[i] - left[i]) * 0.18f,
                            0.05f, 1f, 1f, 1f, core);
                }
            }
        }
        // Beam brightness per state.
        float beam = switch (state) {
            case DORMANT -> 0.32f;
            case OPENING -> 0.70f;
            case OPEN -> 0.30f;
            // Fades linearly to 0 at age 50, after which the beam is skipped.
            case CLOSING -> 0.30f * Math.max(0.0f, 1.0f - age / 50.0f);
        };
        if (beam > 0.01f) {
            // A faint beam rising from just above the curtain, fading upwards.
            VertexConsumer glow = buffers.getBuffer(RenderType.lightning());
            // 5.4 is BOTTOM + HEIGHT, the top of the curtain. The beam spans 4.8 to 51.4.
            float top = 5.4f;
            float bw = 0.070f + 0.05f * Mth.sin(time * 0.2f);
            gradientQuad(glow, m, -bw * 2.5f, top - 0.6f, bw * 2.5f, top + 46.0f, col, beam * 0.5f);
            gradientQuad(glow, m, -bw, top - 0.6f, bw, top + 46.0f, new float[]{1, 1, 1}, beam);
        }
        // Popped before the shards so they orbit in world axes, not in the billboarded frame.
        pose.popPose();

        shards(rift, state, age, time, pose, buffers);

        super.render(rift, yaw, partialTick, pose, buffers, light);
    }

    /** Block shards orbiting the rift: flung outwards while opening and pulled
     *  inwards while closing, spinning faster in those states. */
    private void shards(WorldRift rift, WorldRift.State state, float age, float time,
                        PoseStack pose, MultiBufferSource buffers) {
        int seed = rift.getUUID().hashCode();
        float out = switch (state) {
            case DORMANT -> 0.0f;
            case OPENING -> Math.min(1.6f, age * 0.070f);
            case OPEN -> Math.max(0.6f, 1.6f - age * 0.05f);
            // Negative while closing, shrinking the base radius of 2.1 to 3.4 by up to 2.2.
            case CLOSING -> -Math.min(2.2f, age * 0.05f);
        };
        float spin = state == WorldRift.State.OPENING ? 6.0f
                : state == WorldRift.State.CLOSING ? 4.0f : 1.0f;
        for (int i = 0; i < SHARDS.length; i++) {
            // Zero time and speed give each shard a fixed phase, radius, height and size.
            float phase = jag(seed, i + 200, 0.0f, 0.0f) * 6.2831855f;
            // Even and odd shards orbit in opposite directions.
            float a = phase + time * 0.012f * (i % 2 == 0 ? 1 : -1);
            float r = 2.1f + jag(seed, i + 220, 0.0f, 0.0f) * 1.3f + out;
            // Also stops small-radius shards from crossing to the far side when the radius turns
            // negative.
            if (r < 0.2f) continue; // pulled into the centre
            float y = 0.9f + jag(seed, i + 240, 0.0f, 0.0f) * 3.8f
                    + 0.18f * Mth.sin(time * 0.05f + i);
            float s = 0.22f + jag(seed, i + 260, 0.0f, 0.0f) * 0.22f;

            pose.pushPose();
            pose.translate(Mth.cos(a) * r, y, Mth.sin(a) * r);
            pose.mulPose(Axis.YP.rotationDegrees(time * 1.7f * spin + i * 47.0f));
            pose.mulPose(Axis.XP.rotationDegrees(time * 1.1f * spin + i * 31.0f));
            pose.scale(s, s, s);
            // Centres the unit block on the orbit point, so spin and scale pivot about its middle.
            pose.translate(-0.5f, -0.5f, -0.5f);
            // Packed full block and sky light, so shards glow regardless of the world light.
            blocks.renderSingleBlock(SHARDS[i], pose, buffers, 0xF000F0,
                    OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
    }

    private static void quad(VertexConsumer vc, Matrix4f m,
                             float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy,
                             float z, float r, float g, float b, float alpha) {
        // Force a consistent winding regardless of the caller's corner order.
        if (signedArea(ax, ay, bx, by, cx, cy, dx, dy) < 0.0f) {
            float t;
            t = bx; bx = dx; dx = t; t = by; by = dy; dy = t;
        }
        vc.addVertex(m, ax, ay, z).setColor(r, g, b, alpha);
        vc.addVertex(m, bx, by, z).setColor(r, g, b, alpha);
        vc.addVertex(m, cx, cy, z).setColor(r, g, b, alpha);
        vc.addVertex(m, dx, dy, z).setColor(r, g, b, alpha);
    }

    /** End-portal face with the same winding fix as {@link #quad}. */
    private static void portalQuad(VertexConsumer vc, Matrix4f m,
                                   float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy) {
        if (signedArea(ax, ay, bx, by, cx, cy, dx, dy) < 0.0f) {
            float t;
            t = bx; bx = dx; dx = t; t = by; by = dy; dy = t;
        }
        vc.addVertex(m, ax, ay, 0.0f);
        vc.addVertex(m, bx, by, 0.0f);
        vc.addVertex(m, cx, cy, 0.0f);
        vc.addVertex(m, dx, dy, 0.0f);
    }

    private static float signedArea(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy) {
        return ax * by - bx * ay + (bx * cy - cx * by) + (cx * dy - dx * cy) + (dx * ay - ax * dy);
    }

    /** One glow stroke between two points, with a chosen half-width. */
    private static void line(VertexConsumer vc, Matrix4f m,
                             float ax, float ay, float bx, float by, float w, float z,
                             float r, float g, float b, float alpha) {
        float dx = bx - ax;
        float dy = by - ay;
        float len = Mth.sqrt(dx * dx + dy * dy);
        // Skips near-zero segments, which would otherwise divide by zero below.
        if (len < 1.0e-4f) return;
        // Unit normal to the segment times w, so the stroke is 2w wide.
        float px = -dy / len * w;
        float py = dx / len * w;
        quad(vc, m, ax + px, ay + py, ax - px, ay - py,
                bx - px, by - py, bx + px, by + py, z, r, g, b, alpha);
    }

    /** Elliptical radial fan fading from the centre alpha to zero at the rim. */
    private static void fan(VertexConsumer vc, Matrix4f m, float cx, float cy, float z,
                            float rx, float ry, float[] c, float alpha) {
        final int n = 20;
        for (int i = 0; i < n; i++) {
            float a0 = 6.2831855f * i / n;
            float a1 = 6.2831855f * (i + 1) / n;
            // Each slice is written as a quad whose first and last corners are both the centre,
            // which renders as a triangle.
            vc.addVertex(m, cx, cy, z).setColor(c[0], c[1], c[2], alpha);
            vc.addVertex(m, cx + Mth.cos(a0) * rx, cy + Mth.sin(a0) * ry, z).setColor(c[0], c[1], c[2], 0f);
            vc.addVertex(m, cx + Mth.cos(a1) * rx, cy + Mth.sin(a1) * ry, z).setColor(c[0], c[1], c[2], 0f);
            vc.addVertex(m, cx, cy, z).setColor(c[0], c[1], c[2], alpha);
        }
    }

    /** Vertical-gradient quad (bottom alpha -> top 0), for the beam. */
    private static void gradientQuad(VertexConsumer vc, Matrix4f m,
                                     float x0, float y0, float x1, float y1, float[] c, float alpha) {
        vc.addVertex(m, x0, y0, 0.02f).setColor(c[0], c[1], c[2], alpha);
        vc.addVertex(m, x1, y0, 0.02f).setColor(c[0], c[1], c[2], alpha);
        vc.addVertex(m, x1, y1, 0.02f).setColor(c[0], c[1], c[2], 0f);
        vc.addVertex(m, x0, y1, 0.02f).setColor(c[0], c[1], c[2], 0f);
    }
}
