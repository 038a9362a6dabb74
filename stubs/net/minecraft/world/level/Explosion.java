// Stand-in for Minecraft's Explosion: collects the blocks and entities in its radius (posting ExplosionEvent.Detonate),
// hurts and pushes the entities, and breaks the blocks when it may. No ray tests for exposure or resistance paths.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import org.jetbrains.annotations.Nullable;

public class Explosion {
    private static final ExplosionDamageCalculator EXPLOSION_DAMAGE_CALCULATOR = new ExplosionDamageCalculator();

    private final boolean fire;
    private final Explosion.BlockInteraction blockInteraction;
    private final Level level;
    private final double x;
    private final double y;
    private final double z;
    @Nullable
    private final Entity source;
    private final float radius;
    @Nullable
    private DamageSource damageSource;
    private final ExplosionDamageCalculator damageCalculator;
    private final List<BlockPos> toBlow = new ArrayList<>();
    private final Map<Player, Vec3> hitPlayers = new HashMap<>();

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius, boolean fire,
                     Explosion.BlockInteraction blockInteraction) {
        this(level, source, null, null, x, y, z, radius, fire, blockInteraction, ParticleTypes.EXPLOSION,
                ParticleTypes.EXPLOSION_EMITTER, SoundEvents.GENERIC_EXPLODE);
    }

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius, boolean fire,
                     Explosion.BlockInteraction blockInteraction, List<BlockPos> positions) {
        this(level, source, x, y, z, radius, fire, blockInteraction);
        this.toBlow.addAll(positions);
    }

    public Explosion(Level level, @Nullable Entity source, @Nullable DamageSource damageSource,
                     @Nullable ExplosionDamageCalculator damageCalculator, double x, double y, double z, float radius, boolean fire,
                     Explosion.BlockInteraction blockInteraction, ParticleOptions smallExplosionParticles,
                     ParticleOptions largeExplosionParticles, Holder<SoundEvent> explosionSound) {
        // The particle and sound arguments are dropped here, since this stub never spawns
        // particles or plays a sound.
        this.level = level;
        this.source = source;
        this.radius = radius;
        this.x = x;
        this.y = y;
        this.z = z;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
        this.damageSource = damageSource;
        this.damageCalculator = damageCalculator == null ? EXPLOSION_DAMAGE_CALCULATOR : damageCalculator;
    }

    /**
     * Collects the breakable blocks in the radius (power falls off with distance and the block's blast
     * resistance) and the entities near it, posts ExplosionEvent.Detonate, then hurts and pushes the
     * entities still in the list.
     */
    public void explode() {
        if (radius < 1.0E-5F) {
            return;
        }
        Vec3 center = center();
        int r = (int) Math.ceil(radius);
        BlockPos origin = BlockPos.containing(x, y, z);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos pos = origin.offset(dx, dy, dz);
                    if (!level.isInWorldBounds(pos)) continue;
                    double distance = Math.sqrt(Vec3.atCenterOf(pos).distanceToSqr(center));
                    if (distance > radius) continue;
                    BlockState state = level.getBlockState(pos);
                    FluidState fluid = level.getFluidState(pos);
                    Optional<Float> resistance = damageCalculator.getBlockExplosionResistance(this, level, pos, state, fluid);
                    if (resistance.isEmpty()) continue;
                    float power = (float) (radius - distance * 0.75 - (resistance.get() + 0.3F) * 0.3F);
                    if (power > 0.0F && damageCalculator.shouldBlockExplode(this, level, pos, state, power)) {
                        toBlow.add(pos);
                    }
                }
            }
        }
        float diameter = radius * 2.0F;
        AABB area = new AABB(x - diameter - 1, y - diameter - 1, z - diameter - 1, x + diameter + 1, y + diameter + 1, z + diameter + 1);
        List<Entity> entities = level.getEntities(source, area);
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, entities));
        for (Entity entity : entities) {
            if (entity.ignoreExplosion(this)) continue;
            double distance = Math.sqrt(entity.distanceToSqr(center)) / diameter;
            if (distance > 1.0) continue;
            // Every entity is measured from eye height here; Minecraft measures primed TNT from
            // its feet.
            Vec3 away = new Vec3(entity.getX() - x, entity.getEyeY() - y, entity.getZ() - z);
            if (away.length() == 0.0) continue;
            Vec3 direction = away.normalize();
            if (damageCalculator.shouldDamageEntity(this, entity)) {
                entity.hurt(getDamageSource(), damageCalculator.getEntityDamageAmount(this, entity));
            }
            // Minecraft also scales this by exposure and lowers it for living entities by their
            // explosion knockback protection; this stub does neither.
            double knockback = (1.0 - distance) * damageCalculator.getKnockbackMultiplier(entity);
            Vec3 push = direction.scale(knockback);
            entity.setDeltaMovement(entity.getDeltaMovement().add(push));
            if (entity instanceof Player player && !player.isSpectator() && (!player.isCreative() || !player.getAbilities().flying)) {
                hitPlayers.put(player, push);
            }
        }
    }

    /** Breaks the collected blocks (unless the explosion keeps or only triggers them) and lights fires. */
    public void finalizeExplosion(boolean spawnParticles) {
        // Blocks simply become air with flag 3, with no drops, no block callbacks and no particles
        // or sound whatever spawnParticles says, and TRIGGER_BLOCK leaves them untouched, while
        // Minecraft's finalizeExplosion does all of these.
        if (interactsWithBlocks() && blockInteraction != Explosion.BlockInteraction.TRIGGER_BLOCK) {
            for (BlockPos pos : toBlow) {
                if (!level.getBlockState(pos).isAir()) {
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        if (fire) {
            for (BlockPos pos : toBlow) {
                if (level.random.nextInt(3) == 0 && level.getBlockState(pos).isAir() && level.getBlockState(pos.below()).isSolid()) {
                    // Always plain fire here; Minecraft picks the fire for the block below, such
                    // as soul fire.
                    level.setBlockAndUpdate(pos, Blocks.FIRE.defaultBlockState());
                }
            }
        }
    }

    public boolean interactsWithBlocks() {
        return blockInteraction != Explosion.BlockInteraction.KEEP;
    }

    public DamageSource getDamageSource() {
        if (damageSource == null) {
            damageSource = level.damageSources().explosion(this);
        }
        return damageSource;
    }

    public Map<Player, Vec3> getHitPlayers() {
        return hitPlayers;
    }

    @Nullable
    public LivingEntity getIndirectSourceEntity() {
        // Primed TNT does not lead back to its igniter in this stub, unlike Minecraft, which
        // returns the TNT's owner.
        if (source instanceof LivingEntity living) {
            return living;
        }
        if (source instanceof Projectile projectile && projectile.getOwner() instanceof LivingEntity owner) {
            return owner;
        }
        return null;
    }

    @Nullable
    public Entity getDirectSourceEntity() {
        return source;
    }

    public void clearToBlow() {
        toBlow.clear();
    }

    public List<BlockPos> getToBlow() {
        return toBlow;
    }

    public Level getLevel() {
        return level;
    }

    public Vec3 center() {
        return new Vec3(x, y, z);
    }

    public float radius() {
        return radius;
    }

    public enum BlockInteraction {
        KEEP,
        DESTROY,
        DESTROY_WITH_DECAY,
        TRIGGER_BLOCK
    }
}
