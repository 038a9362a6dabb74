/*
 * Puts a combat walker at the centre of a fallout sphere and ticks until it is jammed with its AI
 * off. Then it clears the fallout and ticks past the linger time to see the walker reboot.
 */
package com.selrino.radiation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.mob.tactical.MachineMobs;
import com.selrino.registry.ModEntities;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** A fallout zone irradiates its sphere and jams a robot standing in it; the robot reboots once out. */
class RobotJamTest {

    @Test
    void falloutJamsARobotUntilItClears() {
        ServerLevel level = TestMod.level();
        Vec3 at = new Vec3(-400.5, 70, 0.5);
        MachineMobs.Walker walker = ModEntities.COMBAT_WALKER.get().create(level);
        walker.moveTo(at.x, at.y, at.z);
        level.addFreshEntity(walker);
        assertFalse(Radiation.irradiated(walker));

        Fallout.add(level, at, 6, 1000);
        // The radius of 6 is checked straight up, 0.1 block inside and 0.1 block outside.
        assertTrue(Radiation.irradiated(level, at.add(0, 5.9, 0)));
        assertFalse(Radiation.irradiated(level, at.add(0, 6.1, 0)), "only inside the sphere");
        // Twelve ticks give the jam time to take hold on the walker.
        for (int i = 0; i < 12; i++) {
            level.tick(() -> true);
        }
        assertTrue(RobotJam.isJammed(walker));
        assertTrue(walker.isNoAi(), "a jammed robot's AI is off");

        Fallout.clear(level, at, 1);
        // One tick past the linger time, so the jam cannot still be in its lingering period.
        for (int i = 0; i < RobotJam.LINGER_TICKS + 1; i++) {
            level.tick(() -> true);
        }
        assertFalse(RobotJam.isJammed(walker));
        assertFalse(walker.isNoAi(), "it reboots once the fallout is gone");
        walker.discard();
    }
}
