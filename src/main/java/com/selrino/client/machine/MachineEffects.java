/*
 * Spawns client particles for running machines, chosen by machine name. Each tick reads the
 * animation clock's previous and current time. Beat-aligned effects fire through crossed() when
 * that interval passes a fixed point of the cycle, so sparks line up with the stroke and feed
 * curves in MachinePartRenderer. Other effects fire at random per tick. Positions are written in
 * north-facing model pixels and mapped by world().
 */
package com.selrino.client.machine;

import com.selrino.machine.MachineBlock;
import com.selrino.machine.MachineBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * 机器运行时的客户端粒子效果，由 MachineBlockEntity 每 tick 调用。
 * <p>粒子坐标以朝北模型的像素 (col, y, row) 给出，再按 FACING 转到世界坐标：
 * 北 (x,z)=(col,row)；东 (1−row,col)；南 (1−col,1−row)；西 (row,1−col)。
 */
public final class MachineEffects implements MachineBlockEntity.ClientEffects {

    /** prev→now 之间是否跨过了周期中 phase 处的节点 */
    static boolean crossed(double prev, double now, double period, double phase) {
        // The floors differ only when the scaled time passes an integer, i.e. at time = period ×
        // (k + phase); e.g. with period 20, phase 0.22, prev 23 and now 25, floor(0.93) = 0 and
        // floor(1.03) = 1, so the node at 24.4 is crossed. A jump across several nodes still gives
        // a single true, and so a single burst.
        return Math.floor(now / period - phase) != Math.floor(prev / period - phase);
    }

    static Vec3 world(BlockPos pos, BlockState state, double col, double y, double row) {
        // Pixels are divided by 16 into block fractions; e.g. col 2.5 and row 14.25 facing east
        // give x = 1 − 0.890625 = 0.109375 and z = 0.15625.
        double cx = col / 16, cr = row / 16;
        double x, z;
        switch (state.getValue(MachineBlock.FACING)) {
            case EAST -> { x = 1 - cr; z = cx; }
            case SOUTH -> { x = 1 - cx; z = 1 - cr; }
            case WEST -> { x = cr; z = 1 - cx; }
            default -> { x = cx; z = cr; }
        }
        return new Vec3(pos.getX() + x, pos.getY() + y / 16, pos.getZ() + z);
    }

    static void spark(Level level, BlockPos pos, BlockState state,
                      double col, double y, double row, RandomSource r) {
        Vec3 p = world(pos, state, col, y, row);
        // The firework particle drifts up with a small sideways spread; the crit is thrown faster
        // sideways with a fixed upward speed.
        level.addParticle(ParticleTypes.FIREWORK, p.x, p.y, p.z,
                (r.nextDouble() - 0.5) * 0.12, 0.06 + r.nextDouble() * 0.05, (r.nextDouble() - 0.5) * 0.12);
        level.addParticle(ParticleTypes.CRIT, p.x, p.y, p.z,
                (r.nextDouble() - 0.5) * 0.25, 0.12, (r.nextDouble() - 0.5) * 0.25);
    }

    static void puff(Level level, BlockPos pos, BlockState state,
                     ParticleOptions type, double col, double y, double row, double up) {
        Vec3 p = world(pos, state, col, y, row);
        level.addParticle(type, p.x, p.y, p.z, 0, up, 0);
    }

    @Override
    public void tick(MachineBlockEntity be, BlockState state) {
        Level level = be.getLevel();
        if (level == null || !(state.getBlock() instanceof MachineBlock block)) return;
        float s = be.anim.speed();
        // Below speed 0.4 nothing spawns, so idle or slowing machines emit no particles.
        if (s < 0.4f) return;
        RandomSource r = level.random;
        // Comparing the previous and current clock values lets crossed() detect each node once,
        // however far the clock moved this tick.
        double t0 = be.anim.prevTime(), t1 = be.anim.time();
        var pos = be.getBlockPos();

        switch (block.machineName()) {
            case "ammo_press" -> {
                // 压到底时迸火星，顶部冒白烟（冲程 20 tick 一程）
                if (crossed(t0, t1, 20, 0.22)) {
                    for (int i = 0; i < 4; i++)
                        spark(level, pos, state, 8 + r.nextGaussian(), 7.4, 8 + r.nextGaussian(), r);
                    puff(level, pos, state, ParticleTypes.WHITE_SMOKE, 8, 16.2, 8, 0.02);
                }
            }
            case "material_works" -> {
                // nextInt(n) == 0 gives about one chance in n per tick.
                if (r.nextInt(6) == 0)  // 切割口排屑烟
                    puff(level, pos, state, ParticleTypes.WHITE_SMOKE, 2.5, 15.3, 14.25, 0.03);
                if (r.nextInt(10) == 0) // 底部小火焰
                    puff(level, pos, state, ParticleTypes.SMALL_FLAME, 6 + r.nextDouble() * 4, 3, -0.2, 0);
                if (crossed(t0, t1, 28, 0.22))  // 与冲压件同节拍迸火星
                    for (int i = 0; i < 3; i++)
                        spark(level, pos, state, 6 + r.nextDouble() * 4, 8.3, 11.5 + r.nextDouble(), r);
            }
            case "chip_fab" -> {
                if (r.nextInt(10) == 0)         // 感应腔末梢放电
                    puff(level, pos, state, ParticleTypes.END_ROD, 8, 10.2, 7.5, 0);
                if (r.nextInt(14) == 0)         // 顶部冒热气
                    puff(level, pos, state, ParticleTypes.WHITE_SMOKE, 8, 16.2, 8, 0.03);
            }
            case "case_tumbler" -> {
                if (r.nextInt(5) == 0)          // 滚筒里掉一把介质沙
                    puff(level, pos, state, new BlockParticleOption(
                            ParticleTypes.FALLING_DUST, Blocks.SAND.defaultBlockState()),
                            4 + r.nextDouble() * 8, 5.6, 4 + r.nextDouble() * 8, 0);
            }
            case "barrel_forge" -> {
                if (r.nextInt(3) == 0)          // 坯料管口火花
                    spark(level, pos, state, 9 + r.nextDouble() * 0.6, 9.6, 7.3, r);
                if (r.nextInt(16) == 0)         // 冒热气
                    puff(level, pos, state, ParticleTypes.WHITE_SMOKE, 8.3, 11.4, 8.5, 0.01);
            }
            case "magazine_loader" -> {
                // Phase 0.30 over period 24 matches feed() finishing its push within
                // LOADER_PERIOD; only about half of those beats emit a particle.
                if (crossed(t0, t1, 24, 0.30) && r.nextInt(2) == 0)  // 压弹到位
                    puff(level, pos, state, ParticleTypes.CRIT, 12, 9.5, 8, 0.05);
            }
            default -> {}
        }
    }
}
