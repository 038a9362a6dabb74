/*
 * Builds a second set of detail boxes and draws them over Giga Henry's body, with every box placed
 * in the local space of one of the body's bones. create() defines six root parts, each holding
 * named child groups that share one 64x64 texture, and the constructor bakes that layer and keeps
 * the six roots. Each frame, render() applies every parent-model bone's transform to the pose
 * stack and draws the matching relief part in one cutout pass, using the same white-flash overlay
 * as the skin. When the coil ring glow is above a small threshold, it then redraws only the two
 * arm rim groups in an eyes pass, full-bright and tinted grey.
 */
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
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;

/**
 * Raised relief details (face, beard, curls, muscles, belt, sashes, bracers, toga
 * and sandals) drawn over the body. Each of the six parts is baked from its own
 * layer and follows the matching bone of the parent {@link GigaHenryModel}.
 * The arm rims are drawn a second time with a glow texture tinted by
 * {@link CopperCoilLayer#ringGlow}.
 */
public class GigaHenryReliefLayer extends RenderLayer<GigaHenry, GigaHenryModel> {
    /**
     * The constructor bakes this location, so it must resolve to the mesh from create(), or the
     * getChild lookups cannot find their parts.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(SelriNo.id("giga_henry_relief"), "main");
    public static final ResourceLocation TEXTURE = SelriNo.id("textures/entity/giga_henry/giga_henry_relief.png");
    /** Glow texture for the arm rims, tinted by the coil ring glow. */
    public static final ResourceLocation GLOW = SelriNo.id("textures/entity/giga_henry/giga_henry_relief_glow.png");
    /**
     * These are the same six root names that create() adds and the constructor looks up.
     */
    public static final String[] PARTS = {"head", "body", "right_arm", "left_arm", "right_leg", "left_leg"};

    // UV origins on the 64x64 relief texture.
    private static final int SKIN_U = 0, SKIN_V = 0;    // face and muscles
    /**
     * The origins form a grid of cells 32 wide and 16 tall. Every box of one material starts at
     * its cell's origin, so boxes of the same material sample overlapping texels.
     */
    private static final int HAIR_U = 32, HAIR_V = 0;   // hair, eyebrows, beard
    private static final int TOGA_U = 0, TOGA_V = 16;   // toga
    private static final int LEATHER_U = 32, LEATHER_V = 16; // belt, bracers, sandals
    private static final int GOLD_U = 0, GOLD_V = 32;   // buckles, rims, sash edges, hem
    private static final int NAVY_U = 32, NAVY_V = 32;  // sashes

    private final RenderLayerParent<GigaHenry, GigaHenryModel> parent;
    /**
     * The relief roots are never posed themselves; follow() places each one under the transform of
     * the same-named parent bone.
     */
    private final ModelPart head, body, rightArm, leftArm, rightLeg, leftLeg;

