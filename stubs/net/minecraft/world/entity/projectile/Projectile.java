// Stand-in for Minecraft's Projectile: an entity with an owner that reports its hits.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public abstract class Projectile extends Entity {
    @Nullable
    private UUID ownerUUID;
    @Nullable
    private Entity cachedOwner;
    private boolean leftOwner;

    protected Projectile(EntityType<? extends Projectile> entityType, Level level) {
        super(entityType, level);
    }

    public void setOwner(@Nullable Entity owner) {
        if (owner != null) {
            this.ownerUUID = owner.getUUID();
            this.cachedOwner = owner;
        } else {
            this.ownerUUID = null;
            this.cachedOwner = null;
        }
    }

    @Nullable
    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) {
            return cachedOwner;
        }
        if (ownerUUID != null && level() instanceof ServerLevel serverLevel) {
            cachedOwner = serverLevel.getEntity(ownerUUID);
            return cachedOwner;
        }
        return null;
    }

    @Override
    public void tick() {
        if (!leftOwner) {
            Entity owner = getOwner();
            // The game also sweeps along the motion and counts entities riding with the owner, and
            // fires a shoot game event once.
            leftOwner = owner == null || !owner.getBoundingBox().inflate(1.0).intersects(getBoundingBox());
        }
        super.tick();
    }

    protected void onHit(HitResult result) {
        if (result.getType() == HitResult.Type.ENTITY) {
            onHitEntity((EntityHitResult) result);
        } else if (result.getType() == HitResult.Type.BLOCK) {
            onHitBlock((BlockHitResult) result);
        }
    }

    protected void onHitEntity(EntityHitResult result) {
    }

    /**
     * Empty here; the game tells the hit block's state about the projectile.
     */
    protected void onHitBlock(BlockHitResult result) {
    }

    protected boolean canHitEntity(Entity target) {
        if (target.isSpectator() || !target.isAlive() || !target.isPickable()) {
            return false;
        }
        Entity owner = getOwner();
        // Only the owner itself is excluded here; the game excludes anything sharing the owner's
        // root vehicle.
        return owner == null || leftOwner || target != owner;
    }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        net.minecraft.world.phys.Vec3 motion = new net.minecraft.world.phys.Vec3(x, y, z).normalize()
                .add(random.triangle(0.0, 0.0172275 * inaccuracy), random.triangle(0.0, 0.0172275 * inaccuracy),
                        random.triangle(0.0, 0.0172275 * inaccuracy))
                .scale(velocity);
        setDeltaMovement(motion);
        setYRot((float) (Math.atan2(motion.x, motion.z) * 180.0F / (float) Math.PI));
        setXRot((float) (Math.atan2(motion.y, motion.horizontalDistance()) * 180.0F / (float) Math.PI));
        yRotO = getYRot();
        xRotO = getXRot();
    }

    public void shootFromRotation(Entity shooter, float xRot, float yRot, float zOffset, float velocity, float inaccuracy) {
        float x = -(float) Math.sin(yRot * (Math.PI / 180.0)) * (float) Math.cos(xRot * (Math.PI / 180.0));
        float y = -(float) Math.sin((xRot + zOffset) * (Math.PI / 180.0));
        float z = (float) Math.cos(yRot * (Math.PI / 180.0)) * (float) Math.cos(xRot * (Math.PI / 180.0));
        // The shooter argument is ignored; the game adds the shooter's own motion, vertical only
        // when airborne.
        shoot(x, y, z, velocity, inaccuracy);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) {
            tag.putUUID("Owner", ownerUUID);
        }
        if (leftOwner) {
            tag.putBoolean("LeftOwner", true);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) {
            ownerUUID = tag.getUUID("Owner");
            cachedOwner = null;
        }
        leftOwner = tag.getBoolean("LeftOwner");
    }
}
