/*
 * Runs a server-side state machine for a block-shaped projectile. raise creates and spawns it at a
 * block position. Each tick then eases it from that start into an orbit around a living GigaHenry
 * owner, moves it along a gravity-bent path after launch, or lets it fall once the owner is gone,
 * drop was called or 600 ticks have passed. Flight and falling both end in impact, which emits
 * particles, sounds and a shake and then discards the entity; a hit from a player or an explosion
 * also ends in impact. The block state, the owner's entity id and the thrown flag are synced so
 * the client can draw spin and particles, while source, velocity, slot and the timers stay on the
 * server and are never written to save data.
 */
package com.selrino.boss.henry;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A block torn loose by the boss: it rises from its source, orbits the owner,
 * and is either thrown at a target or dropped. DATA_STATE is the block state
 * it renders and breaks as.
 */
public class MagnetDebris extends Entity {

    /**
     * Dealt once, to the nearest living entity whose grown bounding box the thrown chunk's step
     * crosses in fly.
     */
    public static final float DAMAGE = 8f;
    /**
     * Speed of the launch velocity in blocks per tick before the upward correction; launch also
     * divides distance by it to estimate flight time.
     */
    public static final double SPEED = 1.45;
    /**
     * Subtracted from the vertical velocity on each flight tick; launch adds GRAVITY * time * 0.5
     * upward to partly offset it.
     */
    public static final double GRAVITY = 0.02;
    /** ticks to lift off before the orbit takes over */
    public static final int RISE = 20;
    /** self-clean after this many ticks in flight */
    public static final int FLIGHT = 60;

    /**
     * Synced so the client renders and sprays particles of the right block; it defaults to stone
     * until raise sets it.
     */
    static final EntityDataAccessor<BlockState> DATA_STATE =
            SynchedEntityData.defineId(MagnetDebris.class, EntityDataSerializers.BLOCK_STATE);
    /**
     * The owner's numeric entity id, -1 when unset; the client resolves it in ownerEntity, while
     * the server looks the owner up by ownerId.
     */
    static final EntityDataAccessor<Integer> DATA_OWNER =
            SynchedEntityData.defineId(MagnetDebris.class, EntityDataSerializers.INT);
    /**
     * Set to true only by launch; tick, clientFx and spin read it on both sides.
     */
    static final EntityDataAccessor<Boolean> DATA_THROWN =
            SynchedEntityData.defineId(MagnetDebris.class, EntityDataSerializers.BOOLEAN);

    private BlockPos source = BlockPos.ZERO;
    /**
     * Centre of the source block; during the rise phase the chunk is interpolated from here toward
     * the orbit point.
     */
    private Vec3 start = Vec3.ZERO;
    /**
     * Per-tick displacement used only by fly and fall; it stays zero until launch, so a dropped
     * chunk starts falling from rest.
     */
    private Vec3 velocity = Vec3.ZERO;
    @Nullable private UUID ownerId;
    /**
     * This chunk's index among slots chunks, used to space the orbit angles evenly.
     */
    private int slot;
    /**
     * raise clamps it to at least 1, so the angle division in tick never divides by zero.
     */
    private int slots = 1;
    /**
     * Server ticks since spawn; it drives the rise easing, the orbit phase and the 600-tick guard.
     */
    private int age;
    /**
     * Ticks since launch, compared against FLIGHT.
     */
    private int flight;
    /**
     * Once set, the chunk falls even while its owner is alive; drop sets it only before a throw.
     */
    private boolean falling;

    public MagnetDebris(EntityType<? extends MagnetDebris> type, Level level) {
        super(type, level);
        // Position is set directly each tick, and collisions are found only by the clip tests in
        // fly and fall.
        this.noPhysics = true;
    }

