/*
 * Replaces the boss's movement control. While a MOVE_TO request is active and the boss faces a
 * combat target, tick converts the wanted position into forward and sideways input in the body's
 * frame. It then calls strafe, so the base tick runs its strafe path instead of turning toward the
 * point. Without a target, or when he is not facing one, the request reaches the base control
 * unchanged.
 */
package com.selrino.boss;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.control.MoveControl;

/**
 * Commando Steve's move control: strafes at a speed the combat goal chooses, and while he faces his
 * target a walk to a wanted position becomes strafe input, so he backs off or sidesteps without
 * turning his back. With no target to face, walking turns him as usual.
 */
public class SteveMoveControl extends MoveControl {

    private final CommandoSteve steve;

    public SteveMoveControl(CommandoSteve steve) {
        super(steve);
        this.steve = steve;
    }

    /** Strafes like {@link #strafe(float, float)}, at the given speed modifier instead of the fixed one. */
    public void strafe(float forward, float direction, double speed) {
        strafe(forward, direction);
        // Base strafe writes its own fixed speed modifier, so the chosen speed must be set after
        // it.
        speedModifier = speed;
    }

    @Override
    public void tick() {
        LivingEntity facing = steve.combatFacing();
        if (operation == MoveControl.Operation.MOVE_TO && facing != null && steve.facesTarget()) {
            double dx = wantedX - steve.getX();
            double dz = wantedZ - steve.getZ();
            // A squared distance below 2.5E-7, which is within 0.0005 blocks, counts as arrived:
            // forward input is cleared and the control waits.
            if (dx * dx + dz * dz < 2.5E-7) {
                steve.setZza(0.0F);
                operation = MoveControl.Operation.WAIT;
                return;
            }
            // {sideways, forward} in his body's frame
            float[] input = FacingMath.relativeInput(dx, dz, steve.getYRot());
            // strafe switches the operation to STRAFE, which super.tick then runs; the speed from
            // the MOVE_TO request is carried over.
            strafe(input[1], input[0], speedModifier);
        }
        super.tick();
    }
}
