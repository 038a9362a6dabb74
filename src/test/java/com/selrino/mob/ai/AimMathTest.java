/*
 * Exercises AimMath's pure functions without a running world. The returned angles are checked
 * against the game's own look vector, the lead is checked against a hand-worked flight time, and
 * the difficulty tables are checked only for strict order, not for their values.
 */
package com.selrino.mob.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.Difficulty;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The aiming arithmetic the Commando boss and the gunner mobs shoot with. */
class AimMathTest {

    @Test
    void anglesPointAtTheTargetAndLeadFollowsItsVelocity() {
        Vec3 from = new Vec3(3, 70, -2);
        Vec3 to = new Vec3(-9, 75.5, 14);
        float[] angles = AimMath.angles(from, to);
        // The game's look vector for {pitch, yaw} runs from the shooter straight to the target.
        Vec3 look = Vec3.directionFromRotation(angles[0], angles[1]);
        // Both sides are unit vectors, so a distance under 1e-4 means the two directions agree.
        assertTrue(look.distanceTo(to.subtract(from).normalize()) < 1.0E-4, "looks at the target: " + look);

        // 400 blocks a second is 20 a tick: 20 blocks away the bullet flies one tick.
        Vec3 aim = new Vec3(10, 64, 0);
        // Flight time is 20 / 20 = 1 tick, so the aim point moves by one tick of target velocity:
        // (10 + 0.5, 64, 0 - 0.25).
        assertEquals(new Vec3(10.5, 64, -0.25), AimMath.lead(aim, new Vec3(0.5, 0, -0.25), 20, 400f));
        // assertSame requires the very same instance back, not an equal copy.
        assertSame(aim, AimMath.lead(aim, new Vec3(0.5, 0, 0), 20, 0f), "no bullet speed, no lead");
    }

    @Test
    void harderWorldsAimTighterAndReactSooner() {
        assertTrue(AimMath.spreadDegrees(Difficulty.HARD) < AimMath.spreadDegrees(Difficulty.NORMAL)
                && AimMath.spreadDegrees(Difficulty.NORMAL) < AimMath.spreadDegrees(Difficulty.EASY));
        assertTrue(AimMath.reactionTicks(Difficulty.HARD) < AimMath.reactionTicks(Difficulty.NORMAL)
                && AimMath.reactionTicks(Difficulty.NORMAL) < AimMath.reactionTicks(Difficulty.EASY));
    }
}
