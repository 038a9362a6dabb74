/*
 * Renders each machine's moving parts as separate models on top of the block. render() reads the
 * interpolated time and speed from the entity's animation clock. renderParts() rotates the pose
 * about the block centre to FACING, then for each part pushes a pose, lets its Motion translate or
 * rotate it, renders the model with the cutout type and pops the pose. PARTS maps a machine name
 * to its parts, and stroke() and feed() give the beat curves whose phases MachineEffects reuses
 * for its particles.
 */
package com.selrino.client.machine;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.selrino.SelriNo;
import com.selrino.machine.MachineBlock;
import com.selrino.machine.MachineBlockEntity;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * 机器运动零件的方块实体渲染器：整体按 FACING 旋转后，逐件施加动画变换并渲染其独立模型。
 * <p>变换式全部按模型的朝北空间书写，坐标单位为像素（1/16 方块）。
 */
public class MachinePartRenderer implements BlockEntityRenderer<MachineBlockEntity> {

    public record Part(ModelResourceLocation model, Motion motion) {}

    static Part part(String name, Motion motion) {
        // The model is later looked up by this standalone location, so the name has to match a
        // model under block/.
        return new Part(ModelResourceLocation.standalone(SelriNo.id("block/" + name)), motion);
    }

    static void turn(PoseStack ps, Axis axis, float deg, float x, float y, float z) {
        // Translate to the pivot, rotate, then translate back, so the rotation turns about pixel
        // point (x, y, z) instead of the block corner.
        ps.translate(x / 16, y / 16, z / 16);
        ps.mulPose(axis.rotationDegrees(deg));
        ps.translate(-x / 16, -y / 16, -z / 16);
    }

    /** 冲程节拍：[0,0.22) 下探 [0.22,0.34) 停顿 [0.34,1) 平滑抬回。 */
    public static float stroke(double time, double period) {
        float f = (float) ((time % period) / period);
        // Eases in quadratically; e.g. f = 0.11 gives (0.5)² = 0.25.
        if (f < 0.22f) return Mth.square(f / 0.22f);
        if (f < 0.34f) return 1f;
        // Smoothstep from 1 back to 0, reaching 0 at f = 1 to meet the next stroke's start; e.g. f
        // = 0.67 gives u = 0.5 and 1 − 0.25 × 2 = 0.5.
        float u = (f - 0.34f) / 0.66f; return 1f - u * u * (3 - 2 * u);
    }

    public static final double PRESS_PERIOD = 20;
    public static final double WORKS_PERIOD = 28;
    public static final double LOADER_PERIOD = 24;
    public static final double CHIP_PERIOD = 60;

    /** 送弹行程：周期前 30% 平滑推进到位，其余时间保持。 */
    public static float feed(double time, double period) {
        // E.g. f = 0.15 gives u = 0.5 and a result of 0.5; from f = 0.3 on u is capped at 1, and
        // the result drops back to 0 when the period wraps.
        float f = (float) ((time % period) / period), u = Math.min(1f, f / 0.30f);
        return u * u * (3 - 2 * u);
    }

