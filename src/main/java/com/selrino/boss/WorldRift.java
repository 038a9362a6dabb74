/*
 * Runs a boss encounter as a server-ticked state machine. The rift stays dormant until a living
 * non-spectator player is within 24 blocks horizontally and under 32 vertically, outside peaceful
 * difficulty. It then spends 40 ticks opening, spawning the boss on the 30th, and stays open while
 * it tracks that boss by UUID. Once the boss dies, is removed or stays missing long enough, it
 * seals over 50 ticks, places a loot chest and discards itself. State and boss choice travel to
 * clients through synched entity data, where the client only mirrors the state for rendering and
 * particles.
 */
package com.selrino.boss;

import com.selrino.config.TmConfig;
import com.selrino.registry.CommandoBoss;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A tear in the world. When a player comes near it tears open, builds up for a
 * few seconds and releases a boss. Once the boss is dead or gone, the tear
 * collapses and leaves a loot chest behind.
 *
 * <p>The rift cannot be damaged, picked or pushed.</p>
 */
public class WorldRift extends Entity {

    /**
     * Ordinals of these constants are stored in synched data and in save data, so reordering them
     * changes what existing values mean.
     */
    public enum State { DORMANT, OPENING, OPEN, CLOSING }

    /** How close a player has to get before the tear cares. */
    public static final double RANGE = 24.0;
    /** Ticks of visual build-up before the rift is fully open. */
    public static final int OPEN_TICKS = 40;
    /** Tick within the build-up at which the boss actually spawns. */
    public static final int SPAWN_AT = 30;
    /** Ticks the tear takes to seal once the boss is down. */
    public static final int CLOSE_TICKS = 50;
    /** Ticks the boss may be missing from the level before the tear seals. */
    public static final int MISSING_LIMIT = 600;

    /**
     * Holds a State ordinal, read back through state() with clamping.
     */
    private static final EntityDataAccessor<Integer> DATA_STATE =
            SynchedEntityData.defineId(WorldRift.class, EntityDataSerializers.INT);
    /**
     * Holds a GroundZeroTrigger.Boss ordinal; it stays RANDOM until releaseBoss resolves a
     * concrete boss.
     */
    private static final EntityDataAccessor<Integer> DATA_BOSS =
            SynchedEntityData.defineId(WorldRift.class, EntityDataSerializers.INT);

    /**
     * Server-side count of ticks spent in the current state, zeroed by setState and incremented
     * before each state is handled, so the first tick of a state sees 1.
     */
    private int stateTicks;
    /**
     * Consecutive OPEN ticks in which the boss could not be found; reset whenever it is found and
     * not written to save data, so it restarts at zero after a reload.
     */
    private int missingTicks;
    /**
     * Set once the boss is spawned and persisted, so a reloaded rift keeps tracking the same boss.
     */
    @Nullable private UUID bossId;
    /** Client-side copy of the state and how long it has been shown, for rendering. */
    private State shownState = State.DORMANT;
    /**
     * Counts client ticks since shownState last changed and is reset to 0 on each change.
     */
    private int shownAge;

