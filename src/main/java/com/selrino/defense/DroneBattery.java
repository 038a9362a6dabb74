package com.selrino.defense;

import com.selrino.companion.OwnedUnit;
import com.selrino.companion.PlayerDrone;
import com.selrino.companion.UnitLogic;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Shared battery facts and the drain/return cycle for player drones. */
public final class DroneBattery {
    private DroneBattery() {
    }

    public static final double PAD_TOP = 0.75;
    public static final double DOCK_HEIGHT = 0.4;
    public static final double PATROL_HEIGHT = 3.5;
    public static final double LAUNCH_FRACTION = 0.8;
    public static final int LAUNCH_ROUNDS = 20;
    /** A patrolling drone with this many rounds or fewer is dry and comes home. */
    public static final int RETURN_ROUNDS = 5;
    public static final double EMERGENCY_FRACTION = 0.25;
    /** Extra distance beyond the station radius a patrolling drone may chase a target. */
    public static final int LEASH = 8;

    public static int capacity() {
        return DefenseConfig.droneBattery();
    }

    /** Battery level at or below which a drone heads home. */
    public static int returnLevel() {
        // Rounded up. For example 3000 × 0.15 = 450, and with capacity 10 the result is 2, not
        // 1.5.
        return (int) Math.ceil(capacity() * DefenseConfig.droneReturnFraction());
    }

    /** Ticks of operation the given battery level lasts. */
    public static int ticksLeft(int battery) {
        // With the fallback 12 ticks per FE, 450 FE lasts 5400 ticks.
        return battery * DefenseConfig.droneDrainTicksPerFe();
    }

