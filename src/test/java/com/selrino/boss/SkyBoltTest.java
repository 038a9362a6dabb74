/*
 * Strikes a bolt beside a cow and checks that the cow stays unhurt and unlit. It then calls
 * SkyBolt.storm and checks the weather that follows. The finally block clears the weather again
 * with setWeatherParameters.
 */
package com.selrino.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The show's lightning hurts nobody; the storm brings rain, not thunder. */
class SkyBoltTest {

    @Test
    void strikeHurtsNobodyAndStormStartsRain() {
        ServerLevel level = TestMod.level();
        Vec3 at = new Vec3(1600.5, 64, 1200.5);
        Cow cow = EntityType.COW.create(level);
        cow.moveTo(at.x + 1, at.y, at.z);
        level.addFreshEntity(cow);
        try {
            SkyBolt.strike(level, at);
            assertEquals(1, level.getEntitiesOfClass(LightningBolt.class, new AABB(at, at).inflate(1)).size(), "a bolt is there");
            // A few level ticks give the bolt time to deal whatever damage or fire it would.
            for (int i = 0; i < 4; i++) {
                level.tick(() -> true);
            }
            assertEquals(cow.getMaxHealth(), cow.getHealth());
            assertEquals(0, cow.getRemainingFireTicks(), "not set alight");

            SkyBolt.storm(level, 600);
            // Rain fades in at 0.01 per tick and isRaining needs more than 0.2, so 30 ticks reach
            // 0.3.
            for (int i = 0; i < 30; i++) {
                level.tick(() -> true);
            }
            assertTrue(level.isRaining());
            assertFalse(level.getLevelData().isThundering());
        } finally {
            cow.discard();
            level.setWeatherParameters(0, 0, false, false);
        }
    }
}
