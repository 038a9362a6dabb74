/*
 * Calls NukeStrike.detonate with Commando Steve as its source, two iron golems at different
 * distances and a stone block beside the centre, with mobGriefing turned off. It checks that the
 * block still stands, that the nearer golem lost more health than the farther one, and that the
 * boss lost nothing. The finally block sets the game rule back to true and removes everything the
 * test added.
 */
package com.selrino.boss;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.registry.CommandoBoss;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The boss's nuke hurts by distance (82 at the centre, 12 at the edge) and, with mobGriefing off, leaves the terrain whole. */
class NukeStrikeTest {

    @Test
    void nukeDamagesByDistanceWithoutBreakingBlocksWhenMobGriefingIsOff() {
        ServerLevel level = TestMod.level();
        GameRules.BooleanValue griefing = level.getGameRules().getRule(GameRules.RULE_MOBGRIEFING);
        griefing.set(false, level.getServer());
        Vec3 center = new Vec3(1700.5, 64, 1200.5);
        // The stone sits one block east of the centre, where the blast is strongest.
        BlockPos block = BlockPos.containing(center).east();
        level.setBlock(block, Blocks.STONE.defaultBlockState(), 3);
        CommandoSteve boss = CommandoBoss.COMMANDO_STEVE.get().spawn(level, BlockPos.containing(center).north(8),
                MobSpawnType.COMMAND);
        IronGolem near = golem(level, center.add(2, 0, 0));
        // The golems stand 2 and 8 blocks from the centre. An iron golem has 100 health, more than
        // the 82 dealt at the centre, so both survive and their losses can be compared.
        IronGolem far = golem(level, center.add(0, 0, 8));
        try {
            NukeStrike.detonate(level, boss, center);

            assertTrue(level.getBlockState(block).is(Blocks.STONE), "the block stands");
            float nearLoss = near.getMaxHealth() - near.getHealth();
            float farLoss = far.getMaxHealth() - far.getHealth();
            assertTrue(farLoss > 0 && nearLoss > farLoss, "near " + nearLoss + ", far " + farLoss);
            assertFalse(boss.getHealth() < boss.getMaxHealth(), "the boss is spared");
        } finally {
            griefing.set(true, level.getServer());
            boss.discard();
            near.discard();
            far.discard();
            level.setBlock(block, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    private static IronGolem golem(ServerLevel level, Vec3 at) {
        IronGolem golem = EntityType.IRON_GOLEM.create(level);
        golem.moveTo(at.x, at.y, at.z);
        // The golem is added to the level so that the blast's search for nearby entities can find
        // it.
        level.addFreshEntity(golem);
        return golem;
    }
}
