/*
 * Game tests for deployed drones: each test creates a survival test player, deploys a drone
 * through CompanionGameTests.place and then checks the drone's behaviour. The first test checks
 * where the drone is after a delay. The second test checks the controller's links right away. The
 * third test sends a control command every tick and checks the recorded results at the end. Every
 * test removes its player before calling succeed, so no test player stays in the level after a
 * passing run.
 */
package com.selrino.gametest;

import com.selrino.companion.CompanionNetwork;
import com.selrino.companion.DroneControllerItem;
import com.selrino.companion.FpvDrone;
import com.selrino.companion.OwnedUnit;
import com.selrino.registry.Companions;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Drohnen-Feinschliff.
 *
 *  Gepruefte Behauptungen:
 *  - a plain deployed drone guards and stays where it was placed instead of
 *    following its owner
 *  - a detonated FPV drone is removed from the controller links
 *  - being remotely controlled, the drone keeps flying up to the range edge,
 *    stays under control there and does not fly beyond it
 *   -> gametest: deployedDroneStaysWhereItWasPlaced, detonatedFpvDroneIsRemovedFromTheController,
 *     remoteDroneStopsAtTheRangeEdge */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class DroneGameTests {

    /**
     * The 200-tick timeout leaves room after the single check, which runs 120 ticks in.
     */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void deployedDroneStaysWhereItWasPlaced(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        // The corner is about five blocks from the placement block along x and six along z, so a
        // drone that follows its owner would have to travel a clear distance.
        Vec3 corner = helper.absoluteVec(new Vec3(0.5, 2, 7.5));
        ItemStack kit = CompanionGameTests.kit(new ItemStack(Companions.COMBAT_DRONE.get()),
                TaczBridgeGameTests.gun("uzi", 0));
        // The drone gets a gun kit so it is an armed unit, not a bare drone item.
        Mob drone = CompanionGameTests.place(helper, p, kit, new BlockPos(5, 1, 1));
        helper.assertTrue(drone != null, "drone deployed");
        // Der Besitzer geht in eine Ecke abseits der Drohne; eine eingesetzte
        // Drohne soll am Ort der Aufstellung bleiben, nicht dem Spieler folgen.
        p.teleportTo(corner.x, corner.y, corner.z);
        // The start position is taken right after the owner teleports and before any tick runs, so
        // all drift is measured from the deployed spot.
        Vec3 start = drone.position();
        // If the placed mob does not implement OwnedUnit, this cast throws and the test fails.
        helper.assertTrue(((OwnedUnit) drone).unitState().mode == OwnedUnit.Mode.GUARD,
                "a freshly deployed drone guards its spot");
        // After 120 ticks (6 s), a drone following its owner would clearly have left its spot.
        helper.runAfterDelay(120, () -> {
            // Only horizontal drift counts, so rising or sinking while hovering does not fail the
            // test.
            double moved = Math.hypot(drone.getX() - start.x, drone.getZ() - start.z);
            // Example: a drift of 1 block along x and 1 along z gives about 1.41 and passes, while
            // 1.2 along each axis gives about 1.70 and fails.
            helper.assertTrue(moved < 1.5, "drone stays in place (moved "
                    + String.format("%.2f", moved) + " blocks)");
            TestPlayers.remove(helper, p);
            helper.succeed();
        });
    }

    /**
     * No timeout is given because every step runs at once inside this call.
     */
    @GameTest(template = "platform")
    public static void detonatedFpvDroneIsRemovedFromTheController(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        net.minecraft.world.entity.Mob fpv = CompanionGameTests.place(helper, p,
                new ItemStack(Companions.FPV_DRONE_ITEM.get()), new BlockPos(2, 1, 2));
        // This check also protects the later cast to FpvDrone.
        helper.assertTrue(fpv instanceof FpvDrone, "fpv drone deployed");
        ItemStack controller = new ItemStack(Companions.DRONE_CONTROLLER.get());
        // link stores the drone's UUID on the controller stack, and links reads those UUIDs back.
        DroneControllerItem.link(controller, fpv);
        // The controller goes into slot 5, and the check reads the stack back from that slot. The
        // removal must therefore reach the stack in the player's inventory, not only the local
        // reference.
        p.getInventory().setItem(5, controller);
        helper.assertTrue(DroneControllerItem.links(controller).contains(fpv.getUUID()), "linked before");
        // Die Explosion muss die Drohne aus den Links des Controllers entfernen.
        ((FpvDrone) fpv).detonate();
        // The stack is read again from slot 5 rather than through the local controller variable.
        helper.assertFalse(DroneControllerItem.links(p.getInventory().getItem(5)).contains(fpv.getUUID()),
                "the exploded drone is gone from the controller (links "
                        + DroneControllerItem.links(p.getInventory().getItem(5)) + ")");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void remoteDroneStopsAtTheRangeEdge(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        ItemStack kit = CompanionGameTests.kit(new ItemStack(Companions.COMBAT_DRONE.get()),
                TaczBridgeGameTests.gun("uzi", 0));
        Mob drone = CompanionGameTests.place(helper, p, kit, new BlockPos(2, 1, 2));
        helper.assertTrue(drone != null, "drone deployed");
        OwnedUnit.State s = ((OwnedUnit) drone).unitState();
        // The drone is moved to a point one block higher than the placement block and nearer the
        // platform's middle.
        Vec3 d0 = helper.absoluteVec(new Vec3(1.5, 3, 4.5));
        drone.teleportTo(d0.x, d0.y, d0.z);
        // Der Fernsteuernde steht 95,5 Bloecke entfernt, knapp vor der Reichweitengrenze.
        p.teleportTo(d0.x - 95.5, d0.y, d0.z);
        // Writing remoteBy on the shared state marks the player as the controller before the first
        // command arrives.
        s.remoteBy = p.getUUID();
        // Single-element arrays let the tick lambda write results that the delayed check reads.
        boolean[] lost = {false};
        double[] maxDist = {0};
        // Jeden Tick ein Steuerbefehl vom Spieler weg; geht die Kontrolle
        // verloren, wird das vermerkt, ebenso der groesste Abstand.
        helper.onEachTick(() -> {
            // control returns false when the command is not accepted.
            boolean ok = CompanionNetwork.control(p, new CompanionNetwork.Control(
                    drone.getUUID(), 1, 0, 0, -90, 0, false, false, true));
            // Once control is lost, the flag stays set even if later commands succeed.
            if (!ok) lost[0] = true;
            // Because the maximum is kept over every tick, a short overshoot is caught even if the
            // drone later drifts back.
            maxDist[0] = Math.max(maxDist[0],
                    Math.hypot(drone.getX() - p.getX(), drone.getZ() - p.getZ()));
        });
        helper.runAfterDelay(100, () -> {
            // The player stands on the negative x side, so a positive change in x means the drone
            // flew away from the player.
            double moved = drone.getX() - d0.x;
            // Without real movement, the maximum distance check below would pass trivially.
            helper.assertTrue(moved > 0.3,
                    "the drone did fly (moved " + String.format("%.2f", moved) + " blocks outwards)");
            helper.assertFalse(lost[0], "remote control is kept at the range edge");
            helper.assertTrue(s.remoteBy != null, "still controlled by the player");
            // Reichweite 96 Bloecke, dazu 0,5 Toleranz.
            helper.assertTrue(maxDist[0] <= 96.5, "drone does not fly beyond the range (max "
                    + String.format("%.1f", maxDist[0]) + " of 96.0)");
            TestPlayers.remove(helper, p);
            helper.succeed();
        });
    }
}
