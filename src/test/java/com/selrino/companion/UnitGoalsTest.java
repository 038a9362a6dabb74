/*
 * Deploys a player drone, walls off a motionless husk behind stone and marks the husk as the
 * owner's last hurt mob. It then checks that the drone targets the husk through the wall, while
 * the default targeting conditions still fail for the same pair. The ticks between steps give the
 * drone's goals time to see the owner's hit.
 */
package com.selrino.companion;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.selrino.TestMod;
import com.selrino.ammo.AmmoClass;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The units' own targeting goals. */
class UnitGoalsTest {

    @Test
    void defendingTheOwnerSeesThroughWallsWithoutSwitchingLineOfSightOffForEveryone() {
        ServerLevel level = TestMod.level();
        ServerPlayer owner = TestMod.player(7700.5, 65, 698.5);
        // A drone kit with only the pistol, deployed at z 700.
        PlayerDrone drone = assertInstanceOf(PlayerDrone.class, UnitKitItemTest.deploy(owner,
                UnitKitItemTest.droneKit(TestMod.gun("glock_17", AmmoClass.PISTOL, 0)), new BlockPos(7700, 64, 700)));
        // A 5 by 5 stone wall at z 702 stands between the drone at z 700 and the husk at z 704.5.
        for (int y = 64; y <= 68; y++) {
            for (int x = 7698; x <= 7702; x++) {
                level.setBlock(new BlockPos(x, y, 702), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        Husk husk = EntityType.HUSK.create(level);
        husk.moveTo(7700.5, 65, 704.5, 0, 0);
        // With no AI the husk stays behind the wall.
        husk.setNoAi(true);
        level.addFreshEntity(husk);
        TestMod.tick(2);
        // Marks the husk as the mob the owner last hurt; after the ticks below the drone has it as
        // its target.
        owner.setLastHurtMob(husk);

        TestMod.tick(3);

        assertSame(husk, drone.getTarget(), "the drone takes on what its owner hit, wall or not");
        // TargetingConditions.DEFAULT still needs a line of sight, so the wall blocks the same
        // drone and husk there.
        assertFalse(TargetingConditions.DEFAULT.test(drone, husk), "everyone else still needs a line of sight");
    }
}
