package com.selrino.client.ponder;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.selrino.client.machine.MachinePartRenderer;
import com.selrino.machine.MachineBlock;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Renders a {@link ManualScenes.Scene} into a screen box with the given yaw
 * and pitch, scaled so the block bounds fit the box.
 *
 * <p>Machine blocks also get their moving parts drawn, animated by the scene
 * clock while active.
 */
public final class SceneRenderer {

    /** Step index the timeline is on at {@code t} (total length loops). */
    public static int stepAt(ManualScenes.Scene scene,
                              float t) {
        // Clamping the length to 1 keeps the modulo defined when the steps sum to zero. With
        // "intro" (length 160), t = 170 gives local 10, which is step 0.
        float local = t % Math.max(1, scene.length());
        int acc = 0;
        for (int i = 0; i < scene.steps().size(); i++) {
            acc += scene.steps().get(i).duration();
            // The comparison is strict, so a boundary tick belongs to the next step. With 40-tick
            // steps, local 40 is step 1.
            if (local < acc) return i;
        }
        // This is reached only when no step's end exceeds local, for example when every duration
        // is zero.
        return scene.steps().size() - 1;
    }

    /** First tick of a step within the scene loop. */
    public static int stepStart(ManualScenes.Scene scene,
                                 int step) {
        int acc = 0;
        // The sum covers the steps before this one, so step must not exceed the step count. For
        // "intro", step 2 starts at tick 80.
        for (int i = 0; i < step; i++) acc += scene.steps().get(i).duration();
        return acc;
    }

    /** Flow item position at fraction {@code f} of its duration. */
    private static Vec3 along(List<Vec3> path, float f) {
        // A one-point path keeps the item still for its whole duration.
        if (path.size() == 1) return path.get(0);
        float seg = f * (path.size() - 1);
        // The clamp keeps f = 1 on the last segment with local = 1 rather than indexing past the
        // end. With three points and f = 0.75, seg is 1.5, i is 1 and local is 0.5.
        int i = Math.min(path.size() - 2, (int) seg);
        float local = seg - i;
        return path.get(i).lerp(path.get(i + 1), local);
    }

    public static void render(GuiGraphics g, ManualScenes.Scene scene,
                               int x, int y, int w, int h, float t, float yaw,
                               float pitch) {
        // A zoom of 1 keeps the plain fit-to-box scale.
        render(g, scene, x, y, w, h, t, yaw, pitch, 1f);
    }

