package com.selrino.gametest;

import com.selrino.mob.ai.LineOfFire;
import com.selrino.mob.tactical.MachineMobs;
import com.selrino.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The merc commander deploys a sentry turret. These check that the turret settles beside the
 * commander's line of fire and does not block his shot.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class CommanderTurretGameTests {
    /** The same scenario runs several times in one batch. */
    @GameTest(template = "platform", batch = "commander_turret", timeoutTicks = 100)
    public static void commanderTurretBesideLineOfFire1(GameTestHelper helper) { turretBesideLineOfFire(helper); }
    @GameTest(template = "platform", batch = "commander_turret", timeoutTicks = 100)
    public static void commanderTurretBesideLineOfFire2(GameTestHelper helper) { turretBesideLineOfFire(helper); }
    @GameTest(template = "platform", batch = "commander_turret", timeoutTicks = 100)
    public static void commanderTurretBesideLineOfFire3(GameTestHelper helper) { turretBesideLineOfFire(helper); }
    @GameTest(template = "platform", batch = "commander_turret", timeoutTicks = 100)
    public static void commanderTurretBesideLineOfFire4(GameTestHelper helper) { turretBesideLineOfFire(helper); }
    @GameTest(template = "platform", batch = "commander_turret", timeoutTicks = 100)
    public static void commanderTurretBesideLineOfFire5(GameTestHelper helper) { turretBesideLineOfFire(helper); }
    @GameTest(template = "platform", batch = "commander_turret", timeoutTicks = 100)
    public static void commanderTurretBesideLineOfFire6(GameTestHelper helper) { turretBesideLineOfFire(helper); }

    /**
     * Commander at x = 4, z = 1 and dummy at x = 4, z = 7: the line of fire runs along z at the
     * commander's x.
     */
    static void turretBesideLineOfFire(GameTestHelper helper) {
        Mob commander = TacticalMobGameTests.spawn(helper, ModEntities.MERC_COMMANDER.get(), new BlockPos(4, 2, 1));

        // Remove the commander's allies from the plot so only his own new turret is seen.
        Vec3 corner = helper.absoluteVec(Vec3.ZERO);
        // A 9 × 9 × 9 box from the structure's corner, used both for clearing allies and for
        // finding the turret.
        AABB plot = new AABB(corner, corner.add(9, 9, 9));
        for (Mob ally : helper.getLevel().getEntitiesOfClass(Mob.class, plot,
                e -> e != commander && commander.isAlliedTo(e))) {
            // An allied turret already on the plot would be found first and pass the checks
            // without any deployment.
            ally.discard();
        }

        // Keep the commander locked on the dummy every tick.
        Villager dummy = TacticalMobGameTests.dummy(helper, new BlockPos(4, 2, 7));
        // Read once at spawn, so the lateral offset below is measured from the line as it stood
        // when the target was set.
        double lineX = commander.getX();
        commander.setTarget(dummy);
        helper.onEachTick(() -> {
            // Skipped once the commander is dead, so a dead mob is never handed a target.
            if (commander.isAlive()) commander.setTarget(dummy);
        });

        // Re-run every tick until every assertion passes or the 100-tick timeout fails the test,
        // so an undeployed turret only delays success.
        helper.succeedWhen(() -> {
            var turrets = helper.getLevel().getEntitiesOfClass(MachineMobs.Turret.class, plot);
            helper.assertTrue(!turrets.isEmpty(),
                    "the commander has not deployed his sentry turret yet");

            // Only the first turret is checked; after the clearing above it can only be one the
            // commander deployed.
            MachineMobs.Turret turret = turrets.get(0);

            // The turret must stand well to the side of the line of fire.
            double lateral = Math.abs(turret.getX() - lineX);
            // At least 1.5 blocks sideways, measured on x only.
            helper.assertTrue(lateral >= 1.5,
                    "sentry turret stands in the commander's line of fire: only " + lateral
                            + " blocks beside it at " + turret.position());

            // The firing check must also read the shot as clear.
            helper.assertFalse(LineOfFire.blockedByAlly(commander, dummy),
                    "the commander's own turret blocks his shot");
        });
    }
}