    public GigaHenryReliefLayer(RenderLayerParent<GigaHenry, GigaHenryModel> parent, EntityModelSet models) {
        super(parent);
        this.parent = parent;
        // Each name passed to getChild must match a root child added in create().
        var root = models.bakeLayer(LAYER);
        this.head = root.getChild("head");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    /**
     * Every root and most child groups use PartPose.ZERO, so box coordinates are measured from the
     * bone's pivot. The sashes are the only groups with their own offset and rotation.
     */
    public static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        head(root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.ZERO));
        body(root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.ZERO));
        // The side value shifts each arm box along x by one unit. For example, the shoulder box
        // runs from -3.4 to 1.4 on the right arm and from -1.4 to 3.4 on the left.
        arm(root.addOrReplaceChild("right_arm", CubeListBuilder.create(), PartPose.ZERO), -1f);
        arm(root.addOrReplaceChild("left_arm", CubeListBuilder.create(), PartPose.ZERO), 1f);
        leg(root.addOrReplaceChild("right_leg", CubeListBuilder.create(), PartPose.ZERO));
        leg(root.addOrReplaceChild("left_leg", CubeListBuilder.create(), PartPose.ZERO));
        return LayerDefinition.create(mesh, 64, 64);
    }

    /**
     * The face boxes sit at z from about -4.95 to -4.0, the top curls at y from about -9.35, and
     * the back-of-head curls start at z 4.0.
     */
    private static void head(PartDefinition p) {
        p.addOrReplaceChild("face", CubeListBuilder.create()
                .texOffs(HAIR_U, HAIR_V).addBox(-3.4f, -6.25f, -4.85f, 2.6f, 0.6f, 0.85f)    // eyebrow
                .texOffs(HAIR_U, HAIR_V).addBox(0.8f, -6.25f, -4.85f, 2.6f, 0.6f, 0.85f)
                .texOffs(SKIN_U, SKIN_V).addBox(-0.75f, -5.1f, -4.95f, 1.5f, 1.9f, 0.95f)    // nose
                .texOffs(HAIR_U, HAIR_V).addBox(-2.4f, -3.35f, -4.9f, 4.8f, 0.8f, 0.9f), PartPose.ZERO);
        p.addOrReplaceChild("beard", CubeListBuilder.create()
                .texOffs(HAIR_U, HAIR_V).addBox(-4.75f, -4.2f, -4.75f, 1.55f, 4.6f, 3.2f)
                .texOffs(HAIR_U, HAIR_V).addBox(3.2f, -4.2f, -4.75f, 1.55f, 4.6f, 3.2f)
                .texOffs(HAIR_U, HAIR_V).addBox(-3.2f, -1.25f, -4.95f, 6.4f, 2.7f, 2.4f), PartPose.ZERO);
        // Curls on top of the head, then a row on the back of the head.
        p.addOrReplaceChild("curls", CubeListBuilder.create()
                .texOffs(HAIR_U, HAIR_V).addBox(-3.6f, -9.2f, -3.2f, 2.4f, 1.2f, 2.6f)
                .texOffs(HAIR_U, HAIR_V).addBox(-0.6f, -9.35f, -3.8f, 2.6f, 1.35f, 2.4f)
                .texOffs(HAIR_U, HAIR_V).addBox(1.6f, -9.15f, -1.0f, 2.4f, 1.15f, 2.8f)
                .texOffs(HAIR_U, HAIR_V).addBox(-2.6f, -9.3f, 0.2f, 2.8f, 1.3f, 2.6f)
                .texOffs(HAIR_U, HAIR_V).addBox(0.4f, -9.1f, 1.8f, 2.6f, 1.1f, 2.4f)
                .texOffs(HAIR_U, HAIR_V).addBox(-3.4f, -7.4f, 4.0f, 2.6f, 2.4f, 1.25f)   // back-of-head curl
                .texOffs(HAIR_U, HAIR_V).addBox(-0.4f, -6.6f, 4.0f, 2.8f, 2.6f, 1.35f)   // back-of-head curl
                .texOffs(HAIR_U, HAIR_V).addBox(2.0f, -7.8f, 4.0f, 2.2f, 2.2f, 1.25f)    // back-of-head curl
                .texOffs(HAIR_U, HAIR_V).addBox(-2.2f, -4.6f, 4.0f, 4.6f, 1.8f, 1.1f),   // nape
                PartPose.ZERO);
    }

    private static void body(PartDefinition p) {
        // Chest plates, then three rows of abdominal muscles.
        CubeListBuilder folds = CubeListBuilder.create()
                .texOffs(SKIN_U, SKIN_V).addBox(-3.75f, 0.7f, -2.65f, 3.35f, 2.9f, 0.7f)
                .texOffs(SKIN_U, SKIN_V).addBox(0.4f, 0.7f, -2.65f, 3.35f, 2.9f, 0.7f);
        // This makes three rows at y 4.1, 5.65 and 7.2. Each row has two boxes, from -1.75 to
        // -0.25 and from 0.25 to 1.75, leaving a 0.5 gap on the centre line.
        for (int r = 0; r < 3; r++) {
            float y = 4.1f + r * 1.55f;
            folds.texOffs(SKIN_U, SKIN_V).addBox(-1.75f, y, -2.45f, 1.5f, 1.3f, 0.5f);
            folds.texOffs(SKIN_U, SKIN_V).addBox(0.25f, y, -2.45f, 1.5f, 1.3f, 0.5f);
        }
        p.addOrReplaceChild("muscles", folds, PartPose.ZERO);
        p.addOrReplaceChild("belt", CubeListBuilder.create()
                .texOffs(LEATHER_U, LEATHER_V).addBox(-4.45f, 8.9f, -2.45f, 8.9f, 2.2f, 4.9f)
                .texOffs(GOLD_U, GOLD_V).addBox(-1.6f, 8.65f, -2.85f, 3.2f, 2.7f, 0.9f)  // buckle
                .texOffs(GOLD_U, GOLD_V).addBox(2.0f, -0.55f, -2.85f, 2.2f, 2.2f, 0.9f), // clasp
                PartPose.ZERO);
        // The two sashes differ only in z: -2.45 for the front and 2.45 for the back. Each spans y
        // -5.9 to 5.9 around its pivot at y 4.6, and is turned 0.588 rad, about 33.7 degrees,
        // about z.
        for (String name : new String[]{"sash_front", "sash_back"}) {
            float z = name.equals("sash_front") ? -2.45f : 2.45f;
            p.addOrReplaceChild(name, CubeListBuilder.create()
                    .texOffs(NAVY_U, NAVY_V).addBox(-0.9f, -5.9f, -0.45f, 1.8f, 11.8f, 0.9f)
                    .texOffs(GOLD_U, GOLD_V).addBox(-1.25f, -5.9f, -0.42f, 0.35f, 11.8f, 0.84f)
                    .texOffs(GOLD_U, GOLD_V).addBox(0.9f, -5.9f, -0.42f, 0.35f, 11.8f, 0.84f),
                    // Tilted diagonally across the torso.
                    PartPose.offsetAndRotation(0.1f, 4.6f, z, 0f, 0f, 0.588f));
        }
    }

    /**
     * The side value is -1 for the right arm and 1 for the left, as passed from create().
     */
    private static void arm(PartDefinition p, float side) {
        p.addOrReplaceChild("muscles", CubeListBuilder.create()      // shoulder muscles
                .texOffs(SKIN_U, SKIN_V).addBox(side - 2.4f, -2.45f, -2.4f, 4.8f, 1.7f, 4.8f), PartPose.ZERO);
        p.addOrReplaceChild("bracer", CubeListBuilder.create()
                .texOffs(LEATHER_U, LEATHER_V).addBox(side - 2.35f, 6.6f, -2.35f, 4.7f, 2.9f, 4.7f), PartPose.ZERO);
        // The rims are also redrawn with the glow texture in render().
        p.addOrReplaceChild("rims", CubeListBuilder.create()         // bracer rim plates
                .texOffs(GOLD_U, GOLD_V).addBox(side - 2.45f, 6.45f, -2.45f, 4.9f, 0.45f, 4.9f)
                .texOffs(GOLD_U, GOLD_V).addBox(side - 2.45f, 9.25f, -2.45f, 4.9f, 0.45f, 4.9f), PartPose.ZERO);
    }

    /**
     * The toga box spans y -0.25 to 6.5 with the hem band from 6.0 to 6.65. The sandal straps sit
     * at y 8.3 and 9.9 above a sole at 11.55.
     */
    private static void leg(PartDefinition p) {
        p.addOrReplaceChild("toga", CubeListBuilder.create()         // skirt folds + hem band
                .texOffs(TOGA_U, TOGA_V).addBox(-2.45f, -0.25f, -2.45f, 4.9f, 6.75f, 4.9f)
                .texOffs(TOGA_U, GOLD_V).addBox(-2.6f, 6.0f, -2.6f, 5.2f, 0.65f, 5.2f), PartPose.ZERO);
        p.addOrReplaceChild("sandal", CubeListBuilder.create()       // straps + sole
                .texOffs(LEATHER_U, LEATHER_V).addBox(-2.25f, 8.3f, -2.25f, 4.5f, 0.45f, 4.5f)
                .texOffs(LEATHER_U, LEATHER_V).addBox(-2.25f, 9.9f, -2.25f, 4.5f, 0.45f, 4.5f)
                .texOffs(LEATHER_U, LEATHER_V).addBox(-2.3f, 11.55f, -2.75f, 4.6f, 0.5f, 5.1f), PartPose.ZERO);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, GigaHenry e,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        GigaHenryModel m = getParentModel();
        // Use the parent renderer's white flash so the relief flashes with the skin.
        float white = parent instanceof GigaHenryRenderer gh
                ? gh.getWhiteOverlayProgress(e, partialTick) : 0f;
        // This packs the white amount together with the entity's hurt or death red tint into
        // overlay coordinates.
        int overlay = LivingEntityRenderer.getOverlayCoords(e, white);
        // With a no-cull cutout type, transparent texels are discarded and back faces are drawn,
        // so the thin boxes still show from behind.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        follow(pose, m.head, head, vc, light, overlay);
        follow(pose, m.body, body, vc, light, overlay);
        follow(pose, m.rightArm, rightArm, vc, light, overlay);
        follow(pose, m.leftArm, leftArm, vc, light, overlay);
        follow(pose, m.rightLeg, rightLeg, vc, light, overlay);
        follow(pose, m.leftLeg, leftLeg, vc, light, overlay);
        // Arm rims glow fullbright with the coil ring, greyscale-tinted by its strength.
        float ring = CopperCoilLayer.ringGlow(e, ageInTicks);
        // At a ring glow of 0.01 or below, the glow pass and its extra buffer fetch are skipped
        // entirely.
        if (ring > 0.01f) {
            VertexConsumer gc = buffers.getBuffer(RenderType.eyes(GLOW));
            // For example, a ring glow of 0.5 rounds to 128, which gives the opaque grey
            // 0xFF808080 that scales the glow texture.
            int g = Math.round(ring * 255f);
            int glow = FastColor.ARGB32.color(255, g, g, g);
            // Only the rims child is drawn here, on the same geometry and bone transform as the
            // main pass, so it lies exactly over the gold rims drawn earlier. The light value
            // 0xF000F0 packs full block light and full sky light.
            follow(pose, m.rightArm, rightArm.getChild("rims"), gc, 0xF000F0, OverlayTexture.NO_OVERLAY, glow);
            follow(pose, m.leftArm, leftArm.getChild("rims"), gc, 0xF000F0, OverlayTexture.NO_OVERLAY, glow);
        }
    }

    private static void follow(PoseStack pose, ModelPart bone, ModelPart relief, VertexConsumer vc,
                               int light, int overlay) {
        // The default colour 0xFFFFFFFF leaves the texture colours and alpha unchanged.
        follow(pose, bone, relief, vc, light, overlay, 0xFFFFFFFF);
    }

    private static void follow(PoseStack pose, ModelPart bone, ModelPart relief, VertexConsumer vc,
                               int light, int overlay, int color) {
        // If the parent hides a bone, its relief part is skipped too, so the detail never floats
        // without its bone.
        if (!bone.visible) return;
        // Pushing and popping keeps one bone's transform from carrying over to the next part
        // drawn.
        pose.pushPose();
        bone.translateAndRotate(pose);
        // The relief root's own pose is zero, so the bone's transform from translateAndRotate is
        // the only placement added before the children's own poses.
        relief.render(pose, vc, light, overlay, color);
        pose.popPose();
    }
}