    /** m:ss readout of a battery level. */
    public static String timeLeft(int battery) {
        // At 20 ticks a second, 5400 ticks is 270 s, shown as "4:30".
        int seconds = ticksLeft(battery) / 20;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** Point above a station where its drone docks. */
    public static Vec3 dockPoint(net.minecraft.core.BlockPos station) {
        return Vec3.atBottomCenterOf(station)
                .add(0, 1.15, 0);
    }

    @Nullable
    public static DroneStationBlockEntity station(PlayerDrone drone) {
        BlockPos pos = drone.station();
        // A null stationDim counts as the drone's current dimension.
        if (pos == null
                || (drone.stationDim() != null && !drone.stationDim().equals(drone.level().dimension()))) {
            return null;
        }
        // Unloaded chunks are not read, so the block entity lookup below never loads one.
        if (!drone.level().isLoaded(pos)) {
            return null; // can't know yet
        }
        // A station that has been bound to another drone counts as none.
        return drone.level().getBlockEntity(pos) instanceof DroneStationBlockEntity be
                && drone.getUUID().equals(be.droneId()) ? be : null;
    }

    /** Whether the drone is flying or patrolling with battery left to fight. */
    public static boolean mayFight(PlayerDrone drone) {
        var p = drone.power();
        return (p == PlayerDrone.Power.FLYING || p == PlayerDrone.Power.PATROL)
                && drone.battery() > 0;
    }

    /** Whether the drone should hold its hover height: not while docked
     *  or landed, nor while returning close to its dock point. */
    public static boolean keepsHoverHeight(PlayerDrone drone) {
        var p = drone.power();
        if (p == PlayerDrone.Power.DOCKED || p == PlayerDrone.Power.LANDED) return false;
        // A returning drone holds its height until it is within four
        // blocks of the dock point.
        return p != PlayerDrone.Power.RETURNING
                || drone.station() == null
                || !(drone.position().distanceToSqr(dockPoint(drone.station())) < 16);
    }

    /** One server tick of battery life for a drone. */
    public static void tick(PlayerDrone drone) {
        // A loaded station in the same dimension that no longer knows
        // this drone counts as lost.
        BlockPos home = drone.station();
        boolean sameDim = drone.stationDim() == null
                || drone.stationDim().equals(drone.level().dimension());
        // Only a loaded station is judged. An unloaded chunk gives no answer, so the drone keeps
        // its link until the chunk loads.
        if (home != null && sameDim && drone.level().isLoaded(home) && station(drone) == null) {
            lostStation(drone);
        }
        // Read after lostStation, so the switch sees any change it made.
        var p = drone.power();
        switch (p) {
            // Clears the partial drain so it doesn't carry into the next flight.
            case DOCKED -> drone.setDrainTicks(0);
            // Landed: lift off again once there is charge.
            case LANDED -> {
                // LANDED is left only once something such as charge() raises the battery above
                // zero.
                if (drone.battery() > 0) {
                    drone.setPower(PlayerDrone.Power.FLYING);
                } else {
                    // Empty: end any remote session.
                    drone.unitState().remoteBy = null;
                }
            }
            // Covers every power state other than docked and landed.
            default -> {
                OwnedUnit.State s = drone.unitState();
                boolean boost = s.remote(drone) && s.boost;
                // Drain accumulates in tenths of a tick; boosting under
                // remote control drains faster.
                int ticks = drone.drainTicks() + (boost ? 16 : 10);
                int per = DefenseConfig.droneDrainTicksPerFe() * 10;
                if (ticks >= per) {
                    ticks -= per;
                    drone.setBattery(drone.battery() - 1);
                }
                drone.setDrainTicks(ticks);
                // The rest of the tick is skipped once the drone has landed.
                if (drone.battery() <= 0) {
                    land(drone);
                    return;
                }
                // Low battery, or a patroller out of rounds, heads home
                // unless already returning or under remote control.
                boolean low = drone.battery() <= returnLevel();
                boolean dry = p == PlayerDrone.Power.PATROL
                        && UnitLogic.rounds(drone) <= RETURN_ROUNDS;
                if ((low || dry) && p != PlayerDrone.Power.RETURNING && !s.remote(drone)) {
                    startReturn(drone);
                } else if (p == PlayerDrone.Power.RETURNING && !low && station(drone) == null) {
                    // No station to return to and charge to spare: fly free.
                    drone.setPower(PlayerDrone.Power.FLYING);
                }
                if (p == PlayerDrone.Power.PATROL) leash(drone);
            }
        }
    }

    /** Drops a patroller's target once it is further than the station
     *  radius plus {@link #LEASH} from the station. */
    static void leash(PlayerDrone drone) {
        DroneStationBlockEntity station = station(drone);
        LivingEntity target = drone.getTarget();
        if (station == null || target == null) {
            return;
        }
        // Only horizontal distance counts and height is ignored. With radius 24 the reach is 32,
        // so the limit is 1024 squared blocks.
        double reach = station.radius() + LEASH;
        var center = Vec3.atBottomCenterOf(station.getBlockPos());
        if (Mth.square(target.getX() - center.x) + Mth.square(target.getZ() - center.z)
                > reach * reach) {
            drone.setTarget(null);
        }
    }

    /** Puts a docked, returning or patrolling drone with charge back into free flight. */
    public static void resume(PlayerDrone drone) {
        var p = drone.power();
        // A landed drone never resumes here, and neither does a drone with an empty battery.
        if ((p == PlayerDrone.Power.DOCKED || p == PlayerDrone.Power.RETURNING
                || p == PlayerDrone.Power.PATROL) && drone.battery() > 0) {
            drone.setPower(PlayerDrone.Power.FLYING);
        }
    }

    /** Calls the drone back to its station. Returns false, telling the
     *  player why, if it can't go. */
    public static boolean sendHome(PlayerDrone drone, @Nullable Player messenger) {
        // Checks run in order: empty battery, then no station. A station that is unloaded, in
        // another dimension or bound to another drone is reported as unloaded.
        if (drone.battery() <= 0) {
            if (messenger != null) {
                messenger.displayClientMessage(
                        Component.translatable("message.selrino.battery.empty"), true);
            }
            return false;
        }
        if (drone.station() == null) {
            if (messenger != null) {
                messenger.displayClientMessage(
                        Component.translatable("message.selrino.station.none"), true);
            }
            return false;
        }
        if (station(drone) == null) {
            if (messenger != null) {
                messenger.displayClientMessage(
                        Component.translatable("message.selrino.station.unloaded"), true);
            }
            return false;
        }
        // A recall ends any remote session.
        drone.unitState().remoteBy = null;
        // A docked drone stays put.
        if (drone.power() != PlayerDrone.Power.DOCKED) {
            // A docked drone is left in place, but the call still returns true.
            startReturn(drone);
        }
        return true;
    }

    /** Sends the drone home, dropping its target. */
    public static void startReturn(PlayerDrone drone) {
        drone.setPower(PlayerDrone.Power.RETURNING);
        drone.setTarget(null);
        drone.setAiming(false);
    }

    /** Battery out: the drone lands, dropping its target and any remote session. */
    public static void land(PlayerDrone drone) {
        drone.setPower(PlayerDrone.Power.LANDED);
        drone.setTarget(null);
        drone.setAiming(false);
        drone.unitState().remoteBy = null;
    }

    /** The station is gone or no longer knows the drone: forget it, guard
     *  above where it stood, tell the owner, and fly free unless landed. */
    public static void lostStation(PlayerDrone drone) {
        // Read before the link is cleared. The drone then guards two blocks above the old station.
        BlockPos last = drone.station();
        drone.setStation(null, null);
        if (last != null) {
            drone.unitState().mode = com.selrino.companion.OwnedUnit.Mode.GUARD;
            drone.unitState().guardPos = last.above(2);
            Player owner = drone.owner();
            if (owner != null) {
                owner.displayClientMessage(
                        Component.translatable("message.selrino.station.lost",
                                last.getX(), last.getY(), last.getZ()), false);
            }
        }
        // A landed drone stays landed.
        if (drone.power() != PlayerDrone.Power.LANDED) {
            drone.setPower(PlayerDrone.Power.FLYING);
        }
    }

    /** Makes the drone's station forget it. */
    public static void leaveStation(PlayerDrone drone) {
        // Only a station still bound to this drone is told to forget it.
        DroneStationBlockEntity be = station(drone);
        if (be != null) {
            be.forget(drone);
        }
    }

    /** Adds up to amount to the drone's battery; returns what it took. */
    public static int charge(PlayerDrone drone, int amount) {
        // Room can go negative if the battery is above the current capacity, and then nothing is
        // taken. Example: capacity 3000, battery 2990, amount 50 gives 10.
        int room = capacity() - drone.battery();
        int took = Math.max(0, Math.min(room, amount));
        if (took > 0) {
            drone.setBattery(drone.battery() + took);
        }
        return took;
    }
}
