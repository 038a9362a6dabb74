package com.selrino.mob.ai;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Make for cover, shift, wait, then come back out.
 *
 * Each candidate spot is scored against every threat: the spot whose walls block
 * the most lines of sight wins, with blocking the current target and a short run
 * as tiebreakers.
 */
public class TakeCoverGoal<T extends Mob & TakesCover> extends Goal {

    /** Radius of the search, in blocks. */
    public static final int RANGE = 14;
    /** Number of spots sampled per search. */
    public static final int SAMPLES = 32;
    /** Ticks between searches - the scan is the expensive part. */
    public static final int SEARCH_INTERVAL = 20;

    private final T mob;
    private final double speed;

    private BlockPos cover;
    private int searchCooldown;
    private int runTicks;
    /** Ticks left to stay hidden once in cover. */
    private int waitTicks;
    private boolean hiding;

    public TakeCoverGoal(T mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = mob.getTarget();
        if (target == null || !target.isAlive()) return false;
        if (!mob.wantsCover()) return false;
        // The cooldown starts at 0, so the first call searches at once. While no cover turns up,
        // the search then repeats every SEARCH_INTERVAL calls.
        if (--searchCooldown > 0) return false;
        searchCooldown = SEARCH_INTERVAL;

        List<LivingEntity> threats = mob.coverThreats();
        // With no reported threats, the target alone is scored. It is then also the first element,
        // so it gets the hides-target bonus.
        Optional<BlockPos> spot = findCover(mob,
                threats.isEmpty() ? List.of(target) : threats, SAMPLES);
        // A failed search leaves the old spot alone. That does no harm, because start() only runs
        // after a true result.
        spot.ifPresent(p -> cover = p);
        return spot.isPresent();
    }

    @Override
    public boolean canContinueToUse() {
        // Losing the target ends either phase. The run phase is capped at 100 ticks, the same cap
        // tick() uses. The hiding phase lasts while the wait remains or the mob insists on
        // staying.
        return mob.getTarget() != null && (hiding
                ? waitTicks > 0 || mob.mustStayInCover()
                : runTicks < 100);
    }

    @Override
    public void start() {
        mob.coverStarted();
        mob.setInCover(true);
        mob.setSprinting(true);
        hiding = false;
        runTicks = 0;
        // The mob aims for the centre of the block, at foot height.
        mob.getNavigation().moveTo(cover.getX() + 0.5, cover.getY(), cover.getZ() + 0.5, speed);
    }

    @Override
    public void tick() {
        if (hiding) {
            waitTicks--;
            return;
        }
        runTicks++;
        // This is a squared distance: 1.5 blocks becomes 2.25.
        double sq = mob.distanceToSqr(cover.getX() + 0.5, cover.getY(), cover.getZ() + 0.5);
        // A finished or failed path also counts as arrival, so the mob hides wherever it stopped.
        if (sq <= 1.5 * 1.5 || mob.getNavigation().isDone() || runTicks >= 100) {
            hide();
        }
    }

    /** Stop running, drop behind the wall, and settle for a while. */
    private void hide() {
        hiding = true;
        // The mob stays hidden for 30 to 59 ticks.
        waitTicks = 30 + mob.getRandom().nextInt(30);
        mob.getNavigation().stop();
        mob.setSprinting(false);
        mob.setShiftKeyDown(true);
    }

    @Override
    public void stop() {
        mob.setSprinting(false);
        mob.setShiftKeyDown(false);
        mob.setInCover(false);
        mob.getNavigation().stop();
        hiding = false;
        // This is longer than SEARCH_INTERVAL, so the mob stays out of cover for about 39 calls
        // before searching again.
        searchCooldown = 40;
    }

    /** Whether the mob has reached cover and is hiding. */
    public boolean isHiding() {
        return hiding;
    }

    /** The spot {@link #findCover(Mob, List, int)} ranks best for one shooter. */
    public static Optional<BlockPos> findCover(Mob mob, LivingEntity target, int samples) {
        return findCover(mob, List.of(target), samples);
    }

    /**
     * How good a spot is: how many of the threats its walls block, whether it
     * hides them from the target, then how short the run is and how far it is
     * from the target.
     *
     * Blocking more, and blocking the target, both outrank being close.
     */
    public static double score(int blocked, boolean hidesTarget, double distToMob, double distToTarget) {
        // Example: 2 blocked threats, target hidden, a run of 10 and 12 from the target gives 200
        // + 50 - 10 + 3 = 243. Each extra blocked threat adds 100, more than any run inside RANGE
        // can take away.
        return blocked * 100.0
                + (hidesTarget ? 50.0 : 0.0)
                - distToMob
                + 0.25 * distToTarget;
    }

