/*
 * A short-lived visual effect entity that the server spawns with its kind, color, size, lifetime,
 * optional owner and end point all held in synced entity data, so clients can draw it from those
 * values alone. The spawn helper and the owner/end/locked/life setters write that data on the
 * server, and the client-side readers decode it. The server discards the entity once its age
 * reaches the lifetime. Nothing is written to or read from save data.
 */
package com.selrino.boss.fight;

import com.selrino.boss.BossShow;
import com.selrino.registry.CommandoBoss;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A short-lived, visual-only entity. It spawns with everything the client needs
 * stored in synced data, ages for {@code life} ticks, and then discards itself
 * on the server.
 */
public class BossFx extends Entity {
    /**
     * Only the ordinal is synced, as a byte, so client and server must share this constant order.
     */
    public enum Kind {
        RING,
        QUAKE,
        MARKER,
        BEAM,
        SHADOW,
    }

    /** Flag bit set by {@link #setLocked}. */
    public static final int FLAG_LOCKED = 1;

    private static final EntityDataAccessor<Byte> DATA_KIND =
            SynchedEntityData.defineId(BossFx.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> DATA_COLOR =
            SynchedEntityData.defineId(BossFx.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_SIZE =
            SynchedEntityData.defineId(BossFx.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_LIFE =
            SynchedEntityData.defineId(BossFx.class, EntityDataSerializers.INT);
    /**
     * Defaults to -1, which owner() treats as no owner.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER =
            SynchedEntityData.defineId(BossFx.class, EntityDataSerializers.INT);
    /**
     * Spawn sets this to the spawn position, so endPoint() equals the entity's own position until
     * end() is called.
     */
    private static final EntityDataAccessor<Vector3f> DATA_END =
            SynchedEntityData.defineId(BossFx.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Byte> DATA_FLAGS =
            SynchedEntityData.defineId(BossFx.class, EntityDataSerializers.BYTE);

    public BossFx(EntityType<? extends BossFx> type, Level level) {
        super(type, level);
        // Keeps the effect from colliding with blocks when it is moved.
        this.noPhysics = true;
    }

    /** Spawns a server-side effect; returns it so the caller can wire owner/end. */
    public static BossFx spawn(ServerLevel level, Kind kind, Vec3 pos, int color,
                               float size, int life) {
        BossFx fx = new BossFx(CommandoBoss.BOSS_FX.get(), level);
        fx.moveTo(pos.x, pos.y, pos.z, 0f, 0f);
        // Synced data is set before addFreshEntity so the first spawn sync already carries it;
        // owner(), end() and setLocked() called later reach clients as data updates.
        fx.entityData.set(DATA_KIND, (byte) kind.ordinal());
        fx.entityData.set(DATA_COLOR, color);
        fx.entityData.set(DATA_SIZE, size);
        // A life of 0 or less becomes 1, so the entity is discarded on its first tick where
        // tickCount reaches 1.
        fx.entityData.set(DATA_LIFE, Math.max(1, life));
        fx.entityData.set(DATA_END, pos.toVector3f());
        level.addFreshEntity(fx);
        return fx;
    }

    /** The effect color for a boss style. */
    public static int styleColor(BossShow.Style style) {
        // Has no default branch, so adding a Style constant without a case here stops the switch
        // expression from compiling.
        return switch (style) {
            case SIGMA -> 0xFF8FE6FF;
            case GIGA -> 0xFFFFC830;
            case HEROBRINE -> 0xFFFFFFFF;
        };
    }

    public BossFx owner(Entity owner) {
        entityData.set(DATA_OWNER, owner.getId());
        return this;
    }

    public BossFx end(Vec3 end) {
        entityData.set(DATA_END, end.toVector3f());
        return this;
    }

    public void setLocked(boolean locked) {
        byte f = entityData.get(DATA_FLAGS);
        // Sets or clears only the FLAG_LOCKED bit and keeps the others; for example, flags 0 with
        // locked=true become 1, and 1 with locked=false become 1 & ~1 = 0.
        entityData.set(DATA_FLAGS, (byte) (locked ? f | FLAG_LOCKED : f & ~FLAG_LOCKED));
    }

    /** Sets the lifetime in ticks (at least one). */
    public void setLife(int life) {
        entityData.set(DATA_LIFE, Math.max(1, life));
    }

    // -- client readers -----------------------------------------------------------

    public Kind kind() {
        int k = entityData.get(DATA_KIND);
        Kind[] all = Kind.values();
        // Any ordinal outside the enum falls back to RING instead of throwing.
        return k >= 0 && k < all.length ? all[k] : Kind.RING;
    }

    public int color() {
        return entityData.get(DATA_COLOR);
    }

    public float size() {
        return entityData.get(DATA_SIZE);
    }

    public int life() {
        return entityData.get(DATA_LIFE);
    }

    @Nullable
    public Entity owner() {
        int id = entityData.get(DATA_OWNER);
        // Looks the id up in the local level, so the result is null when there is no owner or the
        // owner entity is not loaded there.
        return id < 0 ? null : level().getEntity(id);
    }

    public Vec3 endPoint() {
        Vector3f v = entityData.get(DATA_END);
        return new Vec3(v.x, v.y, v.z);
    }

    public boolean locked() {
        return (entityData.get(DATA_FLAGS) & FLAG_LOCKED) != 0;
    }

    @Override
    public void tick() {
        super.tick();
        // Removal is decided only on the server; clients drop the entity when that removal reaches
        // them.
        if (!level().isClientSide() && tickCount >= life()) {
            discard();
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These defaults apply until spawn or the setters overwrite them: kind RING, white color,
        // size 1, life 20, no owner.
        builder.define(DATA_KIND, (byte) 0);
        builder.define(DATA_COLOR, 0xFFFFFFFF);
        builder.define(DATA_SIZE, 1f);
        builder.define(DATA_LIFE, 20);
        builder.define(DATA_OWNER, -1);
        builder.define(DATA_END, new Vector3f());
        builder.define(DATA_FLAGS, (byte) 0);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /** Generous cull box: the effect reaches far wider than this tiny entity, up to its end point. */
    @Override
    public AABB getBoundingBoxForCulling() {
        // With size 1, r is 3, so the box spans 3 blocks each way horizontally and from 1 below to
        // 4 above the entity.
        double r = size() + 2.0;
        AABB box = new AABB(getX() - r, getY() - 1, getZ() - r,
                getX() + r, getY() + 4, getZ() + r);
        // Grows the box to also enclose the end point plus a 2-block margin, so an effect reaching
        // toward its end point stays drawn while its origin is off screen.
        return box.minmax(new AABB(endPoint(), endPoint()).inflate(2.0));
    }
}
