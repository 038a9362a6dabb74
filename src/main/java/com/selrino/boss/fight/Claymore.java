package com.selrino.boss.fight;

import com.selrino.boss.CommandoSteve;
import com.selrino.registry.CommandoBoss;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A directional claymore placed by the boss. It arms after {@link #ARM_TICKS}; once
 * armed, any victim crossing the trip {@link #WIRE} in front of it sets it off, and the
 * blast hits victims inside a cone along {@link #facing()}.
 *
 * Fizzles after {@link #LIFE} ticks or when the owner is gone or dead; taking damage
 * detonates it.
 */
public class Claymore extends Entity {
    public static final int ARM_TICKS = 20;
    /**
     * 400 ticks, which is 20 seconds at 20 ticks per second.
     */
    public static final int LIFE = 20 * 20;
    public static final double WIRE = 4.5;
    /** Trip-wire height off the ground. */
    public static final double WIRE_HEIGHT = 0.25;
    /**
     * Blast radius in blocks. Damage falls off linearly to the edge of this radius.
     */
    public static final double BLAST = 6.0;
    /** cos of the blast half-angle: about 35 degrees. */
    public static final double CONE_COS = 0.82;
    public static final float DAMAGE = 14f;

    private static final EntityDataAccessor<Boolean> DATA_ARMED =
            SynchedEntityData.defineId(Claymore.class, EntityDataSerializers.BOOLEAN);

    /**
     * Not saved, so a claymore loaded from disk has no owner and fizzles on its first server tick.
     */
    @Nullable
    private UUID owner;

    public Claymore(EntityType<? extends Claymore> type, Level level) {
        super(type, level);
    }

    public static Claymore place(ServerLevel level, CommandoSteve sigma, Vec3 pos, float yaw) {
        Claymore c = new Claymore(CommandoBoss.CLAYMORE.get(), level);
        c.moveTo(pos.x, pos.y, pos.z, yaw, 0f);
        c.owner = sigma.getUUID();
        level.addFreshEntity(c);
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.STONE_PLACE, SoundSource.HOSTILE, 1f, 1.5f);
        return c;
    }

    public boolean armed() {
        return entityData.get(DATA_ARMED);
    }

    /** Blast direction: the placement yaw, flat. */
    public Vec3 facing() {
        // With pitch 0 this is a horizontal unit vector for the placement yaw.
        return Vec3.directionFromRotation(0f, getYRot());
    }

    /** The trip wire: a short segment in front of the claymore at {@link #WIRE_HEIGHT}. */
    public Vec3 wireStart() {
        // The wire runs from 0.3 to 4.8 blocks ahead of the claymore.
        return position().add(0, WIRE_HEIGHT, 0).add(facing().scale(0.3));
    }

    public Vec3 wireEnd() {
        return wireStart().add(facing().scale(WIRE));
    }

    @Override
    public void tick() {
        super.tick();
        // All logic is server-side; clients learn the armed state only through synced data.
        if (!(level() instanceof ServerLevel level)) return;
        Entity e = owner == null ? null : level.getEntity(owner);
        // This check comes before arming, so an unarmed claymore also fizzles when its owner dies.
        // With '>' it lives LIFE + 1 ticks.
        if (!(e instanceof CommandoSteve sigma) || !sigma.isAlive() || tickCount > LIFE) {
            fizzle(level);
            return;
        }
        // This returns on the tick it arms, so it cannot trip on that same tick.
        if (!armed()) {
            if (tickCount >= ARM_TICKS) {
                entityData.set(DATA_ARMED, true);
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.LEVER_CLICK, SoundSource.HOSTILE, 1f, 2f);
            }
            return;
        }
        Vec3 a = wireStart();
        Vec3 b = wireEnd();
        // Trips when a victim's slightly inflated box crosses the wire, or it stands on the wire's start.
        List<LivingEntity> hit = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(a, b).inflate(0.5), v -> SteveMoves.victim(sigma, v));
        for (LivingEntity v : hit) {
            // The first victim that touches the wire sets it off. Everyone is then hit through the
            // blast, not from this loop.
            if (v.getBoundingBox().inflate(0.05).clip(a, b).isPresent() || v.getBoundingBox().contains(a)) {
                detonate(level, sigma);
                return;
            }
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Any damage sets it off.
        if (level() instanceof ServerLevel level && !isRemoved()) {
            Entity e = owner == null ? null : level.getEntity(owner);
            // Without its owner there is nothing to filter victims by, so it fizzles instead of
            // blasting.
            if (e instanceof CommandoSteve sigma) detonate(level, sigma);
            else fizzle(level);
        }
        return true;
    }

    void detonate(ServerLevel level, CommandoSteve sigma) {
        Vec3 p = position().add(0, 0.3, 0);
        Vec3 f = facing();
        for (LivingEntity v : SteveMoves.victimsNear(level, sigma, p, BLAST)) {
            Vec3 off = v.getBoundingBox().getCenter().subtract(p);
            double dist = off.length();
            // The cone by direction; point-blank victims are hit regardless of direction.
            if (dist > BLAST || (dist > 0.8 && off.normalize().dot(f) < CONE_COS)) continue;
            // Example: 17 damage at distance 0, 10 at distance 3, and 3 at the edge (6).
            float dmg = (float) (DAMAGE * (1.0 - dist / BLAST) + 3.0);
            SteveMoves.hit(level, sigma, v, dmg, p, 1.0, 0.4, null);
        }
        level.sendParticles(ParticleTypes.EXPLOSION, p.x, p.y, p.z, 2, 0.2, 0.1, 0.2, 0.02);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, p.x, p.y, p.z, 20, 0.3, 0.2, 0.3, 0.03);
        // With a count of 0, sendParticles takes the offset as a direction, so the crits spray
        // forward and upward along the facing.
        for (int i = 0; i < 40; i++) {
            Vec3 v = f.add((random.nextDouble() - 0.5) * 0.9, random.nextDouble() * 0.4,
                    (random.nextDouble() - 0.5) * 0.9).normalize();
            level.sendParticles(ParticleTypes.CRIT, p.x, p.y, p.z, 0, v.x, v.y, v.z, 0.9);
        }
        level.playSound(null, p.x, p.y, p.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3f, 1.1f);
        Shake.around(level, p, 0.6f, 20.0);
        discard();
    }

    void fizzle(ServerLevel level) {
        level.sendParticles(ParticleTypes.SMOKE, getX(), getY() + 0.2, getZ(), 6, 0.1, 0.05, 0.1, 0.01);
        discard();
    }

    @Override
    public boolean isPickable() {
        // Pickable, so players can target and hit it, and any damage detonates it.
        return true;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The wire reaches well past the small entity box.
        return getBoundingBox().minmax(new AABB(wireEnd(), wireEnd()).inflate(0.5));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_ARMED, false);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
