package com.selrino.defense;

import com.selrino.companion.PlayerDrone;
import com.selrino.companion.UnitGoals;

import java.util.EnumSet;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Drives the drone's movement for the station-related {@link PlayerDrone.Power power}
 * states: docked, landed, returning and patrolling.
 */
public class DroneStationGoal extends Goal {
    private final PlayerDrone drone;
    private int returnTicks;
    private int stuckTicks;
    private double climbBonus;
    private double cruiseY = Double.NaN;
    @Nullable private PlayerDrone.Power lastPower;

    public DroneStationGoal(PlayerDrone drone) {
        this.drone = drone;
        // Claims only the MOVE flag, so goals that only look around or pick targets keep running
        // alongside this one.
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // Remote body: the player's camera owns the movement, AI stays out.
        if (drone.unitState().remote(drone)) return false;
        return switch (drone.power()) {
            case DOCKED, RETURNING, LANDED -> true;
            case PATROL -> drone.getTarget() == null;   // a real objective kills the patrol
            default -> false;
        };
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Ticks on every game tick, so returnTicks counts real ticks: the 20 * 20 limit is 400
        // ticks, 20 seconds at 20 ticks per second.
        return true;
    }

    @Override
    public void start() {
        // Null makes the first tick treat the current power as a change, which clears any leftover
        // leg state.
        lastPower = null;
    }

    @Override
    public void tick() {
        // Any state change restarts the leg: returnTicks/stuckTicks belong to
        // the state that built them and must not leak into the next one.
        PlayerDrone.Power now = drone.power();
        if (now != lastPower) {
            lastPower = now;
            returnTicks = 0;
            stuckTicks = 0;
            climbBonus = 0.0;
            cruiseY = Double.NaN;
        }
        switch (now) {
            case DOCKED -> holdAtDock();
            case LANDED -> sink();
            case RETURNING -> returnHome();
            case PATROL -> patrol();
            default -> {}
        }
    }

    private void holdAtDock() {
        if (drone.station() == null) {
            drone.setPower(PlayerDrone.Power.FLYING);   // the station died
            return;
        }
        Vec3 dock = DroneBattery.dockPoint(drone.station());
        // The drone is pinned to the dock on every tick with zero velocity, so nothing can make it
        // drift off the pad while docked.
        drone.setPos(dock.x, dock.y, dock.z);
        drone.setDeltaMovement(Vec3.ZERO);
        drone.getMoveControl().setWantedPosition(dock.x, dock.y, dock.z, 0.0);
    }

    private void sink() {
        if (drone.onGround()) {
            drone.setDeltaMovement(Vec3.ZERO);
            drone.getMoveControl().setWantedPosition(drone.getX(), drone.getY(), drone.getZ(), 0.0);
        } else {
            // Aiming two blocks below at low speed gives a slow descent until the drone touches
            // ground.
            drone.getMoveControl().setWantedPosition(drone.getX(), drone.getY() - 2.0, drone.getZ(), 0.35);
        }
    }

    private void returnHome() {
        DroneStationBlockEntity station = DroneBattery.station(drone);
        if (station == null) {
            // No dock left: come back to the owner; nobody, park in place.
            Player owner = drone.owner();
            if (owner == null || owner.isSpectator()) return;
            Vec3 spot = UnitGoals.shoulderSpot(owner);
            // Beyond 24 blocks (576 squared) it teleports. Past 6 blocks (36 squared) it flies at
            // 1.6, otherwise at 1.0.
            if (drone.distanceToSqr(spot) > 24.0 * 24.0) drone.teleportTo(spot.x, spot.y, spot.z);
            else drone.getMoveControl().setWantedPosition(spot.x, spot.y, spot.z,
                    drone.distanceToSqr(spot) > 36.0 ? 1.6 : 1.0);
            return;
        }
        Vec3 dock = DroneBattery.dockPoint(station.getBlockPos());
        Vec3 pos = drone.position();
        returnTicks++;
        // Within 0.4 blocks the dock counts as reached.
        if (pos.distanceTo(dock) < 0.4) { dock(station, dock); return; }
        // Fly at a cruising altitude above the obstruction band, then descend
        // onto the deck column.
        if (returnTicks > 20 * 20 || stuckTicks > 60) {
            // Took too long or stuck too often: teleport onto the dock.
            drone.teleportTo(dock.x, dock.y, dock.z);
            dock(station, dock);
            return;
        }
        double horizontal = Math.sqrt(Mth.square(pos.x - dock.x) + Mth.square(pos.z - dock.z));
        // Cruise height is fixed once per leg at 3 above the higher of drone and dock. For
        // example, a drone at y 64 and a dock at y 70 give 73.
        if (Double.isNaN(cruiseY)) cruiseY = Math.max(pos.y, dock.y) + 3.0;
        double cruise = cruiseY + climbBonus;
        Vec3 want;
        // When far and more than 1.5 below cruise, it climbs straight up first. Otherwise it flies
        // level to the point above the dock, and within 1.5 blocks it drops onto the dock.
        if (horizontal > 1.5) want = pos.y < cruise - 1.5 && horizontal > 4.0
                ? new Vec3(pos.x, cruise, pos.z)
                : new Vec3(dock.x, cruise, dock.z);
        else want = dock;
        drone.getMoveControl().setWantedPosition(want.x, want.y, want.z, horizontal > 6.0 ? 1.4 : 0.7);
        drone.getLookControl().setLookAt(dock.x, dock.y, dock.z);
        if (drone.horizontalCollision) {
            // The bonus only grows during a leg, to at most 12. stuckTicks falls by one on each
            // free tick, so only collisions that keep happening reach 60.
            climbBonus = Math.min(12.0, climbBonus + 2.0);   // climb higher on every collision
            stuckTicks++;
        } else if (stuckTicks > 0) stuckTicks--;
    }

    private void dock(DroneStationBlockEntity station, Vec3 dock) {
        drone.setPos(dock.x, dock.y, dock.z);
        drone.setDeltaMovement(Vec3.ZERO);
        // The power change resets the leg on the next tick, and DOCKED keeps this goal active.
        drone.setPower(PlayerDrone.Power.DOCKED);
        drone.setTarget(null);
        drone.playSound(SoundEvents.IRON_TRAPDOOR_CLOSE, 0.7F, 1.4F);
        station.onDocked(drone);
    }

    private void patrol() {
        DroneStationBlockEntity station = DroneBattery.station(drone);
        if (station == null) {
            drone.setPower(PlayerDrone.Power.FLYING);   // orbiting with no pad is nonsense
            return;
        }
        Vec3 center = Vec3.atBottomCenterOf(station.getBlockPos());
        int r = station.radius();
        // Aim a little ahead of the drone's current angle on the ring (about
        // 3.2 blocks of arc, capped at 0.8 rad) so it keeps circling the station.
        double angle = Math.atan2(drone.getZ() - center.z, drone.getX() - center.x)
                + Math.min(0.8, 3.2 / r);
        // Height bobs 0.5 either side of 4.5 above the station, with a period of about 126 ticks
        // (2π / 0.05).
        Vec3 want = center.add(Math.cos(angle) * r, 4.5 + Math.sin(drone.tickCount * 0.05) * 0.5,
                Math.sin(angle) * r);
        drone.getMoveControl().setWantedPosition(want.x, want.y, want.z, 1.0);
        drone.getLookControl().setLookAt(want.x, want.y, want.z);
    }
}
