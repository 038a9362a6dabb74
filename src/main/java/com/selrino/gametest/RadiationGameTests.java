/*
 * Game tests for radiation jamming machines: drones in fallout lose their AI, fall and reboot; a
 * jammed turret reports the fault and holds fire; explosion damage from a registered bomb entity
 * jams a walker for a while; a noAi flag set elsewhere survives; the drone controller shows the
 * jam; and zones expire and stay local. Fallout zones are added through Fallout.add with a centre
 * relative to the structure, a radius and a lifetime in ticks. Each test schedules its checks with
 * runAfterDelay at tick offsets and calls succeed from the last one. Tests whose zone would
 * outlive them remove it with clean before succeeding, and the zone-expiry test runs in a batch of
 * its own.
 */
package com.selrino.gametest;

import com.selrino.companion.CompanionNetwork;
import com.selrino.companion.DroneControllerItem;
import com.selrino.companion.PlayerDrone;
import com.selrino.defense.TurretBlockEntity;
import com.selrino.defense.TurretStatus;
import com.selrino.mob.tactical.MachineMobs;
import com.selrino.radiation.Fallout;
import com.selrino.radiation.Radiation;
import com.selrino.radiation.RobotJam;
import com.selrino.registry.Companions;
import com.selrino.registry.ModEntities;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Radioactivity knocks machines out.
 *
 * <ul>
 *   <li>Drones: fallout cuts their AI and lets the craft fall; once it is over, they
 *       reboot.</li>
 *   <li>Other machines: nuclear damage jams them for ten seconds.</li>
 *   <li>A noAi flag set by someone else is left alone.</li>
 * </ul>
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class RadiationGameTests {

    /**
     * Turns the relative centre into world coordinates; ticks is the zone's lifetime.
     */
    static void fallout(GameTestHelper helper, Vec3 rel, double radius, int ticks) {
        Fallout.add(helper.getLevel(), helper.absoluteVec(rel), radius, ticks);
    }

    static void clean(GameTestHelper helper, Vec3 rel) {
        // Clears zones with a radius of only 0.1 around the point, so callers pass the exact
        // centre they used when adding.
        Fallout.clear(helper.getLevel(), helper.absoluteVec(rel), 0.1);
    }

    // ---- drones: fall and reboot ---------------------------------------------------------------

    @GameTest(template = "platform_tall", timeoutTicks = 260, batch = "radiation") // 13 s
    public static void dronesShutDownInFalloutFallAndReboot(GameTestHelper helper) {
        // Spawned in the air at y 6 on the tall platform, so the drop while jammed can be
        // measured.
        MachineMobs.Drone scout = helper.spawn(ModEntities.SCOUT_DRONE.get(),
                new Vec3(4.5D, 6.0D, 4.5D));
        // The husk stands inside the zone's radius, to show that jamming only hits robots.
        Husk husk = helper.spawn(EntityType.HUSK, new BlockPos(6, 2, 6));
        husk.setNoAi(true); // someone else's AI flag: the mod is not allowed to touch it
        double startY = scout.getY();

        StringBuilder trace = new StringBuilder();
        // Samples every 5 ticks from 0 to 70, 15 samples of relative height, ground contact, AI,
        // jam state and vertical speed; the trace is only printed in the fall assertion's message.
        for (int t = 0; t <= 70; t += 5) {
            final int at = t;
            helper.runAfterDelay(t, () -> trace.append(String.format(Locale.ROOT,
                    " t%d:y=%.2f g=%s ai=%s j=%s v=%.2f;", at, scout.getY() - startY,
                    scout.onGround(), !scout.isNoAi(), RobotJam.isJammed(scout), scout.getDeltaMovement().y)));
        }
        // Centre y 4.5 with radius 4.5 covers the drone 1.5 blocks above the centre; the zone
        // lasts 80 ticks.
        fallout(helper, new Vec3(4.5D, 4.5D, 4.5D), 4.5D, 80);

        // Inside: jammed. AI off, target gone.
        helper.runAfterDelay(15L, () -> {
            helper.assertTrue(RobotJam.isJammed(scout), "scout drone jammed in the fallout");
            helper.assertTrue(scout.isNoAi(), "no AI while jammed");
            helper.assertTrue(scout.getTarget() == null, "no target");
            helper.assertTrue(!RobotJam.isJammed(husk) && !RobotJam.isRobot(husk), "a husk is no robot");
        });
        // It fell while jammed.
        helper.runAfterDelay(70L, () -> helper.assertTrue(scout.getY() < startY - 2.0D,
                "it crashed down: " + (startY - scout.getY()) + trace));
        // After the fallout expires: no longer jammed, AI back.
        helper.runAfterDelay(145L, () -> {
            helper.assertTrue(!RobotJam.isJammed(scout), "fallout over: no longer jammed");
            helper.assertTrue(!scout.isNoAi(), "AI back after the reboot");
            helper.succeed();
        });
    }

    // ---- turrets: jammed means silent -----------------------------------------------------------

    @GameTest(template = "platform", timeoutTicks = 120, batch = "radiation")
    public static void jammedTurretReportsAndHoldsFire(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        TurretBlockEntity be = TurretGameTests.turret(helper, owner);
        be.weapon().setStackInSlot(0, TurretGameTests.ak(30));
        be.ammo().setStackInSlot(0, TurretGameTests.rifleRounds(60));
        // The energy is set directly, so power is not what stops the turret.
        be.energy().setStoredForSync(20_000);
        // The 400-tick zone outlasts the 120-tick timeout, which is why it is cleared before
        // succeeding.
        fallout(helper, Vec3.atCenterOf(TurretGameTests.TURRET), 2.5D, 400);
        helper.runAfterDelay(30L, () -> {
            // Spawned 30 ticks in, 4 blocks north of the turret and so outside the 2.5 radius: a
            // target the turret could otherwise shoot.
            Husk husk = helper.spawn(EntityType.HUSK,
                    TurretGameTests.TURRET.north(4).above(0));
            // The round count is taken when the husk appears and must be unchanged 60 ticks later.
            int rounds = be.rounds();
            helper.runAfterDelay(60L, () -> {
                // The status and the comparator report the fault.
                helper.assertValueEqual(be.status(), TurretStatus.JAMMED, "status names the radiation");
                // 15 is the strongest comparator signal; the jammed status must map to it.
                helper.assertValueEqual(be.status().comparator(), 15, "comparator signals the fault");
                // A jammed turret does not fire.
                helper.assertValueEqual(be.rounds(), rounds, "a jammed turret does not fire");
                helper.assertTrue(husk.isAlive(), "the husk is untouched");
                TestPlayers.remove(helper, owner);
                clean(helper, Vec3.atCenterOf(TurretGameTests.TURRET));
                helper.succeed();
            });
        });
    }

    // ---- nukes jam too: 10 seconds, and then it reboots ---------------------------------------

    @GameTest(template = "platform", timeoutTicks = 260, batch = "radiation") // 13 s
    public static void nuclearDamageJamsForTenSeconds(GameTestHelper helper) {
        // NuclearCraft is not on the test classpath; a stand-in registers its bomb entity.
        Optional<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE.getOptional(FakeNuclearCraft.BOMB);
        helper.assertTrue(type.isPresent(), "nuclearcraft stand-in registered");
        MachineMobs.Walker walker = helper.spawn(ModEntities.COMBAT_WALKER.get(), new BlockPos(4, 2, 4));
        Entity bomb = type.get().create(helper.getLevel());
        // The bomb sits at the platform corner, away from the walker at (4, 2, 4).
        bomb.moveTo(helper.absoluteVec(new Vec3(0.5D, 2.0D, 0.5D)));
        helper.getLevel().addFreshEntity(bomb);

        // The explosion damage has the bomb as its direct entity and no attacker, and the walker
        // must be jammed within 2 ticks.
        walker.hurt(helper.getLevel().damageSources().explosion(bomb, null), 2.0F);
        helper.runAfterDelay(2L, () -> helper.assertTrue(walker.isNoAi() && RobotJam.isJammed(walker),
                "radiation damage jams the walker"));
        // 9 s in: still down.
        helper.runAfterDelay(180L, () -> helper.assertTrue(walker.isNoAi(), "still jammed after 9 s"));
        // After 10 s the mod reboots it.
        helper.runAfterDelay(220L, () -> {
            // The check at tick 220 leaves a margin of 20 ticks after the 10 s mark at tick 200.
            helper.assertTrue(!walker.isNoAi(), "rebooted after 10 s");
            helper.succeed();
        });
    }

    // ---- the contract with the rest of the game: we only release what we stopped ---------------

    @GameTest(template = "platform", timeoutTicks = 80, batch = "radiation")
    public static void foreignNoAiIsLeftAlone(GameTestHelper helper) {
        MachineMobs.Drone scout = helper.spawn(ModEntities.SCOUT_DRONE.get(),
                new BlockPos(4, 3, 4));
        scout.setNoAi(true);
        double y = scout.getY();
        // The zone lasts 20 ticks and the check comes at tick 75, long after expiry, so a wrongful
        // release would already have shown.
        fallout(helper, new Vec3(4.5D, 3.0D, 4.5D), 4.0D, 20);
        helper.runAfterDelay(75L, () -> {
            helper.assertTrue(scout.isNoAi(), "noAi set by someone else stays");
            // The 1.0e-6 tolerance allows no movement at all.
            helper.assertTrue(Math.abs(scout.getY() - y) < 1.0e-6, "and it was never dropped");
            helper.succeed();
        });
    }

    // ---- the controller tells you: this one is down --------------------------------------------

    @GameTest(template = "platform", timeoutTicks = 80, batch = "radiation")
    public static void controllerShowsJammedDrone(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        PlayerDrone d = StationGameTests.drone(helper, owner, new Vec3(2.5D, 3.0D, 2.5D), 0);
        ItemStack controller = new ItemStack(Companions.DRONE_CONTROLLER.get());
        DroneControllerItem.link(controller, d);
        // Row 0 is the linked drone; it is checked before the fallout, to show that the jammed
        // flag comes from the zone.
        helper.assertTrue(!CompanionNetwork.status(owner, controller).get(0).jammed(), "not jammed outside radiation");
        fallout(helper, new Vec3(2.5D, 3.0D, 2.5D), 4.0D, 200);
        helper.runAfterDelay(15L, () -> {
            helper.assertTrue(CompanionNetwork.status(owner, controller).get(0).jammed(),
                    "the controller row says jammed");
            TestPlayers.remove(helper, owner);
            clean(helper, new Vec3(2.5D, 3.0D, 2.5D));
            helper.succeed();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 40, batch = "radiation_zones")
    public static void falloutZonesExpireAndAreLocal(GameTestHelper helper) {
        // c is already in world coordinates, so Fallout.add is called directly rather than through
        // the fallout helper.
        Vec3 c = helper.absoluteVec(new Vec3(4.5D, 2.0D, 4.5D));
        Fallout.add(helper.getLevel(), c, 3.0D, 10);
        helper.assertTrue(Radiation.irradiated(helper.getLevel(), c), "inside the zone");
        // 3.5 blocks along x lies beyond the 3.0 radius.
        helper.assertTrue(!Radiation.irradiated(helper.getLevel(), c.add(3.5D, 0.0D, 0.0D)), "outside the radius");
        // The zone lives 10 ticks, so by tick 12 it must be gone.
        helper.runAfterDelay(12L, () -> {
            helper.assertTrue(!Radiation.irradiated(helper.getLevel(), c), "expired");
            helper.succeed();
        });
    }

}
