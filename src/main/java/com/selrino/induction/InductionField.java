package com.selrino.induction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

/**
 * Client particles and sound for the station. Spawn chances are divided by the
 * station's group size, so a large group draws about as much as a single station.
 */
public final class InductionField {

    /** Calm blue field. */
    private static final DustParticleOptions FIELD_BLUE =
            new DustParticleOptions(new Vector3f(0.35f, 0.75f, 1.0f), 0.9f);

    /** Escalated fields go violet. */
    private static final DustParticleOptions FIELD_VIOLET =
            new DustParticleOptions(new Vector3f(0.75f, 0.35f, 1.0f), 1.2f);

    /** Discharge column colour. */
    private static final DustParticleOptions DISCHARGE =
            new DustParticleOptions(new Vector3f(0.85f, 0.55f, 1.0f), 0.7f);

    public static void clientTick(Level level, BlockPos pos, BlockState state,
                                   InductionStationBlockEntity be) {
        RandomSource r = level.random;
        double henry = be.fieldHenry();
        HenryStage stage = be.stage();
        // A station draws when it is charging, past CALM, or holding any core.
        boolean on = state.getValue(InductionStationBlock.CHARGING)
                || stage != HenryStage.CALM
                || state.getValue(InductionStationBlock.CORE) > 0;
        if (!on) return; // a dark station has no field to draw

        double range = InductionMath.range(henry);
        double cx = pos.getX() + 0.5;
        double cz = pos.getZ() + 0.5;
        double y = pos.getY() + 0.1;

        // Skip when no player is near enough to see the field.
        LocalPlayer player = Minecraft.getInstance().player;
        // Culled when the local player is more than range + 24 blocks away.
        if (player == null || player.distanceToSqr(cx, y, cz) > (range + 24) * (range + 24)) return;

        // Each station draws its share of the group's field ring.
        float share = 1f / java.lang.Math.max(1, be.groupSize());
        float sparks = (1f + (float) Henry.steps(henry) / 3f) * share;
        // Stochastic rounding: 2.4 sparks gives 2 particles plus a third 40% of the time, so the
        // average is 2.4 per tick.
        int n = (int) sparks + (r.nextFloat() < sparks - (int) sparks ? 1 : 0);
        for (int i = 0; i < n; i++) {
            double a = r.nextDouble() * java.lang.Math.PI * 2.0;
            level.addParticle(stage.ordinal() >= HenryStage.DANGER.ordinal() ? FIELD_VIOLET : FIELD_BLUE,
                    cx + java.lang.Math.cos(a) * range,
                    y + r.nextDouble() * 0.3,
                    cz + java.lang.Math.sin(a) * range,
                    0, 0.01, 0);
        }

        if (stage.ordinal() >= HenryStage.UNSTABLE.ordinal()
                && r.nextFloat() < 0.5f * java.lang.Math.max(share, 0.08f)) { // unstable fields crackle
            level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                    cx + (r.nextDouble() - 0.5) * 1.6,
                    pos.getY() + 0.7 + r.nextDouble() * 1.5,
                    cz + (r.nextDouble() - 0.5) * 1.6,
                    (r.nextDouble() - 0.5) * 0.2, 0.1, (r.nextDouble() - 0.5) * 0.2);
        }
        if (stage.ordinal() >= HenryStage.DANGER.ordinal() && r.nextFloat() < 0.2f * share) {
            // a vertical discharge column topped by a spark
            double x0 = cx + (r.nextDouble() - 0.5);
            double z0 = cz + (r.nextDouble() - 0.5);
            for (int k = 0; k < 8; k++) {
                level.addParticle(DISCHARGE,
                        x0 + (r.nextDouble() - 0.5) * 0.3,
                        pos.getY() + 0.8 + k * 0.3,
                        z0 + (r.nextDouble() - 0.5) * 0.3,
                        0, 0, 0);
            }
            level.addParticle(ParticleTypes.ELECTRIC_SPARK, x0, pos.getY() + 3.2, z0,
                    0, 0.05, 0);
        }

        // Each station's hash picks its own tick in the 40-tick cycle; floorMod keeps negative
        // hashes in 0..39.
        if (level.getGameTime() % 40 == java.lang.Math.floorMod(pos.hashCode(), 40)
                && r.nextFloat() < java.lang.Math.max(share, 0.05f)) { // stations in a group take turns humming
            // A quiet hum, pitch climbing with charge.
            float pitch = (float) java.lang.Math.min(2.0, 0.5 + Henry.steps(henry) * 0.115);
            float volume = stage == HenryStage.CALM ? 0.15f
                    : stage == HenryStage.UNSTABLE ? 0.35f : 0.6f;
            level.playLocalSound(cx, y, cz, SoundEvents.BEACON_AMBIENT,
                    SoundSource.BLOCKS, volume, pitch, false);
        }
    }

    private InductionField() {}
}