    /** {@code zoom} multiplies the scale that fits the scene into the box. */
    public static void render(GuiGraphics g, ManualScenes.Scene scene,
                               int x, int y, int w, int h, float t, float yaw,
                               float pitch, float zoom) {
        Minecraft mc = Minecraft.getInstance();

        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (ManualScenes.Placed p : scene.blocks()) {
            minX = Math.min(minX, p.x()); minY = Math.min(minY, p.y());
            minZ = Math.min(minZ, p.z());
            // Max values are exclusive (position + 1), so bounds span whole blocks.
            maxX = Math.max(maxX, p.x() + 1); maxY = Math.max(maxY, p.y() + 1);
            maxZ = Math.max(maxZ, p.z() + 1);
        }

        // approximate largest scale that keeps the bounds inside the box
        float horiz = Math.max(maxX - minX, maxZ - minZ);
        float vert = maxY - minY;
        float scale = Math.min(w / (horiz * 1.08f + 0.5f),
                         h / (vert * 0.95f + horiz * 0.42f + 0.35f)) * zoom;

        float local = t % Math.max(1, scene.length());
        int step = stepAt(scene, t);
        int highlight = scene.steps().get(step).highlight();

        g.enableScissor(x, y, x + w, y + h);
        PoseStack pose = g.pose();
        pose.pushPose();
        // centre of the box, nudged down a little
        pose.translate(x + w / 2f, y + h / 2f + 4f, 400f);
        // Y is negated because screen y grows downward while world y grows upward.
        pose.scale(scale, -scale, scale);
        // Yaw is applied to the model before pitch, so the scene turns about its own vertical axis
        // and is then tilted toward the viewer.
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        // Moving the bounds' centre to the origin makes both rotations pivot about the middle of
        // the scene.
        pose.translate(-(minX + maxX) / 2f, -(minY + maxY) / 2f,
                -(minZ + maxZ) / 2f);

        Lighting.setupFor3DItems();
        MultiBufferSource.BufferSource buffers = g.bufferSource();
        BlockRenderDispatcher blocks = mc.getBlockRenderer();

        // thin smooth-stone floor, one block wider than the scene on each side
        BlockState ground = Blocks.SMOOTH_STONE.defaultBlockState();
        for (int fx = minX - 1; fx <= maxX; fx++) {
            for (int fz = minZ - 1; fz <= maxZ; fz++) {
                pose.pushPose();
                // The 1/16-high slab spans from minY − 1/16 up to minY, so its top sits flush
                // under the lowest blocks.
                pose.translate(fx, minY - 0.0625f, fz);
                pose.scale(1f, 1f / 16f, 1f);
                blocks.renderSingleBlock(ground, pose, buffers,
                        LightTexture.pack(11, 11), OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }
        }

        for (int i = 0; i < scene.blocks().size(); i++) {
            ManualScenes.Placed p = scene.blocks().get(i);
            BlockState state = p.state().get();
            pose.pushPose();
            pose.translate(p.x(), p.y(), p.z());
            // full-bright light
            blocks.renderSingleBlock(state, pose, buffers, 0xF000F0,
                    OverlayTexture.NO_OVERLAY);
            if (state.getBlock() instanceof MachineBlock machine) {
                boolean active = state.getValue(MachineBlock.ACTIVE);
                // active machines animate with the scene clock
                MachinePartRenderer.renderParts(machine.machineName(), state,
                        active ? t : 0.0,
                        active ? 1f : 0f,
                        pose, buffers, 0xF000F0, OverlayTexture.NO_OVERLAY);
            }
            pose.popPose();
        }

        // pulsing outline around the highlighted block
        if (highlight >= 0 && highlight < scene.blocks().size()) {
            ManualScenes.Placed p = scene.blocks().get(highlight);
            // The alpha swings between 0.1 and 1.0 with a period of about 25 ticks (2π / 0.25).
            float a = 0.55f + 0.45f * Mth.sin(t * 0.25f);
            // The 0.02 inflation keeps the lines just outside the block faces so they stay
            // visible.
            LevelRenderer.renderLineBox(pose, buffers.getBuffer(RenderType.lines()),
                    new AABB(p.x(), p.y(), p.z(), p.x() + 1, p.y() + 1, p.z() + 1)
                            .inflate(0.02), 0.97f, 0.77f, 0.25f, a);
        }

        ItemRenderer items = mc.getItemRenderer();
        for (ManualScenes.Flow f : scene.flows()) {
            // A duration of zero or less is skipped before it can divide. Flow windows are tested
            // against the looped time, so each flow replays every loop.
            if (f.duration() <= 0 || local < f.start()
                    || local >= f.start() + f.duration()) continue;
            float u = (local - f.start()) / f.duration();
            Vec3 pos = along(f.path(), u);
            // scale the item in at the start and out at the end of its path
            float grow = Math.min(1f, Math.min(u / 0.12f, (1f - u) / 0.08f));
            pose.pushPose();
            pose.translate(pos.x, pos.y, pos.z);
            // The spin uses the unlooped t, so rotation does not jump when the timeline wraps.
            pose.mulPose(Axis.YP.rotationDegrees(t * 4f));
            pose.scale(0.45f * grow, 0.45f * grow, 0.45f * grow);
            items.renderStatic(ManualScenes.stack(f),
                    ItemDisplayContext.FIXED, 0xF000F0, OverlayTexture.NO_OVERLAY,
                    pose, buffers, mc.level, 0);
            pose.popPose();
        }
        // Buffered geometry is flushed while the scissor and pose are still in place. Flushing
        // after they are undone would draw it unclipped and untransformed.
        buffers.endBatch();

        pose.popPose();
        g.disableScissor();
        Lighting.setupFor3DItems();
    }

    private SceneRenderer() {}
}
