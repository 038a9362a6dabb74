package com.selrino.client.henry;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.selrino.SelriNo;
import com.selrino.boss.henry.GigaHenry;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Draws a laurel wreath on the Giga Henry's head and a lightning halo of
 * three arcs around it.
 *
 * <p>The wreath is a mesh attached to the head part, so it follows the
 * head. The halo pulses and flickers while he is quenched, in his intro,
 * dying or in action 6, and is dimmed while he is powerless.</p>
 */
public class LaurelHaloLayer extends RenderLayer<GigaHenry, GigaHenryModel> {
    /**
     * bakeLayer in the constructor looks the mesh up under this location, so create() must be
     * registered under the same one.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(SelriNo.id("giga_henry_laurel"), "main");
    public static final ResourceLocation TEXTURE =
            SelriNo.id("textures/entity/giga_henry/laurel_wreath.png");

    private final ModelPart wreath;

    public LaurelHaloLayer(RenderLayerParent<GigaHenry, GigaHenryModel> parent, EntityModelSet models) {
        super(parent);
        wreath = models.bakeLayer(LAYER).getChild("wreath");
    }

    /**
     * The 16x16 wreath mesh: rows of leaves along both sides of the head,
     * one broad leaf per side at the front, and a knot.
     */
    public static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition wreath = mesh.getRoot().addOrReplaceChild("wreath", CubeListBuilder.create(), PartPose.ZERO);
        // The running counter keeps child names unique. A reused name would make addOrReplaceChild
        // drop an earlier leaf. Each side adds 11 leaves, so the names run leaf0 to leaf21.
        int id = 0;
        for (int side = -1; side <= 1; side += 2) {
            // Five pairs of leaves along this side, one tilted up and one down.
            for (int j = 0; j < 5; j++) {
                // phase is the z offset, -3.4 to 3.6 in steps of 1.75 from front to back. lift
                // runs from -6.9 to -7.78, and negative y is up, so the leaves rise slightly
                // toward the back.
                float phase = -3.4f + j * 1.75f;
                float lift = -6.9f - j * 0.22f;
                for (int dir = 0; dir < 2; dir++) {
                    wreath.addOrReplaceChild("leaf" + id++,
                            CubeListBuilder.create().texOffs(0, 0)
                                    .addBox(-0.2f, -0.55f, -1.4f, 0.4f, 1.1f, 2.8f),
                            PartPose.offsetAndRotation(side * 4.85f, lift + (dir == 0 ? -0.45f : 0.45f),
                                    phase, dir == 0 ? 0.5f : -0.4f, side * 0.12f, 0));
                }
            }
            // One broad leaf at the front of each side.
            wreath.addOrReplaceChild("leaf" + id++,
                    CubeListBuilder.create().texOffs(0, 0)
                            .addBox(-1.4f, -0.55f, -0.2f, 2.8f, 1.1f, 0.4f),
                    PartPose.offsetAndRotation(side * 1.7f, -7.0f, -4.75f, 0, 0, side * 0.3f));
        }
        // A knot binding the two sides.
        wreath.addOrReplaceChild("knot", CubeListBuilder.create().texOffs(0, 0)
                        .addBox(-1.0f, -0.6f, -0.3f, 2.0f, 1.2f, 0.6f),
                PartPose.offset(0, -7.6f, 4.8f));
        // Every cube uses texOffs(0, 0), so all leaves sample the same patch of the 16x16 texture.
        return LayerDefinition.create(mesh, 16, 16);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, GigaHenry e,
                      float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                      float netHeadYaw, float headPitch) {
        pose.pushPose();
        // Follow the model head's transform so wreath and halo move with it.
        getParentModel().head.translateAndRotate(pose);
        // 0xF000F0 is full brightness, so the light argument is ignored. No-cull keeps the thin
        // leaves visible from behind.
        wreath.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)),
                0xF000F0, OverlayTexture.NO_OVERLAY);
        halo(pose, buffers, e, ageInTicks);
        pose.popPose();
    }

    /**
     * Three arcs of thin quads with a brightness wave running along them:
     * a wider blue glow under a thin white core.
     */
    private static void halo(PoseStack pose, MultiBufferSource buffers, GigaHenry e, float age) {
        boolean hot = e.quenchTicks() > 0 || e.inIntro() || e.dying()
                || e.action() == 6;
        float fade = e.powerless() ? 0.2f : 1f;
        VertexConsumer arc = buffers.getBuffer(RenderType.lightning());
        Matrix4f mtx = pose.last().pose();

        // Units here are blocks: after the head transform, one unit is 16 model pixels. So -0.27
        // is about 4.3 pixels above the head pivot.
        float cy = -0.27f; // arc centre height
        float cz = 0.34f;  // arc depth
        int steps = 24;
        // The angles are in radians. The arc runs from -22° to 202°, a 224° sweep over the top
        // that leaves the bottom open, about 9.3° per step.
        float phase = -0.38397244f;
        float width = 3.5255651f - -0.38397244f;
        for (int ring = 0; ring < 3; ring++) {
            // The radii are 0.44, 0.61 and 0.78. When hot, each ring wobbles by up to 0.035, out
            // of phase with the others.
            float radius = 0.44f + ring * 0.17f + (hot ? 0.035f * Mth.sin(age * 0.9f + ring) : 0f);
            for (int i = 0; i < steps; i++) {
                float a0 = phase + width * i / steps;
                float a1 = phase + width * (i + 1) / steps;
                // Brightness wave travelling along the arc; faster when hot.
                float flow = 0.5f + 0.5f * Mth.sin(i * 0.7f - age * (hot ? 0.9f : 0.22f) + ring * 1.3f);
                // The wave alone gives 0.16 to 0.66, times 0.2 when powerless. When hot, a
                // per-segment flicker scales it again by 0.3 to 1.
                float glow = (0.16f + 0.5f * flow) * fade * (hot ? 0.65f + 0.35f * Mth.sin(age * 3.1f + i) : 1f);
                // The sine is subtracted because negative y is up, so the arc bows over the head.
                float x0 = Mth.cos(a0) * radius, y0 = cy - Mth.sin(a0) * radius;
                float x1 = Mth.cos(a1) * radius, y1 = cy - Mth.sin(a1) * radius;
                float z = cz + ring * 0.02f;
                // Outer blue glow, then the white core.
                segment(arc, mtx, x0, y0, x1, y1, z, 0.036f, 0.42f, 0.82f, 1f, glow * 0.55f);
                segment(arc, mtx, x0, y0, x1, y1, z, 0.011f, 1f, 1f, 1f, glow);
            }
        }
    }

    /** One flat quad laid along the arc chord, drawn from both sides. */
    private static void segment(VertexConsumer arc, Matrix4f mtx, float x0, float y0, float x1,
                                float y1, float z, float w, float r, float g, float b, float a) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = Mth.sqrt(dx * dx + dy * dy);
        // Guards the division below. With these radii a chord is about 0.066 or longer.
        if (len < 1.0E-5f) return;
        // A perpendicular of length w on each side, so the quad is 2w wide: 0.072 for the glow,
        // 0.022 for the core.
        float nx = -dy / len * w, ny = dx / len * w;
        arc.addVertex(mtx, x0 + nx, y0 + ny, z).setColor(r, g, b, a);
        arc.addVertex(mtx, x1 + nx, y1 + ny, z).setColor(r, g, b, a);
        arc.addVertex(mtx, x1 - nx, y1 - ny, z).setColor(r, g, b, a);
        arc.addVertex(mtx, x0 - nx, y0 - ny, z).setColor(r, g, b, a);
        // The same corners in reverse winding, so one face fronts the camera from either side.
        arc.addVertex(mtx, x0 - nx, y0 - ny, z).setColor(r, g, b, a);
        arc.addVertex(mtx, x1 - nx, y1 - ny, z).setColor(r, g, b, a);
        arc.addVertex(mtx, x1 + nx, y1 + ny, z).setColor(r, g, b, a);
        arc.addVertex(mtx, x0 + nx, y0 + ny, z).setColor(r, g, b, a);
    }
}
