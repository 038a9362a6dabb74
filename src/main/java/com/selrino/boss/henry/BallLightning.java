/*
 * A small flying mob that lives only on the server's tick loop: spawn() places it, records its
 * owner by UUID and optionally a fixed point to drift to first, then tick() runs the spread phase,
 * retargets to the nearest valid victim and steers toward it until it is close enough or its life
 * runs out, when explode() damages, jams and discards it. Victim rules come from the owning boss
 * while it can be found and from a fixed fallback otherwise. On the client, tick() only draws
 * sparks and feeds arcs to ArcEffects.clientSink. It is never saved, never drops loot and ignores
 * most damage.
 */
package com.selrino.boss.henry;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Ball lightning summoned by Giga Henry. It homes on victims with a hand-rolled
 * chase rather than goals, and explodes on contact or after {@link #LIFE} ticks.
 */
public class BallLightning extends Monster {
    public static final float BLAST_DAMAGE = 8.0f;
    public static final double BLAST_RADIUS = 3.5;
    /** Distance to the target close enough to detonate. */
    public static final double TRIGGER = 1.6;
    /** Cruise speed while homing (blocks/tick). */
    public static final double SPEED = 0.30;
    /**
     * tick() pre-increments life and compares with >, so the ball explodes on its 221st server
     * tick.
     */
    public static final int LIFE = 220; // ~11 s
    /** Jam duration in ticks for players caught in the blast. */
    public static final int JAM = 20;

    /**
     * The owner is kept as a UUID and looked up in the level on each use; null means an ownerless
     * ball that falls back to the built-in victim rules.
     */
    @Nullable
    private UUID ownerId;
    /** Point to drift to during the spread ticks, before homing starts. */
    @Nullable
    private Vec3 spreadTo;
    /**
     * Remaining spread ticks, counted down in tick(); at zero or below the spread phase is
     * skipped.
     */
    private int spread;
    /**
     * Ticks lived so far; it also counts during the spread phase and is not persisted, as the
     * entity is never saved.
     */
    private int life;

    public BallLightning(EntityType<? extends BallLightning> type, Level level) {
        super(type, level);
        // All motion is set by hand through setDeltaMovement, so gravity would only drag the ball
        // down between updates.
        this.setNoGravity(true);
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 4.0)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.FLYING_SPEED, 0.4);
    }

    /**
     * Spawn a ball at {@code at}, owned by {@code owner}.
     * A positive {@code spread} sends it outward from the owner for that many ticks first, then it homes.
     */
    @Nullable
    public static BallLightning spawn(ServerLevel level, GigaHenry owner, Vec3 at,
                                      @Nullable LivingEntity target, int spread) {
        // create can return null, in which case spawn returns null too and callers must handle it.
        BallLightning b = HenryEntities.BALL_LIGHTNING.get().create(level);
        if (b == null) return null;
        b.moveTo(at.x, at.y, at.z, 0f, 0f);
        b.ownerId = owner.getUUID();
        b.spread = spread;
        if (spread > 0) {
            // Horizontal direction from owner to spawn point; multiply(1,0,1) drops the vertical
            // part.
            Vec3 out = at.subtract(owner.position()).multiply(1, 0, 1);
            // A ball spawned straight above the owner would normalize a zero vector, so it falls
            // back to +X.
            if (out.lengthSqr() < 1e-4) out = new Vec3(1, 0, 0);
            // Example: owner at (0,64,0), ball at (2,66,0): out (2,0,0) normalizes to (1,0,0),
            // giving (4.5, 64 + 0.75 × height, 0). The point is fixed at spawn and does not follow
            // the owner.
            b.spreadTo = owner.position().add(out.normalize().scale(4.5))
                    .add(0, owner.getBbHeight() * 0.75, 0);
        }
        // With no target given, the first homing tick picks the nearest victim itself.
        if (target != null) b.setTarget(target);
        level.addFreshEntity(b);
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        return b;
    }

    @Override
    protected void registerGoals() {
        // Homing is driven by hand in tick(); no goals.
    }

    /** Whether this ball belongs to the given boss. */
    boolean ownedBy(GigaHenry boss) {
        // An ownerless ball has a null ownerId, and equals(null) is false, so it belongs to no
        // boss.
        return boss.getUUID().equals(this.ownerId);
    }

    @Nullable
    private GigaHenry owner() {
        // Resolves only on the server; if the owner is unloaded or gone, getEntity finds nothing
        // and the ball acts as ownerless.
        if (this.ownerId == null || !(this.level() instanceof ServerLevel sl)) return null;
        return sl.getEntity(this.ownerId) instanceof GigaHenry g ? g : null;
    }

    /** Valid taser victim: the owner's rules, or else not Henry, his minions, coils or storm. */
    boolean victim(LivingEntity e) {
        GigaHenry o = owner();
        // While the owner is found its rules replace the fallback below entirely.
        if (o != null) return o.attacks.victim(e);
        if (!e.isAlive()) return false;
        if (e instanceof GigaHenry || e instanceof MilliHenry || e instanceof CoilPylon
                || e instanceof BallLightning) return false;
        if (e instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        // Client copies only draw effects; all movement and detonation are decided server-side.
        if (this.level().isClientSide) {
            clientFx();
            return;
        }
        // Stops a dying ball from moving or exploding while it is being removed.
        if (this.isDeadOrDying()) return;

        if (++this.life > LIFE) { explode(); return; }
        // life % 20 == 1 fires on ticks 1, 21, 41 and so on: one hum per second starting on the
        // first tick.
        if (this.life % 20 == 1) {
            this.playSound(SoundEvents.BEACON_AMBIENT, 1.2F, 1.9F);
        }

        // Spread phase: drift toward the spread point before homing.
        if (spread > 0 && spreadTo != null) {
            // Decrements before moving, so spread = 5 gives exactly five drift ticks, and the
            // return below keeps homing off until it reaches zero.
            spread--;
            Vec3 d = spreadTo.subtract(this.position());
            // Velocity is 18% of the remaining gap each tick, an easing approach: 10 blocks away
            // moves 1.8 blocks, then about 1.48, and so on.
            setDeltaMovement(d.scale(0.18));
            return;
        }

        // Homing: keep the current victim, or lock onto the nearest one within 32 blocks.
        LivingEntity t = this.getTarget();
        // A target that died, went creative or otherwise stopped passing victim() is dropped and a
        // new one searched for.
        if (t == null || !victim(t)) {
            // The search box is a cube reaching 32 blocks beyond the bounding box, and the nearest
            // candidate by squared distance wins.
            t = this.level().getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(32),
                    this::victim).stream().min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
            this.setTarget(t);
        }
        // Without a target velocity decays by 15% per tick while a sine adds at most 0.01 of
        // vertical bob.
        if (t == null) {
            // Directionless wander — a ball that lost its lock drifts, bobbing.
            setDeltaMovement(getDeltaMovement().scale(0.85).add(0, Math.sin(this.tickCount * 0.2) * 0.01, 0));
            return;
        }
        // Aims at 55% of the target's height, roughly its chest, rather than its feet.
        Vec3 to = t.position().add(0, t.getBbHeight() * 0.55, 0).subtract(this.position());
        double dist = to.length();
        // Detonation uses the distance to that aim point, so normalize() below always has at least
        // 1.6 blocks to work with.
        if (dist < TRIGGER) { explode(); return; }
        Vec3 dir = to.normalize();
        // Weave: a sinusoidal cross-wobble so the ball darts instead of flying straight.
        Vec3 wobble = new Vec3(
                Math.sin(this.tickCount * 0.31 + this.getId()) * 0.05,
                Math.cos(this.tickCount * 0.27) * 0.04,
                Math.cos(this.tickCount * 0.29 + this.getId()) * 0.05);
        // The wobble phases include the entity id, so several balls chasing the same target do not
        // move in step.
        Vec3 v = dir.scale(SPEED).add(wobble);
        // Blends 70% of the old velocity with 30% of the desired one; from rest the first tick
        // moves about 0.09 blocks and speed climbs toward 0.30 over a few ticks.
        setDeltaMovement(getDeltaMovement().scale(0.7).add(v.scale(0.3)));
    }

    /** Detonate — hurt everyone in {@link #BLAST_RADIUS}, jam players, pop, vanish. */
    void explode() {
        // Guards against a client call and against a second detonation, since discard() at the end
        // marks the ball removed.
        if (!(this.level() instanceof ServerLevel sl) || this.isRemoved()) return;
        Vec3 c = this.position().add(0, this.getBbHeight() * 0.5, 0);
        // Damage is credited to the owning boss when found, otherwise to the ball itself.
        Entity attacker = owner() != null ? owner() : this;
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(BLAST_RADIUS), this::victim)) {
            Vec3 at = e.position().add(0, e.getBbHeight() * 0.5, 0);
            // The box only gathers candidates; this centre-to-centre check trims them to a sphere
            // of 3.5 + 0.5 = 4 blocks.
            if (at.distanceTo(c) > BLAST_RADIUS + 0.5) continue;
            // Targets that HenryDamage.shielded reports for the line from the blast centre to
            // their middle take nothing, no jam and no arc.
            if (HenryDamage.shielded(sl, c, at)) continue;
            // Base damage 8 is scaled per target by HenryDamage.shockFactor.
            e.hurt(HenryDamage.source(sl, HenryDamage.TESLA_ARC, attacker), BLAST_DAMAGE * HenryDamage.shockFactor(e));
            // Only server players can be jammed; they are jammed for JAM = 20 ticks.
            if (e instanceof ServerPlayer p) EmpJam.jam(p, JAM);
            ArcEffects.arc(sl, c, at, ArcEffects.TESLA);
        }
        // a few stray arcs outward — the ball pops
        for (int i = 0; i < 5; i++) {
            // a is a random yaw; b spans −0.18π to 0.42π, so the stray arcs lean upward more than
            // downward.
            double a = this.random.nextDouble() * Math.PI * 2, b = (this.random.nextDouble() - 0.3) * Math.PI * 0.6;
            ArcEffects.arc(sl, c, c.add(Math.cos(a) * Math.cos(b) * BLAST_RADIUS, Math.sin(b) * 3.0,
                    Math.sin(a) * Math.cos(b) * BLAST_RADIUS), ArcEffects.TESLA);
        }
        sl.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0, 0, 0, 0);
        sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 60, 0.6, 0.6, 0.6, 0.6);
        sl.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 16, 0.3, 0.3, 0.3, 0.25);
        sl.playSound(null, c.x, c.y, c.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 2.5F, 1.3F);
        sl.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.2F, 1.6F);
        HenryFx.shake(sl, c, 0.35F, 8, 12);
        this.discard();
    }

    @Override
    public void die(DamageSource source) {
        // Death effects only on the server and only for a ball still present, so they are not
        // played twice.
        if (this.level() instanceof ServerLevel sl && !this.isRemoved()) {
            Vec3 c = this.position().add(0, this.getBbHeight() * 0.5, 0);
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 30, 0.3, 0.3, 0.3, 0.4);
            sl.sendParticles(ParticleTypes.SMOKE, c.x, c.y, c.z, 8, 0.2, 0.2, 0.2, 0.02);
            sl.playSound(null, c.x, c.y, c.z, SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.HOSTILE, 1.5F, 1.6F);
        }
        super.die(source);
    }

    /** Skip the death animation and vanish at once. */
    protected void tickDeath() {
        // Removes a killed ball on its first death tick on the server instead of letting the death
        // animation run.
        if (!this.level().isClientSide && !this.isRemoved()) this.remove(Entity.RemovalReason.KILLED);
    }

    /** Client-side sparks around the orb plus occasional arcs, some striking the ground. */
    private void clientFx() {
        // Roughly half the client ticks add one spark within 0.4 blocks of a point 0.45 above the
        // feet.
        if (this.random.nextInt(2) == 0) {
            this.level().addParticle(ParticleTypes.ELECTRIC_SPARK,
                    this.getX() + (this.random.nextDouble() - 0.5) * 0.8,
                    this.getY() + 0.45 + (this.random.nextDouble() - 0.5) * 0.8,
                    this.getZ() + (this.random.nextDouble() - 0.5) * 0.8, 0, 0, 0);
        }
        // An arc from the centre outward, or now and then down to the ground below.
        if (this.random.nextInt(4) == 0) {
            // One tick in four draws an arc; a fifth of those, about 5% of ticks, strike 3 blocks
            // below the feet instead of into the sphere around the centre.
            Vec3 c = this.position().add(0, this.getBbHeight() * 0.5, 0);
            double a = this.random.nextDouble() * Math.PI * 2, b = (this.random.nextDouble() - 0.5) * Math.PI;
            double r = 0.8 + this.random.nextDouble() * 1.4;
            Vec3 to = this.random.nextInt(5) == 0
                    ? new Vec3(this.getX() + (this.random.nextDouble() - 0.5) * 2.0, this.getY() - 3, this.getZ() + (this.random.nextDouble() - 0.5) * 2.0)
                    : c.add(Math.cos(a) * Math.cos(b) * r, Math.sin(b) * r, Math.sin(a) * Math.cos(b) * r);
            // Already on the client, so the arc goes straight to the local receiver instead of a
            // packet.
            ArcEffects.clientSink.accept(new ArcEffects.Payload(
                    (float) c.x, (float) c.y, (float) c.z, (float) to.x, (float) to.y, (float) to.z, ArcEffects.TESLA));
        }
    }

    // ---- immunities and despawn rules ---------------------------------------
    @Override public boolean isInvulnerableTo(DamageSource source) {
        // Immune to lightning, Henry's own attacks and environmental damage.
        return source.is(DamageTypeTags.IS_LIGHTNING)
                || source.is(DamageTypeTags.IS_FIRE)
                || source.is(DamageTypeTags.IS_FALL)
                || source.is(DamageTypeTags.IS_DROWNING)
                || source.is(HenryDamage.TESLA_ARC) || source.is(HenryDamage.QUENCH)
                || source.is(DamageTypes.IN_WALL)
                || source.getEntity() instanceof GigaHenry
                || source.getEntity() instanceof MilliHenry
                || source.getEntity() instanceof BallLightning
                || super.isInvulnerableTo(source);
    }
    /**
     * With no gravity and these two overrides, falls never hurt the ball.
     */
    @Override public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }
    @Override protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {}
    /**
     * Pushing would fight the velocity set by hand each tick.
     */
    @Override public boolean isPushable() { return false; }
    @Override protected boolean shouldDropLoot() { return false; }
    /**
     * Always a despawn candidate, as a far-off ball should not linger.
     */
    @Override public boolean removeWhenFarAway(double distance) { return true; }
    /**
     * Never written to disk, so on unload the ball is gone and its owner, life and spread need no
     * saving.
     */
    @Override public boolean shouldBeSaved() { return false; }
}