    public WorldRift(EntityType<? extends WorldRift> type, Level level) {
        super(type, level);
        // With no physics and no gravity the rift stays exactly where it was placed.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public static WorldRift place(ServerLevel level, BlockPos base, GroundZeroTrigger.Boss boss) {
        WorldRift rift = new WorldRift(CommandoBoss.WORLD_RIFT.get(), level);
        // Centres the rift horizontally on the block, keeping the block's bottom Y.
        rift.moveTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0.0F, 0.0F);
        // The boss is set before the entity is added, so the synched value is in place when it
        // enters the level.
        rift.setBoss(boss);
        level.addFreshEntity(rift);
        return rift;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_STATE, State.DORMANT.ordinal());
        builder.define(DATA_BOSS, GroundZeroTrigger.Boss.RANDOM.ordinal());
    }

    public State state() {
        // Clamping keeps a bad stored value in range, e.g. 7 maps to index 3, CLOSING, instead of
        // throwing.
        return State.values()[
                Mth.clamp(this.entityData.get(DATA_STATE), 0, State.values().length - 1)];
    }

    private void setState(State state) {
        this.entityData.set(DATA_STATE, state.ordinal());
        // Each phase times itself from zero, which the OPENING and CLOSING tick thresholds depend
        // on.
        this.stateTicks = 0;
    }

    public GroundZeroTrigger.Boss boss() {
        return GroundZeroTrigger.Boss.values()[
                Mth.clamp(this.entityData.get(DATA_BOSS), 0, GroundZeroTrigger.Boss.values().length - 1)];
    }

    public void setBoss(GroundZeroTrigger.Boss boss) {
        this.entityData.set(DATA_BOSS, boss.ordinal());
    }

    @Nullable
    public UUID bossId() {
        return this.bossId;
    }

    // --- Rendering helpers -----------------------------------------------------------------

    /** Ticks the current state has been animated for, on the client. */
    public float shownAge(float partialTick) {
        // Adding the partial tick gives a smoothly growing age between ticks, e.g. shownAge 5 at
        // partialTick 0.25 yields 5.25.
        return this.shownAge + partialTick;
    }

    public State shownState() {
        return this.shownState;
    }

    // --- Tick ------------------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();

        // Clients never advance the state machine; they only follow the synched state and draw
        // particles.
        if (this.level().isClientSide()) {
            State now = state();
            if (now != this.shownState) {
                this.shownState = now;
                this.shownAge = 0;
            } else {
                this.shownAge++;
            }
            ambientParticles();
            return;
        }

        ServerLevel level = (ServerLevel) this.level();
        // Incremented before the switch, so a state entered last tick is handled here with
        // stateTicks 1.
        this.stateTicks++;

        switch (state()) {
            case DORMANT -> {
                // Ambient hum every 80 ticks while dormant.
                if (this.tickCount % 80 == 0) {
                    sound(level, SoundEvents.PORTAL_AMBIENT, 0.7F, 0.5F);
                }
                // The player check runs on every 10th tick only, so opening can lag a player's
                // arrival by up to 9 ticks.
                if (this.tickCount % 10 == 0
                        && level.getDifficulty() != Difficulty.PEACEFUL
                        && nearestVisitor(level) != null) {
                    setState(State.OPENING);
                    tearOpen(level);
                }
            }
            case OPENING -> {
                opening(level, this.stateTicks);
                // Equality makes the boss spawn exactly once, on the 30th opening tick.
                if (this.stateTicks == SPAWN_AT) {
                    releaseBoss(level);
                }
                // Reaches OPEN on the 40th tick, after the spawn on the 30th.
                if (this.stateTicks >= OPEN_TICKS) {
                    setState(State.OPEN);
                }
            }
            case OPEN -> watchBoss(level);
            case CLOSING -> {
                collapsing(level, this.stateTicks);
                // After 50 closing ticks the chest is placed before the entity is discarded.
                if (this.stateTicks >= CLOSE_TICKS) {
                    dropLoot(level);
                    this.discard();
                }
            }
        }
    }

    @Nullable
    private Player nearestVisitor(ServerLevel level) {
        Player best = null;
        // Starting at the squared range limits candidates to 24 blocks horizontally; because the
        // test is <=, a later player at an equal distance replaces the earlier one.
        double bestDist = RANGE * RANGE;
        for (Player player : level.players()) {
            if (player.isSpectator() || !player.isAlive()) {
                continue;
            }
            double dx = player.getX() - getX();
            double dz = player.getZ() - getZ();
            // Squared horizontal distance avoids a square root, e.g. dx 10 and dz 20 give 500,
            // inside 576.
            double d = dx * dx + dz * dz;
            if (d <= bestDist && Math.abs(player.getY() - getY()) < 32) {
                best = player;
                bestDist = d;
            }
        }
        return best;
    }

    private void releaseBoss(ServerLevel level) {
        GroundZeroTrigger.Boss choice = boss();
        // RANDOM is resolved once and written back, so later boss() calls and the save report the
        // boss that actually spawned.
        if (choice == GroundZeroTrigger.Boss.RANDOM) {
            // Falls back to 0.03 when the server config spec has not been loaded.
            double chance = TmConfig.SERVER_SPEC.isLoaded()
                    ? TmConfig.GIGA_STEVE_CHANCE.get() : 0.03;
            choice = level.getRandom().nextDouble() < chance
                    ? GroundZeroTrigger.Boss.GIGA
                    : GroundZeroTrigger.Boss.SIGMA;
            setBoss(choice);
        }

        // Every choice other than GIGA and HEROBRINE, including SIGMA, spawns the plain commando
        // type.
        EntityType<? extends CommandoSteve> type = switch (choice) {
            case GIGA -> CommandoBoss.GIGA_STEVE.get();
            case HEROBRINE -> CommandoBoss.HEROBRINE_STEVE.get();
            default -> CommandoBoss.COMMANDO_STEVE.get();
        };

        CommandoSteve steve = type.create(level);
        // If creation fails no bossId is stored; the OPEN state then finds no boss and seals after
        // MISSING_LIMIT ticks.
        if (steve == null) {
            return;
        }
        // Face the nearest visitor, if there is one.
        Player visitor = nearestVisitor(level);
        // atan2 gives the angle from +X, and subtracting 90 degrees turns it into yaw, where 0
        // faces +Z, e.g. a visitor straight along +Z gives 90 − 90 = 0.
        float yaw = visitor == null ? getYRot()
                : (float) (Mth.atan2(visitor.getZ() - getZ(), visitor.getX() - getX()) * Mth.RAD_TO_DEG) - 90.0F;
        steve.moveTo(getX(), getY(), getZ(), yaw, 0.0F);
        steve.setYHeadRot(yaw);
        steve.yBodyRot = yaw;

        // Spawn reason TRIGGERED with no group data, finalized before the boss is added to the
        // level.
        steve.finalizeSpawn(level, level.getCurrentDifficultyAt(blockPosition()),
                MobSpawnType.TRIGGERED, null);
        level.addFreshEntity(steve);
        this.bossId = steve.getUUID();
    }

    private void watchBoss(ServerLevel level) {
        // A null result means no loaded entity with that UUID, e.g. after its chunk unloaded.
        Entity boss = this.bossId == null ? null : level.getEntity(this.bossId);
        // Because && binds tighter than ||, this seals when a living boss is dead or dying, or
        // when any found boss has been removed.
        if (boss instanceof LivingEntity living && living.isDeadOrDying() || boss != null && boss.isRemoved()) {
            setState(State.CLOSING);
            return;
        }
        if (boss == null) {
            // boss not found in the level: wait a while before sealing
            if (++this.missingTicks >= MISSING_LIMIT) {
                setState(State.CLOSING);
            }
        } else {
            this.missingTicks = 0;
        }
        // A faint reverse-portal burst on every 6th tick while open.
        if (this.stateTicks % 6 == 0) {
            burst(level, ParticleTypes.REVERSE_PORTAL, center(), 6, 0.6, 0.02);
        }
    }

    /**
     * Places a chest with the GroundZeroPiece.LOOT table at the rift, moving up
     * at most four blocks to find a replaceable spot.
     */
    private void dropLoot(ServerLevel level) {
        BlockPos pos = blockPosition();
        // Climbs at most four blocks, so the base block and the four above it are the only
        // candidates.
        for (int i = 0; i < 4 && !level.getBlockState(pos).canBeReplaced(); i++) {
            pos = pos.above();
        }
        // If none of those five spots can be replaced, no chest is placed, and the rift is still
        // discarded afterwards.
        if (!level.getBlockState(pos).canBeReplaced()) {
            return;
        }

        // The chest faces the nearest player within 48 blocks, using the same angle-to-yaw
        // conversion as the boss spawn; otherwise it faces south.
        Player nearest = level.getNearestPlayer(this, 48.0);
        Direction facing = nearest == null ? Direction.SOUTH
                : Direction.fromYRot(Mth.atan2(nearest.getZ() - getZ(), nearest.getX() - getX())
                * Mth.RAD_TO_DEG - 90.0);

        // UPDATE_ALL updates neighbours and sends the change to clients.
        level.setBlock(pos, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, facing), Block.UPDATE_ALL);
        // Only the loot table is attached here; the contents themselves are not filled in by this
        // code.
        RandomizableContainer.setBlockEntityLootTable(level, level.getRandom(), pos, GroundZeroPiece.LOOT);

        burst(level, ParticleTypes.END_ROD, Vec3.atCenterOf(pos), 30, 0.5, 0.08);
        sound(level, SoundEvents.CHEST_OPEN, 1.0F, 0.6F);
    }

    public Vec3 center() {
        // The visual heart of the tear, 2.9 blocks above its feet, used as the origin of most
        // effects.
        return position().add(0.0, 2.9, 0.0);
    }

    // --- Phases ----------------------------------------------------------------------------

    private void tearOpen(ServerLevel level) {
        // One-shot burst of sounds and particles, played on the tick the rift leaves DORMANT.
        sound(level, SoundEvents.END_PORTAL_SPAWN, 2.5F, 0.8F);
        sound(level, SoundEvents.WARDEN_SONIC_BOOM, 2.0F, 0.6F);
        sound(level, SoundEvents.LIGHTNING_BOLT_THUNDER, 3.0F, 0.7F);
        burst(level, ParticleTypes.FLASH, center(), 2, 0.0, 0.0);
        ring(level, ParticleTypes.CLOUD, position().add(0.0, 0.2, 0.0), 48, 0.9);
        ring(level, ParticleTypes.SONIC_BOOM, center(), 8, 0.0);
    }

    private void opening(ServerLevel level, int t) {
        Vec3 c = center();
        // The tear grows as the moment approaches.
        burst(level, ParticleTypes.END_ROD, c, 10, 0.4 + t * 0.03, 0.12);
        burst(level, ParticleTypes.ELECTRIC_SPARK, c, 6, 0.8, 0.3);
        if (t % 8 == 0) {
            // Plays on ticks 8, 16, 24, 32 and 40, with pitch rising 0.01 per tick, e.g. 0.53 at
            // tick 8.
            sound(level, SoundEvents.GLASS_BREAK, 1.5F, 0.45F + t * 0.01F);
        }
        // Flashes two ticks before the boss appears, on tick 28.
        if (t == SPAWN_AT - 2) {
            burst(level, ParticleTypes.FLASH, c, 2, 0.0, 0.0);
            sound(level, SoundEvents.BEACON_ACTIVATE, 3.0F, 0.5F);
        }
    }

    private void collapsing(ServerLevel level, int t) {
        Vec3 c = center();
        // Particles implode onto the centre as the radius shrinks.
        double r = 4.5 * (1.0 - t / (double) CLOSE_TICKS) + 0.5;
        for (int i = 0; i < 14; i++) {
            double a = this.random.nextDouble() * Math.PI * 2;
            // Latitude in [−π/2, π/2), which together with the longitude a picks a point on a
            // sphere of radius r.
            double b = (this.random.nextDouble() - 0.5) * Math.PI;
            Vec3 from = c.add(Math.cos(a) * Math.cos(b) * r, Math.sin(b) * r, Math.sin(a) * Math.cos(b) * r);
            Vec3 v = c.subtract(from).normalize();
            // With a count of 0, sendParticles treats the offsets as a direction and the last
            // argument as speed, so each particle flies toward the centre at 0.25.
            level.sendParticles(i % 3 == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL,
                    from.x, from.y, from.z, 0, v.x, v.y, v.z, 0.25);
        }
        // First closing tick, since stateTicks is 1 here.
        if (t == 1) {
            sound(level, SoundEvents.BEACON_DEACTIVATE, 3.0F, 0.5F);
        }
        // Final flash and explosion on tick 46, four ticks before the chest appears.
        if (t == CLOSE_TICKS - 4) {
            burst(level, ParticleTypes.FLASH, c, 2, 0.0, 0.0);
            burst(level, ParticleTypes.EXPLOSION, c, 3, 0.6, 0.0);
            ring(level, ParticleTypes.END_ROD, c, 40, 0.7);
            sound(level, SoundEvents.GENERIC_EXPLODE.value(), 2.0F, 1.3F);
            sound(level, SoundEvents.AMETHYST_BLOCK_RESONATE, 3.0F, 0.6F);
        }
    }

    // --- Particle helpers ------------------------------------------------------------------

    private void burst(ServerLevel level, ParticleOptions particle,
                       Vec3 at, int count, double spread, double speed) {
        // With a positive count the offsets act as a random spread around the point.
        level.sendParticles(particle, at.x, at.y, at.z, count, spread, spread, spread, speed);
    }

    private void ring(ServerLevel level, ParticleOptions particle,
                      Vec3 at, int n, double speed) {
        for (int i = 0; i < n; i++) {
            // Evenly spaced angles, e.g. n 8 gives steps of 45 degrees.
            double a = Math.PI * 2 * i / n;
            // Each particle starts 0.6 blocks out and, with count 0, moves outward along its angle
            // with a slight upward push.
            level.sendParticles(particle, at.x + Math.cos(a) * 0.6, at.y, at.z + Math.sin(a) * 0.6,
                    0, Math.cos(a), 0.02, Math.sin(a), speed);
        }
    }

    private void sound(ServerLevel level, SoundEvent sound, float volume, float pitch) {
        // A null player sends the sound to every nearby player, played 2.5 blocks above the feet.
        level.playSound(null, getX(), getY() + 2.5, getZ(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    private void ambientParticles() {
        State s = state();
        // Particles per client tick for each state: one on every third tick while dormant, none
        // while closing.
        int count = switch (s) {
            case DORMANT -> this.tickCount % 3 == 0 ? 1 : 0;
            case OPENING -> 6;
            case OPEN -> 2;
            case CLOSING -> 0;
        };
        Vec3 c = center();
        for (int i = 0; i < count; i++) {
            double a = this.random.nextDouble() * Math.PI * 2;
            // Spawned 1.5 to 4 blocks from the centre axis and within 2.25 blocks of the centre
            // height.
            double r = 1.5 + this.random.nextDouble() * 2.5;
            double y = (this.random.nextDouble() - 0.5) * 4.5;
            level().addParticle(ParticleTypes.REVERSE_PORTAL,
                    c.x + Math.cos(a) * r, c.y + y, c.z + Math.sin(a) * r,
                    -Math.cos(a) * 0.08, 0.0, -Math.sin(a) * 0.08);
        }
        // A spark appears with chance 1 in 12 while dormant and 1 in 3 while opening or open.
        if (s != State.CLOSING && this.random.nextInt(s == State.DORMANT ? 12 : 3) == 0) {
            level().addParticle(ParticleTypes.ELECTRIC_SPARK,
                    c.x + (this.random.nextDouble() - 0.5) * 0.6,
                    c.y + (this.random.nextDouble() - 0.5) * 4.0,
                    c.z + (this.random.nextDouble() - 0.5) * 0.6, 0.0, 0.0, 0.0);
        }
    }

    // --- Misc ------------------------------------------------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false; // tears aren't something you can break by hitting them
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // A fixed 8-wide, 53-tall box, so the rift keeps rendering when its own tiny bounding box
        // is off-screen.
        return new AABB(getX() - 4, getY() - 1, getZ() - 4, getX() + 4, getY() + 52, getZ() + 4);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Renders out to 192 blocks; the input is already a squared distance.
        return distance < 192.0 * 192.0;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A saved state outside the enum range is clamped rather than rejected.
        this.entityData.set(DATA_STATE, Mth.clamp(tag.getInt("state"), 0, State.values().length - 1));
        // An unknown boss id leaves the current value in place, RANDOM for a new entity.
        GroundZeroTrigger.Boss.byId(tag.getString("boss")).ifPresent(this::setBoss);
        this.stateTicks = tag.getInt("state_ticks");
        if (tag.hasUUID("boss_id")) {
            this.bossId = tag.getUUID("boss_id");
        }
        // An opening saved before the boss spawned starts over from dormant.
        if (state() == State.OPENING && this.bossId == null) {
            // setState also zeroes the restored stateTicks, so the restarted dormant phase counts
            // from zero.
            setState(State.DORMANT);
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("state", state().ordinal());
        // The boss is saved by its string id rather than its ordinal.
        tag.putString("boss", boss().id());
        tag.putInt("state_ticks", this.stateTicks);
        if (this.bossId != null) {
            tag.putUUID("boss_id", this.bossId);
        }
    }
}
