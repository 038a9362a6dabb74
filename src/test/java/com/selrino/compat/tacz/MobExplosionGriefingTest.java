/*
 * Checks that, with mobGriefing off, an explosion caused by a mob leaves blocks intact while still
 * harming entities, whether the mob set it off directly or through a projectile it owns. survives
 * switches the rule off, places dirt one block east of the blast point, explodes there with TNT
 * interaction, and reports whether the dirt remains. A blast with no culprit is the control case
 * and must break the dirt.
 */
package com.selrino.compat.tacz;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** With mobGriefing off, an explosion a mob causes breaks no blocks, whatever its interaction asks. */
class MobExplosionGriefingTest {

    @Test
    void mobsExplosionKeepsTheBlocksButStillHurtsWhenMobGriefingIsOff() {
        ServerLevel level = TestMod.level();
        BlockPos at = new BlockPos(1900, 64, 1200);
        Cow cow = EntityType.COW.create(level);
        // The cow stands one block east of the blast centre, well inside a power 3 blast, so it
        // must take damage.
        cow.moveTo(at.getX() + 1.5, at.getY(), at.getZ() + 0.5);
        level.addFreshEntity(cow);
        try {
            assertTrue(survives(level, at, EntityType.CREEPER.create(level)), "the creeper's blast breaks nothing");
            assertTrue(cow.getHealth() < cow.getMaxHealth(), "but it still hurts");
        } finally {
            // The cow is discarded even when an assertion fails, so it cannot linger near later
            // blasts.
            cow.discard();
        }
    }

    @Test
    void mobsProjectileIsChargedToItsOwnerAndNoMobMayStillGrief() {
        ServerLevel level = TestMod.level();
        Snowball snowball = EntityType.SNOWBALL.create(level);
        Creeper owner = EntityType.CREEPER.create(level);
        // The creeper owns the snowball, so the blast is charged to a mob through its owner.
        snowball.setOwner(owner);
        assertTrue(survives(level, new BlockPos(1900, 64, 1300), snowball), "a mob's projectile breaks nothing");
        // With a null culprit nothing ties the blast to a mob, so the dirt must break even though
        // mobGriefing is off.
        assertTrue(!survives(level, new BlockPos(1900, 64, 1400), null), "a blast without a mob behind it still breaks blocks");
    }

    /** Whether a dirt block beside a TNT-strength blast caused by the culprit survives, mobGriefing off. */
    private static boolean survives(ServerLevel level, BlockPos at, Entity culprit) {
        GameRules.BooleanValue griefing = level.getGameRules().getRule(GameRules.RULE_MOBGRIEFING);
        griefing.set(false, level.getServer());
        BlockPos block = at.east();
        level.setBlock(block, Blocks.DIRT.defaultBlockState(), 3);
        try {
            // The blast is centred in the middle of at, with power 3 and TNT interaction; without
            // the rule it would break the dirt next to it.
            level.explode(culprit, at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 3F, Level.ExplosionInteraction.TNT);
            return level.getBlockState(block).is(Blocks.DIRT);
        } finally {
            // In every case the rule is set back to true and the dirt is cleared, so each call
            // starts from the same ground.
            griefing.set(true, level.getServer());
            level.setBlock(block, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
