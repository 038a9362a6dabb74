// Stand-in for Minecraft's ExplosionDamageCalculator: decides which blocks an explosion breaks and how it hurts entities.
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

public class ExplosionDamageCalculator {
    public Optional<Float> getBlockExplosionResistance(Explosion explosion, BlockGetter reader, BlockPos pos, BlockState state,
                                                       FluidState fluid) {
        // Only the block's resistance counts here; Minecraft takes the larger of the block's and
        // the fluid's, so positions holding a fluid resist more there.
        return state.isAir() && fluid.isEmpty() ? Optional.empty()
                : Optional.of(state.getBlock().getExplosionResistance());
    }

    public boolean shouldBlockExplode(Explosion explosion, BlockGetter reader, BlockPos pos, BlockState state, float power) {
        return true;
    }

    public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
        return true;
    }

    public float getKnockbackMultiplier(Entity entity) {
        return 1.0F;
    }

    /** The game's falloff with the entity taken as fully exposed (no ray tests here). */
    public float getEntityDamageAmount(Explosion explosion, Entity entity) {
        float diameter = explosion.radius() * 2.0F;
        Vec3 center = explosion.center();
        double distance = Math.sqrt(entity.distanceToSqr(center)) / diameter;
        double impact = 1.0 - distance;
        return (float) ((impact * impact + impact) / 2.0 * 7.0 * diameter + 1.0);
    }
}
