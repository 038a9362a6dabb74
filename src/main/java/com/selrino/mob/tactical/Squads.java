package com.selrino.mob.tactical;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Spawn helpers for escorts summoned around a leader mob. */
public final class Squads {

    /** Spawns a mob two or three blocks to the leader's side, perpendicular to the direction of the target;
     *  falls back to {@link #spawnNear} when no side spot works or the target is straight above or below. */
    @Nullable public static <T extends Mob> T spawnBeside(ServerLevelAccessor level, Mob leader, net.minecraft.world.entity.LivingEntity target, EntityType<T> type) {
        // Vertical offset is dropped so the side spots are worked out on the horizontal plane
        // only.
        Vec3 toward = target.position().subtract(leader.position()).multiply(1, 0, 1);
        // Below 0.01 blocks of horizontal distance there is no usable direction.
        if (toward.lengthSqr() <= 1e-4) return spawnNear(level, leader, type, 2);
        toward = toward.normalize();
        // One instance is created and moved from spot to spot. It is only added to the world once
        // a spot fits.
        T mob = type.create(level.getLevel());
        if (mob == null) return null;
        // The perpendicular is (-z, x). Tries 3 blocks on one side, then the other, then 2 blocks.
        // For a target due +x, the first try is at +3 z.
        for (int d = 3; d >= 2; d--) // out a few blocks, perpendicular to the target direction
            for (int side = 1; side >= -1; side -= 2) {
                net.minecraft.core.BlockPos col = net.minecraft.core.BlockPos.containing(
                        leader.getX() - toward.z * d * side, leader.getY(), leader.getZ() + toward.x * d * side);
                if (placeInColumn(level, leader, mob, col)) return mob;
            }
        // Discards the unused instance before the fallback creates its own.
        mob.discard();
        return spawnNear(level, leader, type, 2); // random offsets as the fallback
    }

    @Nullable public static <T extends Mob> T spawnNear(ServerLevelAccessor level, Mob leader, EntityType<T> type, int radius) {
        T mob = type.create(level.getLevel());
        if (mob == null) return null;
        for (int attempt = 0; attempt < 12; attempt++) {
            // Offsets run from -radius to +radius. Radius 2 gives -2..2, including the leader's
            // own column.
            int dx = leader.getRandom().nextInt(radius * 2 + 1) - radius;
            int dz = leader.getRandom().nextInt(radius * 2 + 1) - radius;
            if (placeInColumn(level, leader, mob, leader.blockPosition().offset(dx, 0, dz))) return mob;
        }
        mob.discard();
        return null;
    }

    /** Looks for a spot in the column, from two blocks above to three below, that stands on a sturdy face
     *  and is free of collisions and liquid; spawns the mob there with the leader's target. */
    private static boolean placeInColumn(ServerLevelAccessor level, Mob leader, Mob mob, net.minecraft.core.BlockPos column) {
        // Searches top down, so the highest valid spot from +2 to -3 wins.
        for (int dy = 2; dy >= -3; dy--) { // top down
            net.minecraft.core.BlockPos pos = column.offset(0, dy, 0);
            net.minecraft.core.BlockPos below = pos.below();
            if (!level.getBlockState(below).isFaceSturdy(level, below, net.minecraft.core.Direction.UP)) continue;
            // The bounding box follows the move, so the collision and liquid checks test this
            // spot.
            mob.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, leader.getYRot(), 0f);
            if (!level.noCollision(mob) || level.containsAnyLiquid(mob.getBoundingBox())) continue;
            // The spawn is finalized before the mob is added to the level.
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), MobSpawnType.MOB_SUMMONED, null);
            if (leader.getTarget() != null) mob.setTarget(leader.getTarget());
            level.addFreshEntityWithPassengers(mob);
            return true;
        }
        return false;
    }

    /** True for spawns made by other mobs or by commands. */
    public static boolean isEscortSpawn(net.minecraft.world.entity.MobSpawnType reason) {
        // Command spawns count as escorts as well.
        return reason == net.minecraft.world.entity.MobSpawnType.MOB_SUMMONED
                || reason == net.minecraft.world.entity.MobSpawnType.COMMAND;
    }

    /** True when the accessor is backed by a server level. */
    public static boolean levelReady(ServerLevelAccessor level) {
        return level.getLevel() instanceof ServerLevel;
    }

    private Squads() {}
}
