/*
 * Server GameTests for combat drones and their stations: battery drain in flight, landing when
 * empty, emergency battery recharge, battery kept in the kit across pickup and redeploy, charging
 * pads, guard stations with ammo refill and patrol, return at the low threshold, controller status
 * and commands, and break permissions. Three helpers build the fixtures: station() places and
 * claims a station block with a preset buffer, drone() deploys a flying drone from a built kit,
 * and docked() deploys through the station the way a player's right-click does. A station must
 * exist and be claimed before docked() can use it. Each test then schedules checks with
 * runAfterDelay or polls with succeedWhen, and removes every survival player it created before it
 * finishes.
 */
package com.selrino.gametest;

import com.selrino.companion.CompanionNetwork;
import com.selrino.companion.DroneControllerItem;
import com.selrino.companion.OwnedUnit;
import com.selrino.companion.PlayerDrone;
import com.selrino.companion.UnitLogic;
import com.selrino.defense.DefenseRegistry;
import com.selrino.defense.DroneBattery;
import com.selrino.defense.DroneStationBlock;
import com.selrino.defense.DroneStationBlockEntity;
import com.selrino.defense.EmergencyBatteryItem;
import com.selrino.defense.TurretBlockEntity;
import com.selrino.defense.TurretHead;
import com.selrino.registry.Companions;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** GameTests fuer Drohnen-Station, Akku inkl. Notakku und Kits. */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class StationGameTests {
    /** Standard-Position der Station. */
    static final BlockPos STATION = new BlockPos(4, 2, 4);

    /** Setzt eine Station (Ladepad oder Guard-Station) auf die Platform, gehoert `owner`. */
    static DroneStationBlockEntity station(GameTestHelper helper, ServerPlayer owner, boolean guard) {
        // Delegates with the default position STATION, so single-station tests all share the same
        // spot on the platform.
        return station(helper, owner, guard, STATION);
    }

    /** Wie oben, aber an frei waehlbarer Position; der Puffer wird gefuellt. */
    static DroneStationBlockEntity station(GameTestHelper helper, ServerPlayer owner, boolean guard, BlockPos rel) {
        // Template-relative coordinates become world coordinates, because setBlockAndUpdate and
        // getBlockEntity take absolute positions.
        BlockPos abs = helper.absolutePos(rel);
        // The guard flag picks the guard-station block, otherwise the charger block. The tests
        // expect the two to behave differently, for example in auto switch defaults and ammo
        // refill.
        helper.getLevel().setBlockAndUpdate(abs, (guard ? DefenseRegistry.DRONE_GUARD_STATION_BLOCK
                : DefenseRegistry.DRONE_CHARGER_BLOCK).get().defaultBlockState());
        // The cast assumes the placed block's entity is a DroneStationBlockEntity. The next
        // assertion fails the test on a null entity or a wrong guard flag before claim() could
        // throw.
        DroneStationBlockEntity be = (DroneStationBlockEntity) helper.getLevel().getBlockEntity(abs);
        helper.assertTrue(be != null && be.guard() == guard, "station placed");
        // Binds the station to owner. Ownership checks such as stationBreakOnlyOwnerOrAllies and
        // the docking in docked() rely on this claim.
        be.claim(owner);
        // Presets the energy buffer to 30000 FE so charging has a source.
        // droneChargerFillsKitAndDrone measures how much this buffer drops.
        be.energy().setStoredForSync(30000);
        return be;
    }

    /** Setzt eine fliegende Combat-Drohne mit AK und, falls `rounds` > 0, Munition aus. */
    static PlayerDrone drone(GameTestHelper helper, ServerPlayer owner, Vec3 rel, int rounds) {
        // Builds a combat drone kit holding the AK from TurretGameTests.ak(0). A rifle round stack
        // is added only when rounds is positive; otherwise the extra-items array is empty, so no
        // zero-count stack reaches the kit.
        ItemStack kit = CompanionGameTests.kit(new ItemStack(Companions.COMBAT_DRONE.get()),
                TurretGameTests.ak(0), rounds > 0 ? new ItemStack[]{TurretGameTests.rifleRounds(rounds)} : new ItemStack[0]);
        // The kit carries no battery component, and droneBatteryDrainsInFlight shows that such a
        // kit deploys with a full battery.
        return UnitLogic.deploy(Companions.PLAYER_DRONE.get(), helper.getLevel(), helper.absoluteVec(rel), 0f, owner, kit);
    }

    /** Setzt eine Drohne auf die Station, wie der Spieler es tut: Kit in die Hand, rechts klicken. */
    static PlayerDrone docked(GameTestHelper helper, ServerPlayer owner, DroneStationBlockEntity be,
                              int rounds, int battery) {
        // Same kit layout as drone(), but it goes through the station instead of being deployed
        // directly.
        ItemStack kit = CompanionGameTests.kit(new ItemStack(Companions.COMBAT_DRONE.get()),
                TurretGameTests.ak(0), rounds > 0 ? new ItemStack[]{TurretGameTests.rifleRounds(rounds)} : new ItemStack[0]);
        // The battery component on the kit sets the starting charge of the drone that the station
        // deploys.
        kit.set(DefenseRegistry.DRONE_BATTERY.get(), battery);
        // useItem reads the main hand, so the kit must be placed there first; this mirrors a
        // player right-clicking the station.
        owner.setItemInHand(InteractionHand.MAIN_HAND, kit);
        be.useItem(owner, InteractionHand.MAIN_HAND);
        // The station keeps a reference to the drone it deployed. The checks below require it to
        // be docked and the kit to be used up, so every caller starts from a docked drone.
        PlayerDrone d = be.drone();
        helper.assertTrue(d != null, "drone deployed at the station");
        helper.assertValueEqual(d.power(), PlayerDrone.Power.DOCKED, "deployed docked");
        helper.assertTrue(owner.getMainHandItem().isEmpty(), "kit used up");
        return d;
    }

    /** Im Flug verbraucht die Drohne 1 FE alle 12 Ticks. */
    @GameTest(template = "platform_tall", timeoutTicks = 200)
    public static void droneBatteryDrainsInFlight(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        PlayerDrone d = drone(helper, owner, new Vec3(4.5, 4, 4.5), 0);
        // The kit built by drone() has no battery data, so the starting value is compared with the
        // full capacity.
        int full = DroneBattery.capacity();
        helper.assertValueEqual(d.battery(), full, "a kit without battery data counts as full");

        // At 1 FE per 12 ticks, 130 ticks gives 130/12 ≈ 10.8, so 10 FE are expected. The 9 to 11
        // window allows for the tick on which draining starts.
        helper.runAfterDelay(130, () -> {
            int used = full - d.battery();
            helper.assertTrue(used >= 9 && used <= 11,
                    "1 FE per 12 ticks in flight, used " + used);
            helper.assertValueEqual(d.power(), PlayerDrone.Power.FLYING, "still flying");
            TestPlayers.remove(helper, owner);
            helper.succeed();
        });
    }

    /** Geht der Akku aus, setzt die Drohne auf dem Boden auf und wartet - kein Kämpfen, kein Verschwinden. Nur das Notakku holt sie hoch. */
    @GameTest(template = "platform_tall", timeoutTicks = 200)
    public static void droneLandsAtZeroAndWaits(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        // The drone starts armed with 10 rounds, so the later refusal of a target comes from the
        // lack of power, not from a lack of ammo.
        PlayerDrone d = drone(helper, owner, new Vec3(4.5, 5, 4.5), 10);
        // One FE left, so a single drain step (at most 12 ticks) empties it well before the
        // 20-tick check.
        d.setBattery(1);

        helper.runAfterDelay(20, () -> {
            helper.assertValueEqual(d.battery(), 0, "battery drained");
            helper.assertValueEqual(d.power(), PlayerDrone.Power.LANDED, "landed at 0 %");

            // Ohne Strom kein Ziel: ein gesetzter Gegner wird ignoriert.
            Husk husk = (Husk) helper.spawn(EntityType.HUSK, new net.minecraft.core.BlockPos(1, 2, 1));
            d.setTarget(husk);
            helper.assertTrue(d.getTarget() == null, "no fighting without power");
            // The husk is removed so it cannot affect the following checks while the drone sinks.
            husk.discard();

            // Nach der Landung sinkt sie auf die Platform.
            helper.runAfterDelay(80, () -> {
                helper.assertTrue(d.isAlive(), "waits, does not despawn");
                // Accepts either ground contact or a height below relative y 3.2, so the check
                // does not depend on exactly how the drone settles.
                helper.assertTrue(d.onGround() || d.getY() < helper.absoluteVec(new Vec3(0, 3.2, 0)).y,
                        "sank to the ground");
                helper.assertValueEqual(d.battery(), 0, "nothing drains while landed");

                ItemStack pack = new ItemStack(DefenseRegistry.EMERGENCY_BATTERY.get());
                owner.setItemInHand(InteractionHand.MAIN_HAND, pack);
                // Applies the pack to the drone as a right-click on the entity would, with the
                // pack in the owner's main hand.
                pack.interactLivingEntity(owner, d, InteractionHand.MAIN_HAND);
                // From 0 the battery must equal exactly the pack's charge, so nothing else adds
                // energy while the drone is landed.
                helper.assertValueEqual(d.battery(), EmergencyBatteryItem.charge(), "emergency battery gives a quarter");
                helper.assertTrue(owner.getMainHandItem().isEmpty(), "single use");

                // Und sie hebt wieder ab.
                helper.runAfterDelay(2, () -> {
                    helper.assertValueEqual(d.power(), PlayerDrone.Power.FLYING, "takes off again");
                    TestPlayers.remove(helper, owner);
                    helper.succeed();
                });
            });
        });
    }

    /** Voller Akku an einer Drohne: das Item bleibt in der Hand, es wird nichts verschwendet. */
    @GameTest(template = "platform")
    public static void emergencyBatteryOnFullDroneKeepsItem(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        PlayerDrone d = drone(helper, owner, new Vec3(4.5, 3, 4.5), 0);
        ItemStack pack = new ItemStack(DefenseRegistry.EMERGENCY_BATTERY.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, pack);
        // A drone deployed from the kit starts full, so this first use must leave the one item in
        // the hand.
        pack.interactLivingEntity(owner, d, InteractionHand.MAIN_HAND);
        helper.assertValueEqual(owner.getMainHandItem().getCount(), 1, "full battery: item kept");

        // Teilweise entladen: jetzt wird aufgeladen, aber nie mehr als die Kapazitaet.
        d.setBattery(DroneBattery.capacity() - 100);
        // Uses the same pack stack again, which is still in the hand because the first use did not
        // consume it.
        pack.interactLivingEntity(owner, d, InteractionHand.MAIN_HAND);
        helper.assertValueEqual(d.battery(), DroneBattery.capacity(), "capped at capacity");
        helper.assertTrue(owner.getMainHandItem().isEmpty(), "used up");
        TestPlayers.remove(helper, owner);
        helper.succeed();
    }

    /** Der Akkustand muss über Einsammeln und Neu-Ausrollen erhalten bleiben (Kit-Data) - sowohl teilgeladen als auch leer. */
    @GameTest(template = "platform")
    public static void batterySurvivesPickupAndRedeploy(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        PlayerDrone d = drone(helper, owner, new Vec3(4.5, 3, 4.5), 12);
        // An arbitrary partial value, so the kit round-trip is checked against a number that is
        // neither full nor empty.
        d.setBattery(1234);
        // kitOf builds the item from the drone's current state, so the battery component must
        // reflect the value set above.
        ItemStack kit = UnitLogic.kitOf(d);
        helper.assertValueEqual(kit.get(DefenseRegistry.DRONE_BATTERY.get()), 1234, "kit carries the battery");
        helper.assertTrue(kit.isBarVisible(), "kit shows a battery bar when not full");

        // discard() removes the drone without the normal pickup path; only the kit built above
        // carries the state forward.
        d.discard(); // simuliert Einsammeln
        PlayerDrone again = UnitLogic.deploy(Companions.PLAYER_DRONE.get(), helper.getLevel(),
                helper.absoluteVec(new Vec3(2.5, 3, 2.5)), 0f, owner, kit);
        // The redeployed drone must get exactly the kit's value back, not a full battery.
        helper.assertValueEqual(again.battery(), 1234, "packing up does not recharge");

        // Mit leerem Akku wird sie gelandet statt fliegend ausgerollt.
        ItemStack empty = UnitLogic.kitOf(again);
        // A kit with 0 FE must produce a drone that starts LANDED rather than flying.
        empty.set(DefenseRegistry.DRONE_BATTERY.get(), 0);
        again.discard();
        PlayerDrone dead = UnitLogic.deploy(Companions.PLAYER_DRONE.get(), helper.getLevel(),
                helper.absoluteVec(new Vec3(2.5, 3, 2.5)), 0f, owner, empty);
        helper.assertValueEqual(dead.power(), PlayerDrone.Power.LANDED, "an empty kit deploys a landed drone");
        TestPlayers.remove(helper, owner);
        helper.succeed();
    }

    /** Das Ladepad laedt das Kit und die gedockte Drohne gleichzeitig, immer nur aus dem Puffer, und leuchtet dabei. */
    @GameTest(template = "platform", timeoutTicks = 120)
    public static void droneChargerFillsKitAndDrone(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        DroneStationBlockEntity be = station(helper, owner, false);
        // Docks a drone on a charger with 100 FE and no rounds.
        PlayerDrone d = docked(helper, owner, be, 0, 100);

        // Ein zweites, entladenes Kit im Kit-Slot - das muss parallel laden.
        ItemStack kit = new ItemStack(Companions.COMBAT_DRONE.get());
        // The second kit starts at 0 FE, so all of its charge counts as gain and can be compared
        // with the drone's gain.
        kit.set(DefenseRegistry.DRONE_BATTERY.get(), 0);
        be.kit().setStackInSlot(0, kit);
        // Baseline for the buffer. Every FE that the kit and the drone gain must appear as a drop
        // here.
        int energyBefore = be.energy().getEnergyStored();

        helper.runAfterDelay(20, () -> {
            int kitBattery = DroneStationBlockEntity.kitBattery(be.kit().getStackInSlot(0));
            int gained = d.battery() - 100;
            // Twenty ticks at 10 FE per tick would give 200 FE; the 150 to 220 window allows for
            // ticks before charging starts.
            helper.assertTrue(kitBattery >= 10 * 15 && kitBattery <= 10 * 22,
                    "kit charges with 10 FE per tick: " + kitBattery);
            helper.assertTrue(gained >= 10 * 15 && gained <= 10 * 22,
                    "docked drone charges with 10 FE per tick: " + gained);
            // The buffer drop must equal the combined gain exactly, so neither the kit nor the
            // drone is charged from anywhere else.
            helper.assertValueEqual(energyBefore - be.energy().getEnergyStored(), kitBattery + gained,
                    "every FE comes from the buffer");

            // CHARGING is a block state property of the station block and is expected to be true
            // while energy flows.
            helper.assertTrue(helper.getLevel().getBlockState(be.getBlockPos())
                    .getValue(DroneStationBlock.CHARGING), "pad lights up while charging");
            // drainTicks at 0 shows that the flight drain counter does not advance while the drone
            // is docked.
            helper.assertValueEqual(d.drainTicks(), 0, "docked drones do not drain");
            TestPlayers.remove(helper, owner);
            helper.succeed();
        });
    }

    /** Rueckflug bei 15 % und Andocken an der Station. */
    @GameTest(template = "platform_tall", timeoutTicks = 600)
    public static void droneReturnsAtFifteenPercentAndDocks(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        DroneStationBlockEntity be = station(helper, owner, false);
        // Starts the drone away from the station so it has to fly to the dock point.
        PlayerDrone d = drone(helper, owner, new Vec3(1.5, 4, 1.5), 0);
        be.link(d);
        // Setting the battery exactly to returnLevel checks that the threshold itself already
        // triggers the return.
        d.setBattery(DroneBattery.returnLevel()); // genau 15 %

        helper.runAfterDelay(2, () ->
                helper.assertValueEqual(d.power(), PlayerDrone.Power.RETURNING, "15 %: back to the station"));

        // succeedWhen retries the block each tick until it passes or the 600-tick timeout ends,
        // because the flight time varies.
        helper.succeedWhen(() -> {
            helper.assertValueEqual(d.power(), PlayerDrone.Power.DOCKED, "docked");
            Vec3 dock = DroneBattery.dockPoint(be.getBlockPos());
            // The drone must hold within 0.3 blocks of the dock point computed from the station
            // position.
            helper.assertTrue(d.position().distanceTo(dock) < 0.3, "hovers on the dock point");
            // A charge above returnLevel proves that charging started after docking.
            helper.assertTrue(d.battery() > DroneBattery.returnLevel(), "charging after docking");
            TestPlayers.remove(helper, owner);
        });
    }

    /** Der Heimflug bleibt auf niedriger Reisehoehe. */
    @GameTest(template = "platform_wide", timeoutTicks = 400, batch = "station_return")
    public static void returnFlightKeepsCruiseAltitude(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        // Station near one corner of the wide platform and the drone near the other, so the trip
        // home is long enough to measure cruise height.
        DroneStationBlockEntity be = station(helper, owner, false, new net.minecraft.core.BlockPos(3, 2, 3));
        PlayerDrone d = drone(helper, owner, new Vec3(16.5, 5, 16.5), 0);
        be.link(d);
        d.setBattery(DroneBattery.returnLevel());

        // Absolute y of relative height 2, used as the floor the flight height is measured from.
        double floor = helper.absoluteVec(new Vec3(0, 2, 0)).y;
        // A one-element array so the per-tick lambda can update the maximum; lambdas may only
        // capture effectively final locals.
        double[] maxHeight = new double[1];
        // onEachTick records the highest point over the whole flight, not just at the end.
        helper.onEachTick(() -> maxHeight[0] = Math.max(maxHeight[0], d.getY() - floor));

        helper.succeedWhen(() -> {
            helper.assertValueEqual(d.power(), PlayerDrone.Power.DOCKED, "docked at home");
            // The maximum height is checked only once the drone is docked, so the whole trip is
            // covered.
            helper.assertTrue(maxHeight[0] < 10.0,
                    "cruise altitude stays low: max " + maxHeight[0]);
            TestPlayers.remove(helper, owner);
        });
    }

    /** Eine gedockte Drohne bleibt auf dem Dock-Punkt, die Schwebehoehe drueckt sie nicht vom Pad weg. */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void dockedDroneIgnoresHoverHeight(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        // A guard station with a drone at 100 FE, so the drone should stay docked and charge
        // during the wait.
        DroneStationBlockEntity be = station(helper, owner, true);
        PlayerDrone d = docked(helper, owner, be, 0, 100);
        // Flipping auto on a guard station is meant to keep hover height logic from acting on the
        // docked drone.
        be.handleButton(owner, 3); // Knopf 3: Auto-Schalter umlegen
        helper.runAfterDelay(60, () -> {
            Vec3 dock = DroneBattery.dockPoint(be.getBlockPos());
            helper.assertValueEqual(d.power(), PlayerDrone.Power.DOCKED, "still docked");
            // A tolerance of 0.02 blocks, so even a small hover push away from the pad fails the
            // test.
            helper.assertTrue(Math.abs(d.getY() - dock.y) < 0.02,
                    "no hover push away from the pad: dy=" + (d.getY() - dock.y));
            TestPlayers.remove(helper, owner);
            helper.succeed();
        });
    }

    /** Mit Auto-Schalter aus bleibt die Drohne nach dem Fuellen gedockt; mit Schalter an geht sie zurueck an ihre Aufgabe. */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void chargerAutoResumesWhenFull(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        DroneStationBlockEntity be = station(helper, owner, false);
        // A charger starts with auto off.
        helper.assertTrue(!be.auto(), "charger: stays docked by default");
        // Fast voll: nach wenigen Ticks ist der Akku gefuellt.
        PlayerDrone d = docked(helper, owner, be, 0, DroneBattery.capacity() - 20);
        helper.runAfterDelay(10, () -> {
            helper.assertValueEqual(d.power(), PlayerDrone.Power.DOCKED, "auto off: stays docked when full");
            // Flips auto on while the drone is full and docked; three ticks later it must have
            // left.
            be.handleButton(owner, 3); // Knopf 3: Auto-Schalter
            helper.runAfterDelay(3, () -> {
                helper.assertValueEqual(d.power(), PlayerDrone.Power.FLYING, "auto on: back to its task when full");
                // Each launch from the station increments flights(); one launch is expected here.
                helper.assertValueEqual(be.flights(), 1, "counted as a flight");
                TestPlayers.remove(helper, owner);
                helper.succeed();
            });
        });
    }

    /** Guard-Station fuellt die Drohnenmunition direkt nach und nimmt sie aus dem Vorrat. */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void guardStationRefillsAmmoFromBuffer(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        DroneStationBlockEntity be = station(helper, owner, true);
        // Supply slot 0 holds 64 rounds, the source for the refill.
        be.supply().setStackInSlot(0, TurretGameTests.rifleRounds(64));
        // Button 3 flips the guard station's auto switch before docking.
        be.handleButton(owner, 3);
        PlayerDrone d = docked(helper, owner, be, 10, DroneBattery.capacity());
        helper.succeedWhen(() -> {
            int rounds = UnitLogic.rounds(d);
            // 10 starting rounds refilled to 60 means 50 were moved.
            helper.assertValueEqual(rounds, 60, "refilled to 60 rounds");
            // 60 in the drone plus 14 left in the supply equals the 74 rounds present at the start
            // (10 + 64), so no round is created or lost.
            helper.assertValueEqual(rounds + be.supply().getStackInSlot(0).getCount(), 74,
                    "taken from the supply, none lost");
            TestPlayers.remove(helper, owner);
        });
    }

    /** Guard-Station: laedt bis 80 %, startet mit genug Munition die Patrouille, kehrt bei 15 % zurueck und dockt wieder an. */
    @GameTest(template = "platform_tall", timeoutTicks = 600)
    public static void guardStationAutoCycle(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        DroneStationBlockEntity be = station(helper, owner, true);
        // Launch threshold as 80 % of capacity, rounded up, matching the test's stated charge
        // target.
        int launchAt = (int) Math.ceil(DroneBattery.capacity() * 0.8);
        // Starts 40 FE under the threshold with 30 rounds. The assertions expect it to still be
        // docked at tick 2 and on patrol by tick 12.
        PlayerDrone d = docked(helper, owner, be, 30, launchAt - 40);
        helper.runAfterDelay(2, () ->
                helper.assertValueEqual(d.power(), PlayerDrone.Power.DOCKED, "below 80 %: charging"));
        helper.runAfterDelay(12, () -> {
            helper.assertValueEqual(d.power(), PlayerDrone.Power.PATROL, "80 % and 30 rounds: patrol");
            helper.assertValueEqual(be.flights(), 1, "flight counted");
            // Forcing the battery to returnLevel during the patrol must send the drone back within
            // four ticks.
            d.setBattery(DroneBattery.returnLevel());
        });
        helper.runAfterDelay(16, () ->
                helper.assertValueEqual(d.power(), PlayerDrone.Power.RETURNING, "15 %: back"));
        helper.succeedWhen(() -> {
            // flights() at 1 or more and DOCKED together confirm the full cycle ran.
            helper.assertTrue(be.flights() >= 1 && d.power() == PlayerDrone.Power.DOCKED,
                    "docked again after the patrol");
            TestPlayers.remove(helper, owner);
        });
    }

    /** Guard-Station schickt die Drohne auf eine runde Patrouille um die Station. */
    @GameTest(template = "platform_wide", timeoutTicks = 300, batch = "station_patrol")
    public static void guardStationPatrolCircles(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        // Station in the middle of the wide platform so a radius-8 circle fits on it.
        DroneStationBlockEntity be = station(helper, owner, true, new net.minecraft.core.BlockPos(10, 2, 10));
        for (int i = 0; i < 4; i++) {
            // Four presses of button 4 must add up to a radius of 8, as the assertion below
            // checks.
            be.handleButton(owner, 4); // Knopf 4: Radius groesser
        }
        helper.assertValueEqual(be.radius(), 8, "radius 8");
        PlayerDrone d = docked(helper, owner, be, 30, DroneBattery.capacity());

        // Center of the patrol circle: the bottom center of the station block.
        Vec3 c = Vec3.atBottomCenterOf(be.getBlockPos());
        // Alle 10 Ticks wird der Zustand fuer die Fehlermeldung mitgeschrieben; gemessen wird der Winkel
        // zwischen Tick 60 und Tick 160.
        double[] start = new double[1];
        StringBuilder trace = new StringBuilder();
        // Samples run every 10 ticks from 0 to 160 (17 in total); `at` copies the loop variable
        // because the lambda needs an effectively final value.
        for (int tick = 0; tick <= 160; tick += 10) {
            int at = tick;
            helper.runAfterDelay(tick, () -> {
                // Horizontal distance only, since patrol height is checked separately.
                double dist = Math.sqrt((d.getX() - c.x) * (d.getX() - c.x) + (d.getZ() - c.z) * (d.getZ() - c.z));
                StringBuilder goals = new StringBuilder();
                // Collects the class names of running goals so a failure message shows what the
                // drone was doing.
                d.goalSelector.getAvailableGoals().forEach(g -> {
                    if (g.isRunning()) {
                        goals.append(g.getGoal().getClass().getSimpleName()).append('/');
                    }
                });
                // Locale.ROOT keeps the decimal point fixed regardless of the server locale.
                trace.append(String.format(java.util.Locale.ROOT, " t%d:%s d=%.1f y=%.1f v=%.3f goals=%s tgt=%s;",
                        at, d.power(), dist, d.getY() - c.y, d.getDeltaMovement().length(),
                        goals, d.getTarget() == null ? "-" : d.getTarget().getType().toShortString()));
            });
        }
        helper.runAfterDelay(60, () -> {
            helper.assertValueEqual(d.power(), PlayerDrone.Power.PATROL, "on patrol");
            // Start angle around the center at tick 60, when the drone must already be on patrol.
            start[0] = Math.atan2(d.getZ() - c.z, d.getX() - c.x);
        });
        helper.runAfterDelay(160, () -> {
            double now = Math.atan2(d.getZ() - c.z, d.getX() - c.x);
            // atan2 of sin and cos wraps the difference into [-π, π], so crossing the ±180° seam
            // counts correctly. For example, a start at 170° and an end at -170° gives 20°, not
            // 340°.
            double turned = Math.abs(Math.atan2(Math.sin(now - start[0]), Math.cos(now - start[0])));
            double dist = Math.sqrt((d.getX() - c.x) * (d.getX() - c.x) + (d.getZ() - c.z) * (d.getZ() - c.z));
            // More than 60° of arc in the 100 ticks between the two measurements.
            helper.assertTrue(turned > Math.PI / 3.0,
                    "moved along the circle: " + Math.toDegrees(turned) + " degrees in 100 ticks");
            // Distance between 5 and 11 around the radius of 8; the sampled trace is appended to
            // explain a failure.
            helper.assertTrue(dist > 5.0 && dist < 11.0, "stays near the radius: " + dist + trace);
            helper.assertTrue(d.getY() - c.y > 2.5, "patrols above the ground: " + (d.getY() - c.y));
            TestPlayers.remove(helper, owner);
            helper.succeed();
        });
    }

    /** Mit zu wenig Munition bleibt die Drohne trotz vollem Akku gedockt, der Zeitplan meldet das Warten auf Munition. */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void guardStationWaitsForAmmo(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        DroneStationBlockEntity be = station(helper, owner, true);
        // Full battery but only 5 rounds; guardStationAutoCycle shows that 30 rounds are enough to
        // launch.
        PlayerDrone d = docked(helper, owner, be, 5, DroneBattery.capacity());
        helper.runAfterDelay(30, () -> {
            helper.assertValueEqual(d.power(), PlayerDrone.Power.DOCKED, "too few rounds: stays docked");
            // Menu-Datenfeld 12: Zeitplan-Status, -2 = wartet auf Munition
            helper.assertValueEqual(be.data().get(12), -2, "schedule says: waiting for ammo");
            TestPlayers.remove(helper, owner);
            helper.succeed();
        });
    }

    /** Ein Bewachen-Befehl an anderer Stelle setzt guardPos, der Stations-Anker bleibt erhalten. */
    @GameTest(template = "platform", timeoutTicks = 60)
    public static void guardStationAnchorIsNotGuardPos(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        DroneStationBlockEntity be = station(helper, owner, true);
        PlayerDrone d = docked(helper, owner, be, 30, DroneBattery.capacity());

        ItemStack controller = new ItemStack(Companions.DRONE_CONTROLLER.get());
        // Linking the controller to the drone lets CompanionNetwork.command address it by UUID.
        DroneControllerItem.link(controller, d);
        // Moves the drone off the pad so the guard position from the command cannot coincide with
        // the station position.
        d.teleportTo(d.getX() + 2.0, d.getY() + 1.0, d.getZ());
        // Befehl 1: Bewachen
        helper.assertTrue(CompanionNetwork.command(owner, d.getUUID(), 1, controller), "guard command");
        // The station anchor stays unchanged by the guard command.
        helper.assertValueEqual(d.station(), be.getBlockPos(), "guarding elsewhere keeps the station anchor");
        // guardPos is a separate field of the unit state and must not be set to the station
        // position.
        helper.assertTrue(!d.unitState().guardPos.equals(be.getBlockPos()), "guardPos is its own field");
        helper.assertValueEqual(d.power(), PlayerDrone.Power.FLYING, "a command takes it off the pad");
        TestPlayers.remove(helper, owner);
        helper.succeed();
    }

    /** Faellt die Heimat-Station weg, verliert die Drohne den Link und bewacht den letzten Anker. */
    @GameTest(template = "platform", timeoutTicks = 60)
    public static void lostStationFallsBackToGuard(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        DroneStationBlockEntity be = station(helper, owner, true);
        BlockPos pos = be.getBlockPos();
        PlayerDrone d = docked(helper, owner, be, 30, DroneBattery.capacity());
        // Replaces the station block with air, so the drone's home disappears while it is docked.
        helper.getLevel().setBlockAndUpdate(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
        helper.runAfterDelay(2, () -> {
            helper.assertTrue(d.station() == null, "station link dropped");
            helper.assertValueEqual(d.unitState().mode, OwnedUnit.Mode.GUARD, "guards");
            // The fallback guard position is two blocks above the former station position.
            helper.assertValueEqual(d.unitState().guardPos, pos.above(2), "at the last anchor");
            helper.assertValueEqual(d.power(), PlayerDrone.Power.FLYING, "flies again");
            TestPlayers.remove(helper, owner);
            helper.succeed();
        });
    }

    /** Packt der Spieler eine gedockte Drohne ein, vergisst die Station sie; das Kit behaelt den Akkustand. */
    @GameTest(template = "platform", timeoutTicks = 40)
    public static void pickingUpDockedDroneFreesTheStation(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        DroneStationBlockEntity be = station(helper, owner, false);
        PlayerDrone d = docked(helper, owner, be, 10, 1500);
        // pickUp is the normal pickup path, unlike the discard() used in
        // batterySurvivesPickupAndRedeploy.
        UnitLogic.pickUp(d, owner);
        // The station's stored drone id must be cleared once the drone is packed up.
        helper.assertTrue(be.droneId() == null, "the station forgets a packed-up drone");
        helper.assertTrue(!findKit(owner).isEmpty(), "kit in the inventory");
        helper.assertValueEqual(DroneStationBlockEntity.kitBattery(findKit(owner)), 1500, "kit keeps the battery");
        TestPlayers.remove(helper, owner);
        helper.succeed();
    }

    /**
     * Scans every inventory slot and returns the first combat drone kit found, or ItemStack.EMPTY
     * when there is none, so callers can test with isEmpty().
     */
    static net.minecraft.world.item.ItemStack findKit(ServerPlayer p) {
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            if (p.getInventory().getItem(i).is(Companions.COMBAT_DRONE.get())) {
                return p.getInventory().getItem(i);
            }
        }
        return net.minecraft.world.item.ItemStack.EMPTY;
    }

    /** Beim Umlinken auf eine andere Station vergisst die alte Station die Drohne. */
    @GameTest(template = "platform", timeoutTicks = 40)
    public static void relinkingToAnotherStationFreesTheOldOne(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        // Two stations four blocks apart: a charger as the first home and a guard station as the
        // new one.
        DroneStationBlockEntity a = station(helper, owner, false, new BlockPos(2, 2, 4));
        DroneStationBlockEntity b = station(helper, owner, true, new BlockPos(6, 2, 4));
        PlayerDrone d = docked(helper, owner, a, 10, 1500);
        // Linking to b must clear a's stored drone id right away, not only on a later tick.
        b.link(d);
        helper.assertTrue(a.droneId() == null, "old station forgets the drone");
        helper.assertValueEqual(d.station(), b.getBlockPos(), "new home station");
        // After two ticks the drone must still point at b, so the relink is not mistaken for a
        // lost station.
        helper.runAfterDelay(2, () -> {
            helper.assertTrue(d.station() != null && d.station().equals(b.getBlockPos()),
                    "no lost-station fallback after a relink");
            TestPlayers.remove(helper, owner);
            helper.succeed();
        });
    }

    /** Lagebild traegt den Akkustand in Promille, Befehl 5 holt die Drohne heim. */
    @GameTest(template = "platform", timeoutTicks = 60)
    public static void controllerStatusCarriesBatteryAndHomeCommand(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        DroneStationBlockEntity be = station(helper, owner, false);
        PlayerDrone d = drone(helper, owner, new Vec3(1.5, 3, 1.5), 0);
        // Half of capacity is expected to show as 500 per mille in the status entry.
        d.setBattery(DroneBattery.capacity() / 2);
        ItemStack controller = new ItemStack(Companions.DRONE_CONTROLLER.get());
        DroneControllerItem.link(controller, d);

        // The controller is linked to a single unit, so the first status entry belongs to this
        // drone.
        CompanionNetwork.Entry entry = CompanionNetwork.status(owner, controller).get(0);
        helper.assertValueEqual(entry.battery(), 500, "battery in per mille");
        // The power state is sent as the enum ordinal.
        helper.assertValueEqual(entry.power(), PlayerDrone.Power.FLYING.ordinal(), "flight state");
        // Drones report -1 in the turret field; controllerTogglesTurretExtension shows turrets
        // report a value of 0 or more.
        helper.assertValueEqual(entry.turret(), -1, "not a turret");

        // Ohne Station kommt die Drohne nirgends hin: Befehl 5 muss abgewiesen werden.
        helper.assertTrue(!CompanionNetwork.command(owner, d.getUUID(), 5, controller),
                "no station yet: refused");
        // With the station linked, the same home command must now be accepted.
        be.link(d);
        helper.assertTrue(CompanionNetwork.command(owner, d.getUUID(), 5, controller),
                "home command");
        helper.assertValueEqual(d.power(), PlayerDrone.Power.RETURNING, "on its way home");
        TestPlayers.remove(helper, owner);
        helper.succeed();
    }

    /** Der Controller erkennt einen eigenen Turm-Kopf und kann seinen Ausfahr-Zustand umschalten (Befehl 6). */
    @GameTest(template = "platform", timeoutTicks = 60)
    public static void controllerTogglesTurretExtension(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        TurretBlockEntity turret = TurretGameTests.turret(helper, owner);
        // ensureHead creates the head entity that the controller links to.
        turret.ensureHead(helper.getLevel());
        TurretHead head = turret.head();
        helper.assertTrue(head != null, "head exists");

        ItemStack controller = new ItemStack(Companions.DRONE_CONTROLLER.get());
        DroneControllerItem.link(controller, head);
        CompanionNetwork.Entry entry = CompanionNetwork.status(owner, controller).get(0);
        // A turret row carries a turret status of 0 or more, and extended is true at the start.
        helper.assertTrue(entry.turret() >= 0 && entry.extended(), "turret row: status and wants extended");
        // Turrets report -1 for battery, the reverse of drones.
        helper.assertValueEqual(entry.battery(), -1, "turrets have no battery");

        helper.assertTrue(CompanionNetwork.command(owner, head.getUUID(), 6, controller),
                "extend toggle");
        // Command 6 flips the turret's wantExtended flag from true to false.
        helper.assertTrue(!turret.wantExtended(), "retract requested");
        TestPlayers.remove(helper, owner);
        helper.succeed();
    }

    /** Puffer und Akkustand muessen in die 16-Bit-Menu-Daten passen. */
    @GameTest(template = "platform")
    public static void stationMenuDataFitsShorts(GameTestHelper helper) {
        // A static check on the station's values, so it needs no placed block and succeeds at
        // once.
        helper.assertTrue(DroneStationBlockEntity.fitsMenuData(),
                "buffer and battery fit the 16-bit menu data");
        helper.succeed();
    }

    /** Die Station gehoert dem Spieler, der sie gesetzt hat - nur er und Verbuendete der Drohne duerfen sie abbauen. */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void stationBreakOnlyOwnerOrAllies(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        DroneStationBlockEntity be = station(helper, owner, false);
        PlayerDrone d = docked(helper, owner, be, 0, DroneBattery.capacity());
        ServerPlayer stranger = TestPlayers.survival(helper);
        BlockPos pos = be.getBlockPos();
        net.minecraft.world.level.block.state.BlockState state = helper.getLevel().getBlockState(pos);
        // getDestroyProgress greater than 0 means the player can mine the block; 0 means it cannot
        // be broken.
        helper.assertTrue(state.getDestroyProgress(owner, helper.getLevel(), pos) > 0f, "owner may break it");
        helper.assertValueEqual(state.getDestroyProgress(stranger, helper.getLevel(), pos), 0f, "strangers may not");

        // The ally is added to the drone's unit state, not to the station.
        d.unitState().addAlly(stranger.getGameProfile().getName());
        // succeedWhen waits because the station only picks up the drone's allies over later ticks.
        helper.succeedWhen(() -> {
            helper.assertTrue(be.isAllied(stranger), "ally copied from the drone");
            // The block state is read again because the station's break permission is expected to
            // change once the ally is copied.
            helper.assertTrue(helper.getLevel().getBlockState(pos).getDestroyProgress(stranger, helper.getLevel(), pos) > 0f,
                    "allies may break it");
            TestPlayers.remove(helper, owner);
            // Both created players are removed so none remain in the level after the test.
            TestPlayers.remove(helper, stranger);
        });
    }
}
