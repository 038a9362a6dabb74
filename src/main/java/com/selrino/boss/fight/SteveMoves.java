/*
 * Holds each boss style's fixed trio of signature moves and finds them by fight phase or by action
 * code. It also provides the helpers the move classes call for targeting, damage and placement.
 * victim is the filter used by victimsNear and by SigmaMoves.trace, and hit applies damage first
 * and knockback only if the damage lands. floor, standSpot and behindSpot turn a wanted position
 * into a ground point or a standable spot, with behindSpot built on standSpot.
 */
package com.selrino.boss.fight;

import com.selrino.boss.BossShow;
import com.selrino.boss.CommandoSteve;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/**
 * The signature move lists of each Steve style, plus shared helpers the
 * move classes build on.
 */
public final class SteveMoves {

    /**
     * One unmodifiable list per style, built once; of returns these same lists, so callers must
     * copy them before changing them, as unlocked does.
     */
    private static final List<SignatureMove> SIGMA = List.of(
            new SigmaMoves.Laser(), new SigmaMoves.FlashRush(), new SigmaMoves.Claymores());
    private static final List<SignatureMove> GIGA = List.of(
            new GigaMoves.Quake(), new GigaMoves.Boulder(), new GigaMoves.Charge());
    private static final List<SignatureMove> HEROBRINE = List.of(
            new HerobrineMoves.Judgment(), new HerobrineMoves.Blink(), new HerobrineMoves.Beam());

    private SteveMoves() {}

    public static List<SignatureMove> of(BossShow.Style style) {
        // The switch covers every style, so it needs no default.
        return switch (style) {
            case SIGMA -> SIGMA;
            case GIGA -> GIGA;
            case HEROBRINE -> HEROBRINE;
        };
    }

    /** Moves available at this phase. */
    public static List<SignatureMove> unlocked(BossShow.Style style, int phase) {
        // Keeps the declared order. For example, Sigma at phase 2 gives Laser and FlashRush, and
        // phase 3 adds Claymores.
        List<SignatureMove> out = new ArrayList<>();
        for (SignatureMove m : of(style)) if (phase >= m.minPhase()) out.add(m);
        return out;
    }

    @Nullable
    public static SignatureMove byAction(BossShow.Style style, int action) {
        // Returns the first move with that code, or null if none of the style's moves has it.
        for (SignatureMove m : of(style)) if (m.action() == action) return m;
        return null;
    }

    // ---- shared building blocks the move classes build on ----

    /** Whether Steve may hurt this entity: not himself, other Steves, allies, or creative/spectator players. */
    public static boolean victim(CommandoSteve steve, LivingEntity e) {
        // Dead entities are rejected as well.
        return e != steve && e.isAlive() && !(e instanceof CommandoSteve) && !steve.isAlliedTo(e)
                && !(e instanceof Player p
                        && (p.isCreative() || p.isSpectator()));
    }

    public static List<LivingEntity> victimsNear(
            ServerLevel level, CommandoSteve steve, Vec3 center, double radius) {
        // The box reaches radius horizontally and radius * 0.6 + 2 vertically; for example, radius
        // 10 gives ±10 and ±8. The filter then keeps entities whose position is within radius plus
        // their width of center, leaving slack for body size.
        return level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius, radius * 0.6 + 2, radius),
                e -> victim(steve, e) && e.position().distanceTo(center) <= radius + e.getBbWidth());
    }

    public static DamageSource damage(ServerLevel level, CommandoSteve steve) {
        return level.damageSources().mobAttack(steve);
    }

    /** Hurt and knock back away from a point. */
    public static void hit(ServerLevel level, CommandoSteve steve, LivingEntity e,
                           float amount, Vec3 from, double push, double up,
                           @Nullable Consumer<LivingEntity> extra) {
        // If hurt returns false, the knockback and the extra callback are both skipped.
        if (!e.hurt(damage(level, steve), amount)) return;
        Vec3 away = e.position().subtract(from);
        away = new Vec3(away.x, 0, away.z);
        // A target standing on the from point has no direction, so +x is used to avoid normalizing
        // a zero vector.
        if (away.lengthSqr() < 1.0E-4) away = new Vec3(1, 0, 0);
        away = away.normalize().scale(push);
        // push adds to the current motion; up is applied as given, without scaling.
        e.push(away.x, up, away.z);
        // Flags the entity so the knockback is sent to clients.
        e.hurtMarked = true;
        if (extra != null) extra.accept(e);
    }

    /** The solid ground under a point, or the point itself if none is found. */
    public static Vec3 floor(ServerLevel level, Vec3 pos) {
        // Casts from 1.5 above the point down to 6 below it. Fluid.ANY makes the cast stop on
        // liquid surfaces too.
        BlockHitResult hit = level.clip(new ClipContext(
                pos.add(0, 1.5, 0), pos.add(0, -6, 0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY,
                CollisionContext.empty()));
        return hit.getType() == HitResult.Type.MISS ? pos : hit.getLocation();
    }

    /** A body-sized spot to stand at near a wanted position, trying small steps up and down. */
    @Nullable
    public static Vec3 standSpot(ServerLevel level, Entity mover, Vec3 want) {
        BlockPos base = BlockPos.containing(want);
        // Offsets are ordered by distance from the wanted height, so the smallest workable shift
        // wins, up to ±3.
        for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3}) {
            BlockPos feet = base.above(dy);
            BlockPos below = feet.below();
            // Needs a sturdy top face underfoot and no lava at the feet or beneath them.
            if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
                    || level.getFluidState(feet).is(FluidTags.LAVA)
                    || level.getFluidState(below).is(FluidTags.LAVA)) continue;
            // Keeps the wanted x and z; only y snaps to the block.
            Vec3 at = new Vec3(want.x, feet.getY(), want.z);
            // Checks the mover's full bounding box for its current pose at that spot.
            if (level.noCollision(mover, mover.getDimensions(mover.getPose()).makeBoundingBox(at))) return at;
        }
        return null;
    }

    /** A spot behind the target with a clear view of it, trying wider angles if directly behind fails. */
    @Nullable
    public static Vec3 behindSpot(ServerLevel level, Entity mover,
                                  LivingEntity target, double dist) {
        // Each turn is added to the target's yaw, trying the widest turns last; the first spot
        // with a clear sightline is returned.
        for (float turn : new float[]{0, 50, -50, 100, -100}) {
            Vec3 at = standSpot(level, mover, FightMath.behind(target.position(), target.getYRot() + turn, dist));
            if (at == null) continue;
            Vec3 eye = at.add(0, mover.getEyeHeight(), 0);
            // The sightline runs from the mover's eye height at the spot to the target's eye. Only
            // blocks can block it, since fluids are ignored.
            HitResult view = level.clip(new ClipContext(
                    eye, target.getEyePosition(),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, mover));
            if (view.getType() == HitResult.Type.MISS) return at;
        }
        return null;
    }
}
