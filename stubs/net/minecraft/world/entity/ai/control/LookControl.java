// Stand-in for Minecraft's LookControl: turns a mob's head toward a wanted point.
package net.minecraft.world.entity.ai.control;

import java.util.Optional;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl implements Control {
    protected final Mob mob;
    protected float yMaxRotSpeed;
    protected float xMaxRotAngle;
    protected int lookAtCooldown;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Vec3 pos) {
        setLookAt(pos.x, pos.y, pos.z);
    }

    public void setLookAt(Entity entity) {
        setLookAt(entity.getX(), getWantedY(entity), entity.getZ());
    }

    public void setLookAt(Entity entity, float deltaYaw, float deltaPitch) {
        setLookAt(entity.getX(), getWantedY(entity), entity.getZ(), deltaYaw, deltaPitch);
    }

    public void setLookAt(double x, double y, double z) {
        // Fixed 10 and 40, while the game asks the mob's getHeadRotSpeed and getMaxHeadXRot, which
        // some mobs override.
        setLookAt(x, y, z, 10.0F, 40.0F);
    }

    public void setLookAt(double x, double y, double z, float deltaYaw, float deltaPitch) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        yMaxRotSpeed = deltaYaw;
        xMaxRotAngle = deltaPitch;
        lookAtCooldown = 2;
    }

    /**
     * Unlike the game, never resets pitch, returns the head to the body when idle, or clamps head
     * yaw to the body.
     */
    public void tick() {
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            getYRotD().ifPresent(yaw -> mob.yHeadRot = rotateTowards(mob.yHeadRot, yaw, yMaxRotSpeed));
            getXRotD().ifPresent(pitch -> mob.setXRot(rotateTowards(mob.getXRot(), pitch, xMaxRotAngle)));
        }
    }

    protected Optional<Float> getXRotD() {
        double dx = wantedX - mob.getX();
        double dy = wantedY - mob.getEyeY();
        double dz = wantedZ - mob.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        return Math.abs(dy) <= 1.0E-5F && Math.abs(horizontal) <= 1.0E-5F
                ? Optional.empty()
                : Optional.of((float) (-(Mth.atan2(dy, horizontal) * 180.0F / (float) Math.PI)));
    }

    protected Optional<Float> getYRotD() {
        double dx = wantedX - mob.getX();
        double dz = wantedZ - mob.getZ();
        return Math.abs(dz) <= 1.0E-5F && Math.abs(dx) <= 1.0E-5F
                ? Optional.empty()
                : Optional.of((float) (Mth.atan2(dz, dx) * 180.0F / (float) Math.PI) - 90.0F);
    }

    protected float rotateTowards(float from, float to, float maxDelta) {
        float delta = Mth.degreesDifference(from, to);
        return from + Mth.clamp(delta, -maxDelta, maxDelta);
    }

    private static double getWantedY(Entity entity) {
        return entity instanceof LivingEntity ? entity.getEyeY()
                : (entity.getBoundingBox().minY + entity.getBoundingBox().maxY) / 2.0;
    }
}
