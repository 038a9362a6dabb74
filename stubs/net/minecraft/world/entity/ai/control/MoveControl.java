// Stand-in for Minecraft's MoveControl: holds where a mob wants to go and turns it into walk input (no physics).
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl implements Control {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected float strafeForwards;
    protected float strafeRight;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        if (operation != Operation.JUMPING) {
            operation = Operation.MOVE_TO;
        }
    }

    public void strafe(float forward, float strafe) {
        operation = Operation.STRAFE;
        strafeForwards = forward;
        strafeRight = strafe;
        speedModifier = 0.25;
    }

    public void tick() {
        if (operation == Operation.STRAFE) {
            float speed = (float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
            mob.setSpeed(speed);
            mob.setZza(strafeForwards);
            mob.setXxa(strafeRight);
            operation = Operation.WAIT;
        } else if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            double dx = wantedX - mob.getX();
            double dz = wantedZ - mob.getZ();
            // Only horizontal distance counts here and nothing makes the mob jump; Minecraft's
            // MoveControl also measures height and jumps toward a higher target.
            if (dx * dx + dz * dz < 2.5E-7) {
                mob.setZza(0.0F);
                return;
            }
            float yaw = (float) (Mth.atan2(dz, dx) * 180.0F / (float) Math.PI) - 90.0F;
            mob.setYRot(rotlerp(mob.getYRot(), yaw, 90.0F));
            mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
        } else {
            // JUMPING also lands here and is never cleared, unlike Minecraft, which handles it
            // apart.
            mob.setZza(0.0F);
        }
    }

    protected float rotlerp(float current, float wanted, float maxChange) {
        float delta = Mth.wrapDegrees(wanted - current);
        delta = Mth.clamp(delta, -maxChange, maxChange);
        float result = current + delta;
        if (result < 0.0F) {
            result += 360.0F;
        } else if (result > 360.0F) {
            result -= 360.0F;
        }
        return result;
    }

    public enum Operation {
        WAIT,
        MOVE_TO,
        STRAFE,
        JUMPING
    }
}