    /**
     * Best-scoring standable spot within {@link #RANGE} that blocks line of sight
     * to at least one threat and can be reached by path. Samples randomly unless
     * enough samples are asked for to cover the whole square.
     */
    public static Optional<BlockPos> findCover(Mob mob, List<LivingEntity> threats, int samples) {
        if (threats.isEmpty()) return Optional.empty();
        Level level = mob.level();
        RandomSource random = mob.getRandom();
        // The first threat is treated as the target. It drives the hides-target bonus and the
        // 4-block exclusion.
        LivingEntity target = threats.get(0);
        BlockPos origin = mob.blockPosition();
        // The height is rounded up, so a 1.95-tall body needs 2 clear blocks.
        int height = Mth.ceil(mob.getBbHeight());
        double eye = mob.getEyeHeight();

        BlockPos best = null;
        double bestScore = -Double.MAX_VALUE;
        int side = 2 * RANGE + 1; // 29x29 = 841 candidate columns
        // With 841 or more samples every column is visited once, row by row. Below that, columns
        // are drawn at random and may repeat.
        boolean exhaustive = samples >= side * side;
        int iterations = exhaustive ? side * side : samples;
        for (int i = 0; i < iterations; i++) {
            int dx, dz;
            if (exhaustive) {
                dx = i % side - RANGE;
                dz = i / side - RANGE;
            } else {
                dx = random.nextInt(side) - RANGE;
                dz = random.nextInt(side) - RANGE;
            }
            // This cuts the square down to a circle. Samples in the corners are dropped and not
            // redrawn, so fewer than samples spots get scored.
            if (dx * dx + dz * dz > RANGE * RANGE) continue;
            BlockPos ground = origin.offset(dx, 0, dz);
            BlockPos feet = standable(level, ground, height);
            if (feet == null) continue;

            // One trace per threat, since a wall may block one shooter and not another.
            Vec3 eyePos = Vec3.atBottomCenterOf(feet).add(0, eye, 0);
            int blocked = 0;
            boolean hidesTarget = false;
            for (LivingEntity threat : threats) {
                // The trace runs from the threat's eye to where the mob's eye would be. Only
                // collision shapes count, fluids are ignored, and the threat itself is excluded.
                boolean covered = level.clip(new ClipContext(
                        threat.getEyePosition(), eyePos,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, threat
                )).getType() == HitResult.Type.BLOCK;
                if (covered) {
                    blocked++;
                    if (threat == target) hidesTarget = true;
                }
            }
            if (blocked == 0) continue; // fully exposed to every threat - not cover

            // Skip spots within 4 blocks of the target.
            if (feet.distSqr(target.blockPosition()) < 16.0) continue;

            double score = score(blocked, hidesTarget,
                    Math.sqrt(feet.distSqr(origin)),
                    Math.sqrt(feet.distSqr(target.blockPosition())));
            // The comparison is strict, so a tie keeps the spot found first.
            if (score > bestScore) {
                bestScore = score;
                best = feet;
            }
        }
        if (best == null) return Optional.empty();
        // Must actually have a walkable path, or they stand somewhere
        // perfectly covered and permanently unreachable.
        return mob.getNavigation().createPath(best, 0) != null ? Optional.of(best) : Optional.empty();
    }

    /** Column Y where a body of this height has solid footing, or null. */
    private static BlockPos standable(Level level, BlockPos column, int height) {
        // Nearer vertical offsets are tried first, up to 3 blocks up or down. The first fit wins.
        for (int dy : new int[] {0, 1, -1, 2, -2, 3, -3}) {
            BlockPos feet = column.above(dy);
            // The block below must have a sturdy top face to stand on.
            if (!level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP)) continue;
            boolean clear = true;
            for (int h = 0; h < height; h++) {
                // Every block the body occupies must have an empty collision shape.
                if (!level.getBlockState(feet.above(h)).getCollisionShape(level, feet.above(h)).isEmpty()) {
                    clear = false;
                    break;
                }
            }
            if (clear) return feet;
        }
        return null;
    }
}
