package com.selrino.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.selrino.ammo.CasingType;
import com.selrino.drop.PhysicsItemEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders dropped items, including {@link PhysicsItemEntity}: flat models lie flat on a stable
 * random yaw, blocks sit slightly sunk, everything else is tipped and rolled about its measured
 * middle. Casing stacks draw as a small pile and cartridge stacks as up to three rounds.
 */
public class PhysicsItemRenderer extends EntityRenderer<ItemEntity> {

    private final ItemRenderer items;
    // Entities are rendered one at a time on the client thread, so a single shared source is safe
    // and lets us seed it from the entity UUID for a stable per-item yaw.
    private final RandomSource random = RandomSource.create();

    /** Scale applied to flat models so they read as a lying-flat prop. */
    private static final float FLAT_SCALE = 0.5f;

    public PhysicsItemRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.items = ctx.getItemRenderer();
        this.shadowRadius = 0.12f;
        this.shadowStrength = 0.6f;
    }

    /** Casings stacked in one drop are spread, not hidden inside one mesh, up to this many. */
    public static final int CASING_PILE = 6;

    @Override
    public void render(ItemEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        ItemStack stack = entity.getItem();
        // An empty stack draws nothing at all, not even the shadow or name that super.render adds.
        if (stack.isEmpty()) return;

        if (FirstPersonCasings.skipInWorld(entity)) return;

        BakedModel model = items.getModel(stack, entity.level(), null, entity.getId());
        boolean block = stack.getItem() instanceof BlockItem;
        // What the model actually fills, read off its quads.
        Shape shape = shape(model);
        boolean flatModel = shape.flat();

        // Stable per-item randomness: seed off the UUID so the yaw doesn't flicker each frame.
        long seed = entity.getUUID().getLeastSignificantBits();
        random.setSeed(seed);
        float baseYaw = random.nextFloat() * 360f;

        // Tilt and roll from the physics entity, interpolated over the frame.
        float rotX = 90f;
        float rotZ = 0f;
        PhysicsItemEntity physics = entity instanceof PhysicsItemEntity p ? p : null;
        if (physics != null) {
            rotX = Mth.lerp(partialTicks, physics.prevRotX, physics.rotX);
            rotZ = Mth.lerp(partialTicks, physics.prevRotZ, physics.rotZ);
            // With ownYaw the entity's yaw replaces the UUID yaw, but the source stays seeded for
            // the scatter below.
            if (physics.ownYaw) baseYaw = Mth.lerp(partialTicks, physics.prevRotY, physics.rotY);
        }

        // The comparison below is by identity: only the Vec3.ZERO constant skips the translate.
        Vec3 offset = physics != null ? physics.renderOffset(partialTicks) : Vec3.ZERO;

        // A heap of the same casing draws as a handful of copies.
        boolean casing = CasingType.ofItem(stack.getItem()).isPresent();
        // Casing piles are capped at CASING_PILE, so a stack of 64 casings draws 6 copies.
        int copies = casing ? Math.min(stack.getCount(), CASING_PILE) : 1;

        // A stack of rounds draws one cartridge; 6 or more draw two; 24 or more draw three.
        BakedModel cartridge = CartridgeModels.forStack(entity.level(), stack);
        Shape drawn = cartridge != null ? shape(cartridge) : shape;
        // Only casings and cartridges are turned about their measured middle. Everything else uses
        // the fixed 0.05 lift and the −0.125 drop.
        boolean centered = (casing || cartridge != null) && drawn.centered();
        float lift = centered ? drawn.lift() : 0.05f;

        poseStack.pushPose();
        if (offset != Vec3.ZERO) {
            poseStack.translate(offset.x, offset.y, offset.z);
        }
        poseStack.mulPose(Axis.YP.rotationDegrees(baseYaw));
        // Each copy pushes and pops its own pose, so scatter offsets don't add up from one copy to
        // the next.
        for (int i = 0; i < copies; i++) {
            poseStack.pushPose();
            if (i > 0) {
                // Scatter the extra copies a little around the first one.
                float spread = casing ? 0.30f : 0.16f;
                poseStack.translate((random.nextFloat() - 0.5f) * spread, 0, (random.nextFloat() - 0.5f) * spread);
                poseStack.mulPose(Axis.YP.rotationDegrees((random.nextFloat() - 0.5f) * 60f));
            }
            if (cartridge != null) {
                // Counts 1 to 5 draw one round, 6 to 23 draw two, and 24 or more draw three.
                int n = stack.getCount() >= 24 ? 3 : stack.getCount() >= 6 ? 2 : 1;
                float gap = CartridgeModels.spacing(entity.level(), stack);
                for (int k = 0; k < n; k++) {
                    poseStack.pushPose();
                    if (k > 0) {
                        // Set the extra rounds to either side, slightly shuffled and turned.
                        poseStack.translate(k == 1 ? gap : -gap, 0, (random.nextFloat() - 0.5f) * 0.06f);
                        poseStack.mulPose(Axis.YP.rotationDegrees((random.nextFloat() - 0.5f) * 30f));
                    }
                    // Rounds are placed by the cartridge model's shape, not by the stack's own
                    // model.
                    turnAboutTheMiddle(poseStack, drawn, centered, lift, rotX, rotZ);
                    items.render(stack, ItemDisplayContext.GROUND, false, poseStack, buffers,
                            packedLight, OverlayTexture.NO_OVERLAY, cartridge);
                    poseStack.popPose();
                }
                // The copy's pose must be popped before continue, or the pose stack ends
                // unbalanced.
                poseStack.popPose();
                continue;
            }
            if (block) {
                poseStack.translate(0, -0.06f, 0); // sink blocks slightly so they don't float
            } else if (flatModel) {
                // Lie flat at the height of the model's own bottom, shrunk to a lying-flat prop.
                poseStack.translate(0, (0.5f - shape.bottom()) * FLAT_SCALE + 0.005f, 0);
                poseStack.scale(FLAT_SCALE, FLAT_SCALE, FLAT_SCALE);
                items.render(stack, ItemDisplayContext.NONE, false, poseStack, buffers, packedLight,
                        OverlayTexture.NO_OVERLAY, model); // NONE = no display transform on the flat model
                // Same reason as above: the copy's pose is popped before continuing.
                poseStack.popPose();
                continue;
            } else {
                turnAboutTheMiddle(poseStack, shape, centered, lift, rotX, rotZ);
            }
            items.render(stack, ItemDisplayContext.GROUND, false, poseStack, buffers, packedLight,
                    OverlayTexture.NO_OVERLAY, model);
            poseStack.popPose();
        }
        poseStack.popPose();

        super.render(entity, entityYaw, partialTicks, poseStack, buffers, packedLight);
    }

    /**
     * Lifts the model, tips and rolls it, then moves it by the measured offset so it turns about its
     * own middle; unmeasured models get a fixed drop instead.
     */
    private static void turnAboutTheMiddle(PoseStack poseStack, Shape shape, boolean centered, float lift,
                                           float rotX, float rotZ) {
        // Order matters here: lift, tip, roll, then shift by the offset in the turned frame. The
        // tip and roll therefore pivot on the model's middle.
        poseStack.translate(0.0, lift, 0.0);
        poseStack.mulPose(Axis.XP.rotationDegrees(rotX));
        poseStack.mulPose(Axis.ZP.rotationDegrees(rotZ));
        if (centered) {
            poseStack.translate(shape.offsetX(), shape.offsetY(), shape.offsetZ());
        } else {
            poseStack.translate(0.0, -0.125, 0.0);
        }
    }

    /**
     * The height at which {@code stack} is lifted in its ground pose: the measured lift, or 0.05 when
     * the model's shape is not measured.
     */
    public static float liftOf(Level level, ItemStack stack) {
        // Shares the shape cache with render, measured through a model fetched with seed 0 and no
        // entity.
        BakedModel m = Minecraft.getInstance().getItemRenderer().getModel(stack, level, null, 0);
        Shape s = shape(m);
        return s.centered() ? s.lift() : 0.05f;
    }

    /** {@code flat}: much lower than wide. {@code bottom}: lowest y of the quads.
     *  {@code centered}: false when nothing could be measured.
     *  {@code offset/lift}: where the ground pose puts the model's middle, and how far to lift it,
     *  read off the ground transform matrix. */
    record Shape(boolean flat, float bottom, boolean centered, float offsetX, float offsetY, float offsetZ, float lift) {
        /**
         * Its 0.05 lift matches the fallback used for models that were not measured.
         */
        static final Shape NONE = new Shape(false, 0f, false, 0f, 0f, 0f, 0.05f);
    }

    /**
     * Weak keys let an entry go once its model is no longer held anywhere else. The map itself is
     * unsynchronised, so every access goes through the lock in shape().
     */
    private static final Map<BakedModel, Shape> SHAPE = new WeakHashMap<>();

    static Shape shape(BakedModel model) {
        synchronized (SHAPE) {
            // measure never returns null, so each model is measured only once while it is held.
            return SHAPE.computeIfAbsent(model, PhysicsItemRenderer::measure);
        }
    }

    /**
     * Measures the model's bounding box from all of its quads, and the offsets that centre it in its
     * ground display pose.
     */
    static Shape measure(BakedModel model) {
        // The extremes make the first vertex read set both bounds.
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        RandomSource r = RandomSource.create(0);
        boolean any = false;
        // A null direction asks for the unculled quads; the six faces add the culled ones.
        for (Direction dir : new Direction[]{null, Direction.UP, Direction.DOWN, Direction.NORTH,
                Direction.SOUTH, Direction.EAST, Direction.WEST}) {
            for (BakedQuad quad : model.getQuads(null, dir, r)) {
                int[] v = quad.getVertices();
                // Each quad has four vertices; the first three ints of each vertex hold the
                // position as float bits.
                int stride = v.length / 4;
                for (int i = 0; i < 4; i++) {
                    for (int axis = 0; axis < 3; axis++) {
                        float f = Float.intBitsToFloat(v[i * stride + axis]);
                        min[axis] = Math.min(min[axis], f);
                        max[axis] = Math.max(max[axis], f);
                    }
                    any = true;
                }
            }
        }
        // A model with no quads gets NONE, which counts as not centered.
        if (!any) return Shape.NONE;
        float h = max[1] - min[1];
        float w = Math.max(max[0] - min[0], max[2] - min[2]);
        // Read the ground pose off the model's own transform.
        PoseStack ground = new PoseStack();
        model.applyTransform(ItemDisplayContext.GROUND, ground, false);
        Matrix4f m = ground.last().pose();
        // Column-major: the scale on each local axis is that column's length.
        float sx = new Vector3f(m.m00(), m.m01(), m.m02()).length();
        float sy = new Vector3f(m.m10(), m.m11(), m.m12()).length();
        float sz = new Vector3f(m.m20(), m.m21(), m.m22()).length();
        return new Shape(
                h < w * 0.5f, min[1], true,
                GroundPose.centerOffset(m.m30(), sx, min[0], max[0]),
                GroundPose.centerOffset(m.m31(), sy, min[1], max[1]),
                GroundPose.centerOffset(m.m32(), sz, min[2], max[2]),
                GroundPose.lift(sz, max[2] - min[2]));
    }

    @Override
    public ResourceLocation getTextureLocation(ItemEntity entity) {
        // Item models are drawn from the block atlas.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
