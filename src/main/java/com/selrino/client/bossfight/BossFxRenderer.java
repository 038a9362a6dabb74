package com.selrino.client.bossfight;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.selrino.boss.fight.BossFx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws every {@link BossFx} kind from its scalars. Glowing rings, markers and beams go to the
 * additive {@code lightning()} buffer, quake shards are rendered as real blocks, and the shadow
 * decal uses the {@code entityShadow()} buffer.
 */
public class BossFxRenderer extends EntityRenderer<BossFx> {

    /**
     * Full turn in radians; every angle below is TAU times a fraction, so segment and spoke
     * spacing stay exact.
     */
    private static final float TAU = (float) (Math.PI * 2);
    private static final ResourceLocation SHADOW_TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/misc/shadow.png");

    public BossFxRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.0f; // we draw our own ground decal for shadows
    }

    /** Required by the vanilla pipeline; the atlas is a valid sheet and we never sample it. */
    @Override
    public ResourceLocation getTextureLocation(BossFx fx) {
        return InventoryMenu.BLOCK_ATLAS;
    }

    // Per-FX culling: within 160 blocks of the camera and inside the view frustum.
    @Override
    public boolean shouldRender(BossFx fx, Frustum frustum, double camX, double camY, double camZ) {
        // Compares squared distances so no square root is needed: 160 blocks is 25600.
        return fx.distanceToSqr(camX, camY, camZ) < 160.0 * 160.0
                && frustum.isVisible(fx.getBoundingBoxForCulling());
    }

    @Override
    public void render(BossFx fx, float entityYaw, float partialTicks,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        // Ticks since spawn, including the fraction of the current tick, so motion stays smooth
        // between ticks.
        float t = fx.tickCount + partialTicks;
        // Normalised age. It is clamped so effects that outlive life() hold their final state.
        // Example: tickCount 10, partial 0.5, life 20 gives p = 0.525.
        float p = Mth.clamp(t / fx.life(), 0.0f, 1.0f);
        int c = fx.color();
        // Color is read as 0xRRGGBB and any higher byte is ignored. Example: 0xFF8000 gives r 1.0,
        // g about 0.502, b 0.
        float r = ((c >> 16) & 0xFF) / 255f;
        float g = ((c >> 8) & 0xFF) / 255f;
        float b = (c & 0xFF) / 255f;

        switch (fx.kind()) {
            case RING -> ring(pose, buffers, fx.size(), p, r, g, b);
            case QUAKE -> quake(fx, pose, buffers, p, t, r, g, b, light);
            case MARKER -> marker(pose, buffers, fx.size(), p, t, r, g, b);
            case BEAM -> beam(fx, pose, buffers, partialTicks, t, r, g, b);
            case SHADOW -> shadow(pose, buffers, fx.size(), p, light);
            default -> {
            }
        }
        // Called after the effect so the base renderer still runs on the unchanged pose.
        super.render(fx, entityYaw, partialTicks, pose, buffers, light);
    }

    // ---- RING: expanding shockwave + ground wall ------------------------------------

    private static void ring(PoseStack pose, MultiBufferSource buffers, float radius,
                             float p, float r, float g, float b) {
        // Cubic ease-out: at p = 0.5 the front is already 0.875 of the radius.
        float front = 1.0f - (1.0f - p) * (1.0f - p) * (1.0f - p); // ease-out front expansion
        float R = radius * front;
        // The band narrows from 2.2 at spawn to 0.6 at the end.
        float width = 0.6f + 1.6f * (1.0f - p);
        float alpha = 1.0f - p;

        Matrix4f m = pose.last().pose();
        VertexConsumer vc = buffers.getBuffer(RenderType.lightning());

        // Expanding band: transparent on the inside, alpha rising toward the leading edge.
        annulus(m, vc, Math.max(0f, R - width), R, 0.06f, r, g, b, 0f, alpha * 0.8f, 48);
        // Bright leading rim.
        annulus(m, vc, Math.max(0f, R - 0.18f), R + 0.12f, 0.07f,
                mix(r, 1f, 0.5f), mix(g, 1f, 0.5f), mix(b, 1f, 0.5f), alpha, alpha, 48);
        // Vertical wall, shrinking and fading as it ages.
        wall(m, vc, R, 0.06f, 1.4f * (1.0f - p), r, g, b, alpha * 0.55f, 48);
    }

    // ---- QUAKE: tumbling ring of ground shards ---------------------------------------

    private void quake(BossFx fx, PoseStack pose, MultiBufferSource buffers,
                       float p, float t, float r, float g, float b, int light) {
        // Unlike the ring, the quake front grows linearly with age.
        float front = fx.size() * p;
        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        int count = 26;
        // Two staggered rings so it reads as a wave, not a wheel.
        for (int ring = 0; ring < 2; ring++) {
            // The second ring trails 1.2 blocks behind. Rings under 0.6 are skipped so shards
            // don't pile up at the centre.
            float R = front - ring * 1.2f;
            if (R < 0.6f) {
                continue;
            }
            for (int i = 0; i < count; i++) {
                // Even spacing of TAU/26, a 0.12 rad offset for the second ring, and up to 0.1 rad
                // of jitter. hash is fixed per index, so shards keep their place from frame to
                // frame.
                float a = TAU * i / count + ring * 0.12f + hash(i, 3) * 0.1f;
                float x = Mth.cos(a) * R;
                float z = Mth.sin(a) * R;
                // No solid block within three blocks below means this shard is skipped.
                BlockState state = groundAt(fx, x, z);
                if (state == null) {
                    continue;
                }

                // Front shards lift 0.25 to 0.6 blocks, trailing shards only 0.05 to 0.15.
                float rise = ring == 0 ? (0.25f + 0.35f * hash(i, 7)) : (0.05f + 0.1f * hash(i, 9));
                float scale = ring == 0 ? (0.42f + 0.16f * hash(i, 5)) : 0.28f;

                // Each shard's transforms must be popped before the next shard and before
                // super.render.
                pose.pushPose();
                pose.translate(x, rise, z);
                pose.mulPose(Axis.YP.rotation(a + hash(i, 11) * 2.0f));
                pose.mulPose(Axis.XP.rotation((hash(i, 13) - 0.5f) * 1.2f)); // tumble
                pose.scale(scale, scale, scale);
                // Block origin is a corner; recentre around the shard centre.
                pose.translate(-0.5f, -0.5f, -0.5f);
                // Lit with the effect's own packed light, not the light at the sampled block.
                blocks.renderSingleBlock(state, pose, buffers, light, OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }
        }
    }

    // ---- MARKER: telegraph ring, closing ring, center pulse, blade cross -----------

    private static void marker(PoseStack pose, MultiBufferSource buffers,
                               float radius, float p, float t, float r, float g, float b) {
        // Oscillates in [0, 1] with a period of about 9 ticks (2π / 0.7).
        float pulse = 0.5f + 0.5f * Mth.sin(t * 0.7f);
        Matrix4f m = pose.last().pose();
        VertexConsumer vc = buffers.getBuffer(RenderType.lightning());

        // A breathing warning area: soft inside fill + bright perimeter rim.
        annulus(m, vc, 0f, radius, 0.06f, r, g, b, 0.10f + 0.1f * pulse, 0.18f + 0.12f * pulse, 40);
        annulus(m, vc, radius - 0.22f, radius, 0.07f, r, g, b, 0.9f, 0.9f, 40);

        // Closing build-up ring, shrinking toward the centre as p goes to 1.
        float close = radius * (1.0f - p);
        // Skips the closing ring once it has shrunk below 0.1 blocks.
        if (close > 0.1f) {
            annulus(m, vc, Math.max(0f, close - 0.16f), close, 0.08f, 1f, 1f, 1f, 0.85f, 0.85f, 40);
        }

        // Four glowing target spokes, slowly rotating.
        for (int i = 0; i < 4; i++) {
            // Turns 0.03 rad per tick, so about 209 ticks per full turn.
            float a = TAU * i / 4.0f + t * 0.03f;
            float ca = Mth.cos(a);
            float sa = Mth.sin(a);
            float half = 0.09f;
            // Each spoke runs from 72% of the radius to the rim and is 0.18 wide, offset 0.09 to
            // each side perpendicular to its direction. Corners are listed in order around the
            // quad.
            quadFlat(m, vc,
                    ca * radius * 0.72f - sa * half, sa * radius * 0.72f + ca * half,
                    ca * radius * 0.72f + sa * half, sa * radius * 0.72f - ca * half,
                    ca * radius + sa * half, sa * radius - ca * half,
                    ca * radius - sa * half, sa * radius + ca * half,
                    0.08f, r, g, b, 0.9f);
        }
    }

    // ---- BEAM: two-layer ribbon with an end flare ------------------------------------

    private void beam(BossFx fx, PoseStack pose, MultiBufferSource buffers,
                      float partialTicks, float t, float r, float g, float b) {
        // Interpolated position. All geometry below is relative to it, because the pose is already
        // placed at the entity.
        Vec3 base = fx.getPosition(partialTicks);
        Entity owner = fx.owner();
        float width = fx.size();
        // Without an owner the beam starts 1.5 blocks above the effect.
        Vec3 a = base.add(0, 1.5, 0);
        if (owner != null) {
            // Start the beam in front of the owner's eyes, following where it looks.
            Vec3 look = owner.getViewVector(partialTicks);
            Vec3 eye = owner.getEyePosition(partialTicks);
            if (width < 0.2f) {
                // Thin beams start offset to the right and slightly below the view line.
                Vec3 right = new Vec3(-look.z, 0, look.x);
                // Looking straight up or down leaves no horizontal perpendicular, so no sideways
                // offset is used.
                right = right.lengthSqr() < 1.0e-6 ? Vec3.ZERO : right.normalize();
                // 0.7 forward along the view, 0.3 sideways, 0.45 down.
                a = eye.add(look.scale(0.7)).add(right.scale(0.3)).subtract(0, 0.45, 0);
            } else {
                a = eye.add(look.scale(0.4));
            }
        }
        Vec3 aLocal = a.subtract(base);
        Vec3 b0 = fx.endPoint().subtract(base);
        // Camera in the same local space, so the ribbons can turn toward it.
        Vec3 camRel = entityRenderDispatcher.camera.getPosition().subtract(base);

        // While locked, brightness flickers between 0.1 and 1.0, with a period of about 2 ticks.
        float charge = fx.locked() ? (0.55f + 0.45f * Mth.sin(t * 3.1f)) : 1.0f;

        Matrix4f m = pose.last().pose();
        VertexConsumer vc = buffers.getBuffer(RenderType.lightning());

        // Outer body: wide and faint.
        ribbon(m, vc, aLocal, b0, camRel, width, r, g, b, charge * 0.45f);
        // Inner core: white while locked, otherwise mixed toward white; narrow and solid.
        ribbon(m, vc, aLocal, b0, camRel, width * 0.3f,
                fx.locked() ? 1f : mix(r, 1f, 0.7f), fx.locked() ? 1f : mix(g, 1f, 0.7f),
                fx.locked() ? 1f : mix(b, 1f, 0.7f), charge * 0.95f);
        // Camera-facing star flare at the beam's end point.
        float bloom = width * (2.2f + 0.5f * Mth.sin(t * 1.7f));
        // Flare size swings between 1.7 and 2.7 times the beam width.
        billboard(m, vc, b0, camRel, bloom, r, g, b, charge * 0.8f);
        // Fading disc at the end point.
        Matrix4f at = new Matrix4f(m).translate((float) b0.x, (float) b0.y, (float) b0.z);
        annulus(at, vc, 0f, width * 2.5f, 0.05f, r, g, b, 0.5f * charge, 0.0f, 24);
    }

    // ---- SHADOW: dark ground disc ------------------------------------------------------

    private static void shadow(PoseStack pose, MultiBufferSource buffers,
                               float size, float p, int light) {
        // Grows from 45% to 100% of size and darkens from 0.25 to 0.85 alpha as the effect ages.
        float radius = size * (0.45f + 0.55f * p);
        float alpha = 0.25f + 0.6f * p;
        float y = 0.03f; // just above the surface
        Matrix4f m = pose.last().pose();
        VertexConsumer vc = buffers.getBuffer(RenderType.entityShadow(SHADOW_TEXTURE));

        // Quad facing up; the shadow texture fades to transparent at its edge.
        float[][] corners = {{-radius, -radius, 0, 0}, {-radius, radius, 0, 1},
                {radius, radius, 1, 1}, {radius, -radius, 1, 0}};
        for (float[] c : corners) {
            shadowVertex(m, vc, c[0], y, c[1], c[2], c[3], alpha, light);
        }
        // Back-facing copy so it survives culling from below / at an angle.
        for (int i = corners.length - 1; i >= 0; i--) {
            float[] c = corners[i];
            shadowVertex(m, vc, c[0], y, c[1], c[2], c[3], alpha, light);
        }
    }

    private static void shadowVertex(Matrix4f m, VertexConsumer vc, float x, float y, float z,
                                     float u, float v, float alpha, int light) {
        vc.addVertex(m, x, y, z).setColor(1f, 1f, 1f, alpha).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0f, 1f, 0f);
    }

    /** The block a shard should borrow its texture from: the instance's surface under (x, z). */
    private static BlockState groundAt(BossFx fx, float dx, float dz) {
        // Sampling starts half a block below the effect, then checks two more blocks downward.
        BlockPos below = BlockPos.containing(fx.getX() + dx, fx.getY() - 0.5, fx.getZ() + dz);
        for (int i = 0; i < 3; i++) {
            BlockState s = fx.level().getBlockState(below.below(i));
            if (!s.isAir() && s.isSolid()) {
                return s;
            }
        }
        return null;
    }

    // ---- geometry primitives (immediate-mode quads) ---------------------------------

    static void annulus(Matrix4f m, VertexConsumer vc, float rIn, float rOut, float y,
                        float r, float g, float b, float aIn, float aOut, int segments) {
        // Each segment is emitted twice with reversed vertex order. aIn and aOut give a radial
        // alpha gradient. With 48 segments each spans 7.5°.
        for (int i = 0; i < segments; i++) {
            float a0 = TAU * i / segments;
            float a1 = TAU * (i + 1) / segments;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            // Double-sided so winding/camera never backface-kills it with culling on.
            vc.addVertex(m, c0 * rIn, y, s0 * rIn).setColor(r, g, b, aIn);
            vc.addVertex(m, c0 * rOut, y, s0 * rOut).setColor(r, g, b, aOut);
            vc.addVertex(m, c1 * rOut, y, s1 * rOut).setColor(r, g, b, aOut);
            vc.addVertex(m, c1 * rIn, y, s1 * rIn).setColor(r, g, b, aIn);

            vc.addVertex(m, c1 * rIn, y, s1 * rIn).setColor(r, g, b, aIn);
            vc.addVertex(m, c1 * rOut, y, s1 * rOut).setColor(r, g, b, aOut);
            vc.addVertex(m, c0 * rOut, y, s0 * rOut).setColor(r, g, b, aOut);
            vc.addVertex(m, c0 * rIn, y, s0 * rIn).setColor(r, g, b, aIn);
        }
    }

    private static void wall(Matrix4f m, VertexConsumer vc, float R, float y0, float height,
                             float r, float g, float b, float alpha, int segments) {
        // Skips walls too short or too narrow to see.
        if (height <= 0.01f || R <= 0.05f) {
            return;
        }
        for (int i = 0; i < segments; i++) {
            float a0 = TAU * i / segments;
            float a1 = TAU * (i + 1) / segments;
            float x0 = Mth.cos(a0) * R, z0 = Mth.sin(a0) * R;
            float x1 = Mth.cos(a1) * R, z1 = Mth.sin(a1) * R;
            // Double-sided; top fades to transparent (curtain).
            vc.addVertex(m, x0, y0, z0).setColor(r, g, b, alpha);
            vc.addVertex(m, x1, y0, z1).setColor(r, g, b, alpha);
            vc.addVertex(m, x1, y0 + height, z1).setColor(r, g, b, 0f);
            vc.addVertex(m, x0, y0 + height, z0).setColor(r, g, b, 0f);

            vc.addVertex(m, x0, y0 + height, z0).setColor(r, g, b, 0f);
            vc.addVertex(m, x1, y0 + height, z1).setColor(r, g, b, 0f);
            vc.addVertex(m, x1, y0, z1).setColor(r, g, b, alpha);
            vc.addVertex(m, x0, y0, z0).setColor(r, g, b, alpha);
        }
    }

    /**
     * Corners must be given in order around the quad; any other order makes it self-intersect.
     */
    private static void quadFlat(Matrix4f m, VertexConsumer vc,
                                 float ax, float az, float bx, float bz,
                                 float cx, float cz, float dx, float dz,
                                 float y, float r, float g, float b, float a) {
        vc.addVertex(m, ax, y, az).setColor(r, g, b, a);
        vc.addVertex(m, bx, y, bz).setColor(r, g, b, a);
        vc.addVertex(m, cx, y, cz).setColor(r, g, b, a);
        vc.addVertex(m, dx, y, dz).setColor(r, g, b, a);

        vc.addVertex(m, dx, y, dz).setColor(r, g, b, a);
        vc.addVertex(m, cx, y, cz).setColor(r, g, b, a);
        vc.addVertex(m, bx, y, bz).setColor(r, g, b, a);
        vc.addVertex(m, ax, y, az).setColor(r, g, b, a);
    }

    /** Double-sided ribbon of constant width between two points, turned toward the camera. */
    static void ribbon(Matrix4f m, VertexConsumer vc, Vec3 a, Vec3 b, Vec3 camRel,
                       float width, float r, float g, float bl, float alpha) {
        // side is perpendicular to both the beam and the view line.
        Vec3 axis = b.subtract(a);
        Vec3 view = camRel.subtract(a.add(b).scale(0.5));
        Vec3 side = axis.cross(view);
        // Zero when the camera lies on the beam's line or both ends coincide; nothing is drawn
        // then.
        if (side.lengthSqr() < 1.0e-6) {
            return;
        }
        // Half the width goes to each side of the axis.
        side = side.normalize().scale(width * 0.5);

        Vec3 a0 = a.add(side), a1 = b.add(side), b1 = b.subtract(side), b0 = a.subtract(side);
        vertex(m, vc, a0, r, g, bl, alpha);
        vertex(m, vc, a1, r, g, bl, alpha);
        vertex(m, vc, b1, r, g, bl, alpha);
        vertex(m, vc, b0, r, g, bl, alpha);

        vertex(m, vc, b0, r, g, bl, alpha);
        vertex(m, vc, b1, r, g, bl, alpha);
        vertex(m, vc, a1, r, g, bl, alpha);
        vertex(m, vc, a0, r, g, bl, alpha);
    }

    /** Camera-facing 4-point star: four double-sided triangles, bright at the centre. */
    private static void billboard(Matrix4f m, VertexConsumer vc, Vec3 center, Vec3 camRel,
                                  float width, float r, float g, float b, float alpha) {
        Vec3 toCam = camRel.subtract(center).normalize();
        Vec3 right = toCam.cross(new Vec3(0, 1, 0));
        // Camera straight above or below: fall back to a fixed horizontal axis.
        if (right.lengthSqr() < 1.0e-6) {
            right = new Vec3(1, 0, 0);
        }
        right = right.normalize().scale(width * 0.5);
        // Perpendicular to both right and the view, so the star lies flat toward the camera.
        Vec3 up = right.cross(toCam).normalize().scale(width * 0.5);
        Vec3[] tips = {center.add(up), center.add(right), center.subtract(up), center.subtract(right)};
        for (int i = 0; i < 4; i++) {
            // Tips run up, right, down, left. The centre is emitted twice so each triangle fills a
            // four-vertex quad.
            Vec3 t0 = tips[i], t1 = tips[(i + 1) % 4];
            // Bright centre fading to the tip colour so the flare blooms from the middle.
            vertex(m, vc, center, 1f, 1f, 1f, alpha);
            vertex(m, vc, t0, r, g, b, 0f);
            vertex(m, vc, t1, r, g, b, 0f);
            vertex(m, vc, center, 1f, 1f, 1f, alpha);

            vertex(m, vc, center, 1f, 1f, 1f, alpha);
            vertex(m, vc, t1, r, g, b, 0f);
            vertex(m, vc, t0, r, g, b, 0f);
            vertex(m, vc, center, 1f, 1f, 1f, alpha);
        }
    }

    private static void vertex(Matrix4f m, VertexConsumer vc, Vec3 v, float r, float g, float b, float a) {
        vc.addVertex(m, (float) v.x, (float) v.y, (float) v.z).setColor(r, g, b, a);
    }

    private static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Same (i, salt) always gives the same value, so per-shard randomness is stable across frames.
     * Int overflow wraps, as intended for mixing. The low 16 bits over 65535 give a value in [0,
     * 1] inclusive.
     */
    private static float hash(int i, int salt) {
        int h = i * 374761393 + salt * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xFFFF) / 65535f; // [0,1]
    }
}
