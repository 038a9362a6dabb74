package com.selrino.boss.fight;

import com.selrino.boss.CommandoSteve;
import com.selrino.registry.CommandoBoss;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The boulder GigaSteve throws — a projectile owned by the boss. While held it rides above his
 * head and its position is set by the {@link GigaMoves} Boulder attack; once launched it flies on
 * its own along a gravity arc and craters wherever it hits.
 *
 * <p>The entity carries the thrown block so what the player saw flying is what lands. The attack
 * must {@link #hold} it every tick of the wind-up and then {@link #launch} it.</p>
 */
public class GigaBoulder extends Projectile {

    /** Radius of the impact. */
    public static final double RADIUS = 3.2;
    /**
     * Dealt once to each victim within RADIUS of the impact point. A boulder whose owner is no
     * longer the boss hits no one.
     */
    public static final float DAMAGE = 11.0F;

    /**
     * Counted only on the server and only after launch. At 20 ticks a second, 100 ticks is 5
     * seconds of free flight before the boulder is discarded without an impact.
     */
    static final int MAX_FLIGHT = 100; // safety net — a boulder cannot free-fly forever

    private static final EntityDataAccessor<BlockState> DATA_BLOCK =
            SynchedEntityData.defineId(GigaBoulder.class, EntityDataSerializers.BLOCK_STATE);
    /**
     * Synced so clients also skip the flight step while the attack positions the rock.
     */
    private static final EntityDataAccessor<Boolean> DATA_HELD =
            SynchedEntityData.defineId(GigaBoulder.class, EntityDataSerializers.BOOLEAN);

    private int flight;

    public GigaBoulder(EntityType<? extends GigaBoulder> type, Level level) {
        super(type, level);
    }

    /** Spawns a boulder already held by {@code owner}, carrying {@code block} (stone if air). */
    public static GigaBoulder held(ServerLevel level, CommandoSteve owner, BlockState block) {
        GigaBoulder b = new GigaBoulder(CommandoBoss.GIGA_BOULDER.get(), level);
        b.setOwner(owner);
        // Air becomes stone so a boulder torn from empty space still renders as a block.
        b.entityData.set(DATA_BLOCK, block.isAir() ? Blocks.STONE.defaultBlockState() : block);
        b.entityData.set(DATA_HELD, true);
        // Positioned before it is added, so the first sync already shows it above his head.
        b.hold(owner);
        level.addFreshEntity(b);
        return b;
    }

    /** Places the boulder above the owner's head — called every tick of the wind-up. */
    public void hold(Entity owner) {
        moveTo(owner.getX(), owner.getY() + owner.getBbHeight() + 0.8, owner.getZ(), 0.0F, 0.0F);
        // Zeroed so a held boulder carries no velocity into the tick it is launched.
        setDeltaMovement(Vec3.ZERO);
    }

    /** Releases the boulder with {@code velocity} — it flies on its own from the next tick. */
    public void launch(Vec3 velocity) {
        entityData.set(DATA_HELD, false);
        setDeltaMovement(velocity);
        // Makes the new velocity go out to clients at once, so their flight prediction starts from
        // the throw.
        this.hasImpulse = true;
    }

    public boolean isHeld() {
        return entityData.get(DATA_HELD);
    }

    public BlockState block() {
        return entityData.get(DATA_BLOCK);
    }

    @Override
    public void tick() {
        super.tick();
        // Returning here also skips hit tests and the flight count, so a held boulder can never
        // collide or expire.
        if (isHeld()) return; // held — the attack owns the position

        if (!level().isClientSide) {
            // Tested along this tick's velocity before moving, so a fast boulder cannot pass
            // through a target or block between two positions.
            HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
            if (hit.getType() != HitResult.Type.MISS) {
                impact(hit.getLocation());
                return;
            }
            if (++flight > MAX_FLIGHT) {
                discard(); // flew too long — removed without an impact
                return;
            }
        }

        Vec3 v = getDeltaMovement();
        // Runs on both sides, so clients predict the arc between position syncs.
        setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
        // The 0.99 drag and 0.05 gravity must match the values Boulder passes to
        // FightMath.throwVelocity, or throws miss their mark. Example: a vertical speed of 0
        // becomes -0.05, then -0.0995.
        setDeltaMovement(v.scale(FightMath.BOULDER_DRAG).subtract(0.0, FightMath.BOULDER_GRAVITY, 0.0)); // drag and gravity
    }

    /** Only living entities other than the boss can stop the boulder. */
    @Override
    protected boolean canHitEntity(Entity target) {
        // Blocks always stop it. Among entities, only living ones other than the boss do.
        return super.canHitEntity(target)
                && target instanceof LivingEntity
                && !(target instanceof CommandoSteve);
    }

    void impact(Vec3 at) {
        if (!(level() instanceof ServerLevel sl)) return;
        // Without a boss owner there is no damage, but the effects still play and the boulder is
        // removed.
        if (getOwner() instanceof CommandoSteve giga) {
            for (LivingEntity e : SteveMoves.victimsNear(sl, giga, at, RADIUS)) {
                SteveMoves.hit(sl, giga, e, DAMAGE, at, 1.1, 0.5, null);
            }
        }
        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, block()), at.x, at.y + 0.5, at.z,
                160, 1.0, 0.6, 1.0, 0.25);
        sl.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.5, at.z, 4, 0.8, 0.3, 0.8, 0.02);
        sl.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 0.5, at.z, 30, 1.0, 0.4, 1.0, 0.03);
        sl.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.0F, 0.8F);
        sl.playSound(null, at.x, at.y, at.z, SoundEvents.STONE_BREAK, SoundSource.HOSTILE, 3.0F, 0.6F);
        sl.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 2.0F, 0.6F);
        BossFx.spawn(sl, BossFx.Kind.QUAKE, at, GigaMoves.EARTH, 4.5F, 10);
        Shake.around(sl, at, 0.7F, 24.0);
        discard();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_BLOCK, Blocks.STONE.defaultBlockState());
        builder.define(DATA_HELD, false);
    }

    /**
     * Nothing is saved. After a reload the synced data falls back to the defaults below (stone,
     * not held), and flight restarts at zero.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}
}
