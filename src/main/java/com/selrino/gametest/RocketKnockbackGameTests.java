package com.selrino.gametest;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.ExplosionData;
import com.tacz.guns.util.ExplodeUtil;
import com.tacz.guns.util.block.ProjectileExplosion;
import com.selrino.SelriNo;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Rocket blast knockback stays bounded and near a vanilla blast of the same radius:
 *
 * <ul>
 *   <li>vanilla's own radius must actually push (the reference is alive), and
 *       a rocket blast of the same radius must not push more than 2.5x that;</li>
 *   <li>one blast adds at most {@link #MAX_KNOCKBACK} blocks/tick.</li>
 * </ul>
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class RocketKnockbackGameTests {

    private static final String BATCH = "rocket_knockback";

    /** Horizontal distance of the victim from the blast's centre. */
    private static final double DISTANCE = 2.0;

    /** The largest push one blast may give, in blocks/tick. */
    static final double MAX_KNOCKBACK = 1.05;

    /** A zombie with no AI and plenty of health. */
    private static Zombie dummy(GameTestHelper helper, BlockPos at) {
        Zombie zombie = helper.spawn(EntityType.ZOMBIE, at);
        // Without AI the zombie does not move itself, so its velocity is only what a blast gave
        // it.
        zombie.setNoAi(true);
        // The maximum is raised first because setHealth clamps to maximum health. The dummy must
        // survive the first blast for the second measurement.
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(5000.0);
        zombie.setHealth(5000.0F);
        return zombie;
    }

    /** Resets the victim and returns the horizontal knockback the blast gave it. */
    private static double knockback(Zombie victim, Runnable blast) {
        // Zeroed before each blast so the vanilla and TacZ readings do not add up. Only the
        // horizontal part, sqrt(x² + z²), is returned, so vertical motion does not count.
        victim.setDeltaMovement(Vec3.ZERO);
        blast.run();
        return victim.getDeltaMovement().horizontalDistance();
    }

    private static ExplosionData rocketExplosion(GameTestHelper helper) {
        CommonGunIndex index = TimelessAPI
                .getCommonGunIndex(SelriNo.id("m3e1"))
                .orElse(null);
        // If the pack is absent, this throws with its message before index is dereferenced.
        helper.assertTrue(index != null, "the M3E1 pack is loaded");
        ExplosionData explosion
                = index.getGunData().getBulletData().getExplosionData();
        helper.assertTrue(explosion != null && explosion.isExplode(), "the rocket explodes");
        return explosion;
    }

    /**
     * The same blast twice: plain vanilla as the reference, then TacZ's explosion.
     * Vanilla is interaction {@code NONE} because it is only a reference.
     */
    @GameTest(template = "platform", batch = BATCH)
    public static void rocketExplosionKnockbackStaysNearVanilla(GameTestHelper helper) {
        ExplosionData explosion = rocketExplosion(helper);
        Zombie shooter = dummy(helper, new BlockPos(0, 2, 0));
        // Block (6, 2, 4) spawns at x 6.5 and the centre is at x 4.5, so the victim is 2.0 blocks
        // away along x with equal z.
        Zombie victim = dummy(helper, new BlockPos(6, 2, 4));
        Vec3 center = helper.absoluteVec(new Vec3(4.5, 2.0, 4.5));

        helper.assertTrue(Math.abs(victim.getX() - center.x - DISTANCE) < 0.01, "victim sits two blocks from the centre");

        // The rocket entity is what createExplosion is given as the projectile. It sits at the
        // centre with no velocity.
        EntityKineticBullet rocket = GuidedRocketGameTests
                .bullet(helper, shooter, SelriNo.id("m3e1"), center, Vec3.ZERO);

        // NONE leaves blocks untouched, so the second blast meets the same surroundings.
        double vanilla = knockback(victim, () -> helper.getLevel().explode(
                shooter, center.x, center.y, center.z, explosion.getRadius(), Level.ExplosionInteraction.NONE));
        double blast = knockback(victim, () -> ExplodeUtil.createExplosion(
                shooter,
                rocket,
                explosion.getDamage(),
                explosion.getRadius(),
                explosion.isKnockback(),
                false,
                center
        ));

        // Without a working reference, two readings of 0 would pass the ratio check. For example,
        // vanilla 0.4 lets the rocket reach at most 1.0, under the 1.05 cap.
        helper.assertTrue(vanilla > 0.1, "the vanilla reference blast does push (" + vanilla + ")");
        helper.assertTrue(blast <= MAX_KNOCKBACK, "one rocket blast adds at most " + MAX_KNOCKBACK + " blocks/tick of knockback, was " + blast);
        // Keeps the magnitude near the vanilla reference.
        helper.assertTrue(blast <= vanilla * 2.5, "rocket knockback stays near a vanilla blast of the same radius ("
                + blast + " vs " + vanilla + ")");
        helper.succeed();
    }

    /**
     * The same limit on the knockback vector the explosion records for a hit player,
     * read straight off {@code getHitPlayers}.
     */
    @GameTest(template = "platform", batch = BATCH)
    public static void rocketKnockbackSentToTheClientIsLimitedToo(GameTestHelper helper) {
        ExplosionData explosion = rocketExplosion(helper);
        Zombie shooter = dummy(helper, new BlockPos(0, 2, 0));
        ServerPlayer player = TestPlayers.survival(helper);
        // Invulnerable so the blast damage cannot kill the player before its vector is read.
        player.setInvulnerable(true);
        // 2 blocks along +x from the player, the same distance as in the zombie test.
        Vec3 center = player.position().add(2.0, 0.0, 0.0);
        EntityKineticBullet rocket = GuidedRocketGameTests
                .bullet(helper, shooter, SelriNo.id("m3e1"), center, Vec3.ZERO);

        // KEEP leaves the blocks in place.
        ProjectileExplosion blast = new ProjectileExplosion(
                helper.getLevel(),
                shooter,
                rocket,
                null,
                null,
                center.x,
                center.y,
                center.z,
                explosion.getDamage(),
                explosion.getRadius(),
                explosion.isKnockback(),
                Explosion.BlockInteraction.KEEP
        );
        blast.explode();

        // Absent from the map, and so null, when the player was not hit.
        Vec3 sent = blast.getHitPlayers().get(player);
        helper.assertTrue(sent != null, "the player receives a knockback vector");
        // A lower bound, so a zero vector cannot pass the upper limit below.
        helper.assertTrue(sent.length() > 0.05, "the vector does push (" + sent.length() + ")");
        helper.assertTrue(sent.length() <= MAX_KNOCKBACK, "the packet vector is at most "
                + MAX_KNOCKBACK + " blocks/tick, was " + sent.length());
        TestPlayers.remove(helper, player);
        helper.succeed();
    }
}