    /** 各机器的动画零件：模型名 + 运动（时间、转速）。 */
    public static final Map<String, List<Part>> PARTS = Map.of("ammo_press", List.of(
            part("ammo_press_ram", (ps, time, speed) -> ps.translate(0, -3f / 16 * stroke(time, PRESS_PERIOD) * Math.min(1, speed * 3), 0)),
            part("ammo_press_flywheel", (ps, time, speed) -> turn(ps, Axis.XP, (float) ((time * 9) % 360), 16, 9.5f, 7.5f)),
            part("ammo_press_needle", (ps, time, speed) -> turn(ps, Axis.ZP, 40f - (75f) * speed + Mth.sin((float) time * 0.35f) * (5f) * speed, 3, 9, 1.4f))
    ), "material_works", List.of(
            part("material_works_roller_a", (ps, time, speed) -> turn(ps, Axis.XP, (float) ((time * 12) % 360), 8, 9.5f, 5.25f)),
            part("material_works_roller_b", (ps, time, speed) -> turn(ps, Axis.XP, (float) ((-time * 12) % 360), 8, 9.5f, 8.25f)),
            part("material_works_stamp", (ps, time, speed) -> ps.translate(0, -2.5f / 16 * stroke(time, WORKS_PERIOD) * Math.min(1, speed * 3), 0)),
            part("material_works_gear", (ps, time, speed) -> turn(ps, Axis.XP, (float) ((time * 4) % 360), 16, 10.25f, 5.75f))
    ), "chip_fab", List.of(
            part("chip_fab_wafer", (ps, time, speed) -> turn(ps, Axis.YP, (float) ((time * 5) % 360), 8, 7.75f, 7.5f)),
            part("chip_fab_arm", (ps, time, speed) -> turn(ps, Axis.YP, 12f + Mth.sin((float) (time * 2 * Math.PI / CHIP_PERIOD)) * 16f * Math.min(1, speed * 2), 12.5f, 11, 3.5f))
    ), "case_tumbler", List.of(
            part("case_tumbler_drum", (ps, time, speed) -> turn(ps, Axis.XP, (float) ((time * 7) % 360), 8, 10, 8))
    ), "barrel_forge", List.of(
            part("barrel_forge_spindle", (ps, time, speed) -> turn(ps, Axis.XP, (float) ((time * 18) % 360), 8, 9.5f, 8))
    ), "magazine_loader", List.of(
            part("magazine_loader_lever", (ps, time, speed) -> turn(ps, Axis.XP, Mth.sin((float) (time * 2 * Math.PI / LOADER_PERIOD)) * (8f + 14f) * Math.min(1, speed * 2), 4, 9.5f, 12.5f)),
            part("magazine_loader_rounds", (ps, time, speed) -> ps.translate(feed(time, LOADER_PERIOD) * 2f / 16, 0, 0))
    ));

    public MachinePartRenderer(BlockEntityRendererProvider.Context ctx) {}

    public static float facingDegrees(Direction facing) {
        // Gives the degrees about Y for each facing; the caller negates them.
        return facing == Direction.SOUTH ? 180 : facing == Direction.WEST ? 270
                : facing == Direction.EAST ? 90 : 0;
    }

    @Override
    public void render(MachineBlockEntity be, float pt, PoseStack ps, MultiBufferSource buffers,
                       int light, int overlay) {
        var state = be.getBlockState();
        if (!(state.getBlock() instanceof MachineBlock block)) return;
        // pt is the partial tick, so time and speed are taken between ticks for smooth motion.
        renderParts(block.machineName(), state, be.anim.time(pt), be.anim.speed(pt), ps, buffers, light, overlay);
    }

    /** 渲染指定机器的全部运动零件；没有登记零件的机器直接返回。 */
    public static void renderParts(String machine, BlockState state,
                                   double time, float speed, PoseStack ps, MultiBufferSource buffers, int light, int overlay) {
        List<Part> parts = PARTS.get(machine);
        if (parts == null) return;
        Minecraft mc = Minecraft.getInstance();
        ps.pushPose();
        ps.translate(0.5, 0, 0.5);
        // The facing angle is negated, e.g. EAST turns by −90°, so transforms written in north
        // space land on the correct side.
        ps.mulPose(Axis.YP.rotationDegrees(-facingDegrees(state.getValue(MachineBlock.FACING))));
        ps.translate(-0.5, 0, -0.5);
        for (Part part : parts) {
            // Each part gets its own pushed pose, so one part's motion never carries into the
            // next.
            ps.pushPose();
            part.motion.apply(ps, time, speed);
            // A tint of 1, 1, 1 leaves the model's colours unchanged.
            mc.getBlockRenderer().getModelRenderer().renderModel(ps.last(), buffers.getBuffer(RenderType.cutout()),
                    state, mc.getModelManager().getModel(part.model()), 1, 1, 1,
                    light, overlay, ModelData.EMPTY, RenderType.cutout());
            ps.popPose();
        }
        ps.popPose();
    }

    /** 变换阶段：PoseStack 已平移到方块世界起点 + 绕中心转到 FACING；这里只做零件自身动画。 */
    public interface Motion {
        void apply(PoseStack ps, double time, float speed);
    }
}
