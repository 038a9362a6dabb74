/*
 * Game tests that make a mob or a mock player the owner of an explosion or an incendiary bullet
 * hit, force the mobGriefing rule on or off, and check the world afterwards. explodeInStone and
 * incendiaryHit each build a small stone setup, set the level's rule, trigger the effect once and
 * restore the rule in a finally block. They report the outcome as a stone count or a fire check.
 * The @GameTest methods only choose the owner and the rule value, then assert on that result.
 */
package com.selrino.gametest;

import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.util.ExplodeUtil;
import com.selrino.mixin.EntityKineticBulletAccessor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Mob rocket explosions break no blocks when {@code mobGriefing} is off,
 *  and mob incendiary rounds set no fire; players' shots are not limited. */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class GriefingGameTests {
    /**
     * Relative to the test structure, the cube around it spans x 1–3, y 2–4 and z 1–3, so zombies
     * spawned at (0, 2, 0) stand outside it.
     */
    private static final BlockPos CENTER = new BlockPos(2, 3, 2);

    /**
     * Returns how many of the 27 stones in the 3×3×3 cube survive: 27 means nothing broke, and
     * anything lower means the explosion removed blocks.
     */
    private static int explodeInStone(GameTestHelper helper, Entity owner, boolean mobGriefing) {
        for (BlockPos p : BlockPos.betweenClosed(CENTER.offset(-1, -1, -1), CENTER.offset(1, 1, 1))) {
            helper.setBlock(p, Blocks.STONE);
        }
        GameRules.BooleanValue rule = helper.getLevel().getGameRules()
                .getRule(GameRules.RULE_MOBGRIEFING);
        // The previous value is put back in the finally block so that this server-wide rule does
        // not carry over into other tests, even if createExplosion throws.
        boolean before = rule.get();
        rule.set(mobGriefing, helper.getLevel().getServer());
        try {
            Vec3 at = Vec3.atCenterOf(helper.absolutePos(CENTER));
            ExplodeUtil.createExplosion(owner, owner, 1f, 3f, false, true, at);
        } finally {
            rule.set(before, helper.getLevel().getServer());
        }
        int left = 0;
        for (BlockPos p : BlockPos.betweenClosed(CENTER.offset(-1, -1, -1), CENTER.offset(1, 1, 1))) {
            if (helper.getBlockState(p).is(Blocks.STONE)) {
                left++;
            }
        }
        return left;
    }

    @GameTest(template = "platform")
    public static void mobRocketsRespectMobGriefingOff(GameTestHelper helper) {
        Entity zombie = helper.spawn(EntityType.ZOMBIE, new BlockPos(0, 2, 0));
        int left = explodeInStone(helper, zombie, false);
        helper.assertTrue(left == 27,
                "mob explosion with mobGriefing=false keeps all 27 blocks (left " + left + ")");
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void mobRocketsBreakBlocksWhenMobGriefingIsOn(GameTestHelper helper) {
        Entity zombie = helper.spawn(EntityType.ZOMBIE, new BlockPos(0, 2, 0));
        int left = explodeInStone(helper, zombie, true);
        helper.assertTrue(left < 27,
                "mob explosion with mobGriefing=true breaks blocks (left " + left + ")");
        helper.succeed();
    }

    private static boolean incendiaryHit(GameTestHelper helper, LivingEntity shooter,
            boolean mobGriefing) {
        BlockPos stone = new BlockPos(2, 2, 2);
        helper.setBlock(stone, Blocks.STONE);
        // Clearing the block above makes the final fire check depend only on this hit.
        helper.setBlock(stone.above(), Blocks.AIR);
        // The stone's top face is at relative y 3, so this point is the centre of that face; the
        // bullet starts one block above it and moves straight down.
        Vec3 top = helper.absoluteVec(new Vec3(2.5, 3, 2.5));
        EntityKineticBullet bullet = GuidedRocketGameTests.bullet(helper, shooter,
                TaczBridgeGameTests.tacz("m700"), top.add(0, 1, 0), new Vec3(0, -1, 0));
        EntityKineticBulletAccessor access = (EntityKineticBulletAccessor) bullet;
        // The bullet is never added to the level: the ignite flag is forced on and the hit on the
        // stone's upward face is called directly through the accessor, so the outcome comes from
        // one synchronous hit.
        access.selrino$setIgniteBlock(true);

        GameRules.BooleanValue rule = helper.getLevel().getGameRules()
                .getRule(GameRules.RULE_MOBGRIEFING);
        boolean before = rule.get();
        rule.set(mobGriefing, helper.getLevel().getServer());
        try {
            access.selrino$onHitBlock(new BlockHitResult(top, Direction.UP,
                    helper.absolutePos(stone), false), top.add(0, 1, 0), top);
        } finally {
            rule.set(before, helper.getLevel().getServer());
        }
        return helper.getBlockState(stone.above()).is(Blocks.FIRE);
    }

    @GameTest(template = "platform")
    public static void mobIncendiaryRespectsMobGriefingOff(GameTestHelper helper) {
        Zombie zombie = (Zombie) helper.spawn(EntityType.ZOMBIE, new BlockPos(0, 2, 0));
        helper.assertFalse(incendiaryHit(helper, zombie, false),
                "mob incendiary bullet with mobGriefing=false sets no fire");
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void playerIncendiaryStillIgnites(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // mobGriefing=false is passed on purpose, because a player-owned round must ignite
        // whatever that rule says.
        helper.assertTrue(incendiaryHit(helper, player, false),
                "player incendiary bullet still sets fire (TacZ setting)");
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void playerRocketsStillBreakBlocks(GameTestHelper helper) {
        Entity player = helper.makeMockPlayer(GameType.SURVIVAL);
        // With the rule off, fewer than 27 stones left shows the explosion still broke blocks
        // because its owner is a player.
        int left = explodeInStone(helper, player, false);
        helper.assertTrue(left < 27,
                "player explosion is not limited by mobGriefing (left " + left + ")");
        helper.succeed();
    }
}