    @Nullable
    static MagnetDebris raise(ServerLevel level, GigaHenry owner, BlockState state,
                              BlockPos source, int slot, int slots) {
        MagnetDebris d = HenryEntities.MAGNET_DEBRIS.get().create(level);
        // Creation can fail, in which case nothing is spawned and the caller gets null.
        if (d == null) return null;
        d.source = source.immutable();
        d.start = Vec3.atCenterOf(source);
        d.ownerId = owner.getUUID();
        d.slot = slot;
        d.slots = Math.max(1, slots);
        d.entityData.set(DATA_STATE, state);
        d.entityData.set(DATA_OWNER, owner.getId());
        // Starts 0.45 below the source centre with a random yaw.
        d.moveTo(d.start.x, d.start.y - 0.45, d.start.z, level.random.nextFloat() * 360f, 0f);
        level.addFreshEntity(d);
        return d;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_STATE, Blocks.STONE.defaultBlockState());
        builder.define(DATA_OWNER, -1);
        builder.define(DATA_THROWN, false);
    }

    public BlockPos source() {
        return source;
    }

    public BlockState state() {
        return this.entityData.get(DATA_STATE);
    }

    public boolean thrown() {
        return this.entityData.get(DATA_THROWN);
    }

    /** The owner looked up by its synced entity id, or null if unset. */
    @Nullable
    public net.minecraft.world.entity.Entity ownerEntity() {
        int id = this.entityData.get(DATA_OWNER);
        // A negative id means no owner was recorded; an id whose entity is not loaded in this
        // level also yields null.
        return id < 0 ? null : level().getEntity(id);
    }

    /** Head-intercept the target: lead it with the current horizontal velocity. */
    void launch(LivingEntity target) {
        // Aims at 55% of the target's height. Flight time is distance over SPEED, so 14.5 blocks
        // gives 10 ticks, and the target's horizontal motion is projected over 80% of that time.
        Vec3 aim = target.position().add(0, target.getBbHeight() * 0.55, 0);
        double time = aim.distanceTo(position()) / SPEED;
        aim = aim.add(target.getDeltaMovement().multiply(1, 0, 1).scale(time * 0.8));
        // Normalising and scaling fixes the speed at SPEED; the extra upward term GRAVITY * time *
        // 0.5 (0.1 for 10 ticks) partly cancels the drop that fly adds each tick.
        velocity = aim.subtract(position()).normalize().scale(SPEED)
                .add(0, GRAVITY * time * 0.5, 0);
        this.entityData.set(DATA_THROWN, true);
        // Restarts the flight timer so the FLIGHT limit counts from launch, not from spawn.
        this.flight = 0;
    }

    /** Lets a carried chunk fall. */
    void drop() {
        // Has no effect once thrown, because a thrown chunk is always handled by fly.
        if (!thrown()) this.falling = true;
    }

    @Override
    public void tick() {
        super.tick();
        // The client only plays effects; all movement, hits and removal happen on the server.
        if (level().isClientSide()) {
            clientFx();
            return;
        }
        this.age++;
        if (thrown()) {
            fly();
            return;
        }
        // The owner must be a live GigaHenry found by UUID in this server level; otherwise the
        // chunk falls.
        GigaHenry owner = ownerId != null
                && level() instanceof ServerLevel sl
                && sl.getEntity(ownerId) instanceof GigaHenry g && g.isAlive() ? g : null;
        if (owner == null || falling) {
            fall();
            return;
        }
        // orbit the owner, phase-shifted by slot
        double a = slot * Math.PI * 2 / slots + age * 0.075;
        double r = 4.2 + 0.5 * Math.sin(age * 0.06 + slot);
        double h = 3.3 + 0.45 * Math.sin(age * 0.11 + slot * 1.7);
        Vec3 orbit = owner.position().add(Math.cos(a) * r, h, Math.sin(a) * r);
        // k ramps from 0 to 1 over RISE ticks, and smoothstep eases both ends: age 5 gives k 0.25,
        // which becomes 0.156, and age 10 gives 0.5.
        double k = Math.min(1.0, age / (double) RISE);
        k = k * k * (3 - 2 * k); // smoothstep
        // During the rise the chunk sits on the line between start and the moving orbit point;
        // from tick RISE on it follows the orbit exactly.
        Vec3 want = age < RISE ? start.add(orbit.subtract(start).scale(k)) : orbit;
        // Delta movement records the step just taken, and the position is then set directly.
        setDeltaMovement(want.subtract(position()));
        setPos(want.x, want.y, want.z);
        // After 600 ticks the chunk falls even while the owner is alive.
        if (age > 600) falling = true; // absolute guard
    }

    /**
     * Each tick applies gravity, tests entities along the step, then blocks, then moves; an entity
     * hit is taken before any block test, even if a block lies nearer.
     */
    private void fly() {
        if (!(level() instanceof ServerLevel sl)) return;
        Vec3 from = position();
        velocity = velocity.add(0, -GRAVITY, 0);
        Vec3 to = from.add(velocity);
        // This lookup does not require the owner to be alive; it only chooses the damage source
        // and the victim rule.
        GigaHenry owner = ownerId != null && sl.getEntity(ownerId) instanceof GigaHenry g ? g : null;
        LivingEntity hit = null;
        double best = Double.MAX_VALUE;
        // Candidates come from the step's box grown by 1. Each is kept only if the step crosses
        // its bounding box grown by 0.45, and the nearest crossing wins.
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(1.0), e -> victim(owner, e))) {
            Optional<Vec3> clip = e.getBoundingBox().inflate(0.45).clip(from, to);
            if (clip.isPresent() && clip.get().distanceToSqr(from) < best) {
                best = clip.get().distanceToSqr(from);
                hit = e;
            }
        }
        if (hit != null) {
            // With an owner found, damage counts as the owner's mob projectile; otherwise it
            // counts as a falling block.
            DamageSource src = owner != null
                    ? sl.damageSources().mobProjectile(this, owner)
                    : sl.damageSources().fallingBlock(this);
            hit.hurt(src, DAMAGE);
            // Knockback runs horizontally along the direction of travel at strength 0.9, with a
            // fixed lift of 0.4.
            Vec3 push = velocity.multiply(1, 0, 1).normalize().scale(0.9);
            hit.push(push.x, 0.4, push.z);
            hit.hurtMarked = true;
            impact(sl, hit.position().add(0, hit.getBbHeight() * 0.5, 0));
            return;
        }
        // Block clip uses collision shapes and ignores fluids.
        BlockHitResult bh = sl.clip(new net.minecraft.world.level.ClipContext(from, to,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this));
        if (bh.getType() != HitResult.Type.MISS) {
            impact(sl, bh.getLocation());
            return;
        }
        setDeltaMovement(velocity);
        setPos(to.x, to.y, to.z);
        // After more than FLIGHT steps, on the 61st, the chunk bursts where it is.
        if (++flight > FLIGHT) impact(sl, to);
    }

    private void fall() {
        if (!(level() instanceof ServerLevel sl)) return;
        Vec3 from = position();
        // Horizontal speed decays by 10% per tick, and vertical speed drops by 0.06 per tick down
        // to a cap of -1.2, which is reached after 20 ticks from rest.
        velocity = new Vec3(velocity.x * 0.9, Math.max(-1.2, velocity.y - 0.06), velocity.z * 0.9);
        Vec3 to = from.add(velocity);
        BlockHitResult bh = sl.clip(new net.minecraft.world.level.ClipContext(from, to,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this));
        // Dropping below the level's minimum build height also ends the fall.
        if (bh.getType() != HitResult.Type.MISS || to.y < sl.getMinBuildHeight()) {
            impact(sl, bh.getLocation());
            return;
        }
        setDeltaMovement(velocity);
        setPos(to.x, to.y, to.z);
    }

    /**
     * Every path ends here: 40 block particles and 12 sparks, the carried block's break sound, an
     * explosion sound, a shake, then discard. It deals no damage itself.
     */
    void impact(ServerLevel sl, Vec3 at) {
        BlockState s = state();
        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s), at.x, at.y, at.z,
                40, 0.5, 0.5, 0.5, 0.25);
        sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 12, 0.4, 0.4, 0.4, 0.3);
        sl.playSound(null, at.x, at.y, at.z, s.getSoundType().getBreakSound(),
                SoundSource.HOSTILE, 2.2f, 0.6f);
        sl.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 0.9f, 1.5f);
        HenryFx.shake(sl, at, 0.3f, 6, 10);
        discard();
    }

    /**
     * With an owner, the choice is left to the owner's attacks. Without one, any living entity
     * counts except GigaHenry, MilliHenry, CoilPylon, BallLightning and creative or spectator
     * players.
     */
    private static boolean victim(@Nullable GigaHenry owner, LivingEntity e) {
        if (owner != null) return owner.attacks.victim(e);
        return e.isAlive() && !(e instanceof GigaHenry) && !(e instanceof MilliHenry)
                && !(e instanceof CoilPylon) && !(e instanceof BallLightning)
                && !(e instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    /**
     * Thrown chunks trail a block particle every tick and a spark on about half of ticks; carried
     * chunks throw a randomly offset spark on about one tick in three.
     */
    private void clientFx() {
        if (thrown()) {
            level().addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state()),
                    getX(), getY() + 0.45, getZ(), 0, 0, 0);
            if (random.nextInt(2) == 0) level().addParticle(ParticleTypes.ELECTRIC_SPARK,
                    getX(), getY() + 0.45, getZ(), 0, 0, 0);
            return;
        }
        if (random.nextInt(3) == 0) level().addParticle(ParticleTypes.ELECTRIC_SPARK,
                getX() + (random.nextDouble() - 0.5), getY() + 0.45 + (random.nextDouble() - 0.5),
                getZ() + (random.nextDouble() - 0.5), 0, 0, 0);
        // occasional arc from chunk to owner while carried
        net.minecraft.world.entity.Entity owner = ownerEntity();
        // On about one tick in 16, if the owner resolves on the client, an arc runs from the
        // chunk's centre to 60% of the owner's height.
        if (owner != null && random.nextInt(16) == 0) {
            Vec3 c = position().add(0, 0.45, 0);
            ArcEffects.clientSink.accept(new ArcEffects.Payload(
                    (float) c.x, (float) c.y, (float) c.z,
                    (float) owner.getX(), (float) (owner.getY() + owner.getBbHeight() * 0.6),
                    (float) owner.getZ(), ArcEffects.TESLA));
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Client calls and already removed chunks return false, so a chunk cannot burst twice.
        if (isInvulnerableTo(source) || !(level() instanceof ServerLevel sl) || isRemoved()) {
            return false;
        }
        // only players and explosions break the chunk
        if (source.getEntity() instanceof Player || source.is(DamageTypeTags.IS_EXPLOSION)) {
            // Any accepted hit bursts the chunk at once, whatever the amount.
            impact(sl, position().add(0, 0.45, 0));
            return true;
        }
        return false;
    }

    @Override
    public boolean isPickable() {
        // Keeps the chunk targetable for hits while it exists.
        return !isRemoved();
    }

    @Override
    public boolean shouldBeSaved() {
        return false; // a chunk does not survive a reload
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    /** Spin angle for rendering, faster when thrown. */
    public float spin(float partialTick) {
        // tickCount advances on both sides, unlike age; at 10.5 ticks this gives 52.5 while
        // carried or 231 when thrown.
        return (this.tickCount + partialTick) * (thrown() ? 22f : 5f);
    }
}
