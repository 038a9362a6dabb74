/*
 * Spawns Commando Steve by command and drives his SteveMoveControl directly, then reads the
 * resulting zza, xxa, speed and yaw. The first test gives a strafe order and the second a wanted
 * position behind him. The first test also lowers his health in steps and runs one level tick
 * after each, which gives the boss a chance to recompute the phase he reports.
 */
package com.selrino.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.selrino.TestMod;
import com.selrino.registry.CommandoBoss;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

/** Commando Steve's move control (strafing, facing his target while he walks) and his health phases. */
class CommandoSteveTest {

    @Test
    void spawnedSteveStrafesAndReachesPhasesTwoAndThreeAsHealthFalls() {
        ServerLevel level = TestMod.level();
        CommandoSteve steve = CommandoBoss.COMMANDO_STEVE.get().spawn(level, new BlockPos(1200, 64, 1200),
                MobSpawnType.COMMAND);
        try {
            SteveMoveControl control = assertInstanceOf(SteveMoveControl.class, steve.getMoveControl());
            // The combat goal's call: back off while circling, at its own speed.
            control.strafe(-1.0F, 0.6F, 0.5);
            // One tick applies the strafe order: zza takes the forward value -1 (backing off), xxa
            // takes the sideways 0.6, and speed becomes 0.5 times the movement-speed attribute.
            control.tick();
            assertEquals(-1.0F, steve.zza);
            assertEquals(0.6F, steve.xxa);
            assertEquals((float) (0.5 * steve.getAttributeValue(Attributes.MOVEMENT_SPEED)), steve.getSpeed(), 1.0E-6);

            assertEquals(1, steve.phase());
            // 59 % of max health must already count as phase two, and 30 % as phase three.
            steve.setHealth(steve.getMaxHealth() * 0.59F);
            level.tick(() -> true);
            assertEquals(2, steve.phase());
            steve.setHealth(steve.getMaxHealth() * 0.3F);
            level.tick(() -> true);
            assertEquals(3, steve.phase());
        } finally {
            steve.discard();
        }
    }

    @Test
    void whileFacingHisTargetAWalkAwayBecomesBackwardStrafeWithoutTurning() {
        ServerLevel level = TestMod.level();
        CommandoSteve steve = CommandoBoss.COMMANDO_STEVE.get().spawn(level, new BlockPos(1200, 64, 1300),
                MobSpawnType.COMMAND);
        // The cow is never added to the level; it only gives him a position to face.
        Cow target = EntityType.COW.create(level);
        // Steve is spawned at the centre of block 1200, 1300, so the cow stands about 10 blocks
        // straight ahead along +Z.
        target.moveTo(1200.5, 64, 1310.5);
        try {
            steve.setYRot(0F);
            steve.setCombatFacing(target);
            // Five blocks behind him (yaw 0 faces +Z).
            steve.getMoveControl().setWantedPosition(steve.getX(), steve.getY(), steve.getZ() - 5, 1.0);
            steve.getMoveControl().tick();
            assertEquals(-1.0F, steve.zza, 1.0E-6);
            assertEquals(0.0F, steve.xxa, 1.0E-6);
            assertEquals(0F, steve.getYRot());

            // With nobody to face he turns toward where he walks.
            steve.setCombatFacing(null);
            // The wanted position is set again before the second tick, so that tick has a fresh
            // move order to act on.
            steve.getMoveControl().setWantedPosition(steve.getX(), steve.getY(), steve.getZ() - 5, 1.0);
            steve.getMoveControl().tick();
            assertNotEquals(0F, steve.getYRot());
        } finally {
            steve.discard();
        }
    }
}
