/*
 * Game tests for the server side of casing flight reports. A shot fired through the real
 * GunFireEvent waits for the client's reported flight, and CasingEjector.ejectAt pairs a report
 * with a pending shot, spawning the casing at the reported start with the reported velocity.
 * Pairing works in either order, report first or shot first, and ejectAt answers with report ids
 * matched to entity ids. A report that never arrives, is implausible, carries no flight or names
 * another gun instead leads to a fallback casing near the measured port. Each test builds its
 * player with shooter(), counts casings through CasingPortGameTests.casingsNear and ends through
 * done(); a last test checks the delayed merge of a landed casing into a pile.
 */
package com.selrino.gametest;

import com.tacz.guns.api.event.common.GunFireEvent;
import com.selrino.casing.CasingEjector;
import com.selrino.casing.CasingFlight;
import com.selrino.drop.PhysicsItemEntity;
import com.selrino.registry.ModItems;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The client tells the server where its casing flew, so the shot's casing is
 * launched exactly the way the client launched it. Without a usable report
 * the casing falls out from the measured port.
 *
 * The real {@code GunFireEvent} drives the path end to end; the server-tick
 * hook is driven through {@code runAfterDelay}.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class CasingFlightGameTests {

    /**
     * Gun id used in reports; it names the same gun as the "glock_17" stack the shooter holds, so
     * a report carrying it can pair with that shot.
     */
    static final ResourceLocation GLOCK = ResourceLocation.fromNamespaceAndPath("tacz", "glock_17");

    /**
     * Builds a survival test player in a fixed frame, holding the named gun loaded with the given
     * number of rounds; fire() reads the shot's stack from this main hand.
     */
    static ServerPlayer shooter(GameTestHelper helper, String gun, int ammo) {
        ServerPlayer p = TestPlayers.survival(helper);
        // Yaw and pitch are zeroed so the measured port lies in a fixed direction from the eye.
        p.setYRot(0);
        p.setXRot(0);
        // The stack must be in the main hand before fire() runs, because the event is built from
        // getMainHandItem().
        p.setItemInHand(InteractionHand.MAIN_HAND, TaczBridgeGameTests.gun(gun, ammo));
        return p;
    }

    static void fire(ServerPlayer p) {
        // Posts the real server-side fire event, so the shot goes through the same handler a live
        // shot uses.
        NeoForge.EVENT_BUS.post(new GunFireEvent(p, p.getMainHandItem(), LogicalSide.SERVER));
    }

    /**
     * Counts every casing item within 3 blocks of the player's box, not only this shot's, so a
     * casing left by an earlier step of the same test would be counted too.
     */
    static java.util.List<ItemEntity> casings(GameTestHelper h, ServerPlayer p) {
        return CasingPortGameTests.casingsNear(h, p);
    }

    /**
     * casingsNear takes the player, so the cleanup must run before the player is removed.
     */
    static void done(GameTestHelper helper, ServerPlayer p) {
        // Clear the world of casings so neighbouring tests do not pile up.
        casings(helper, p).forEach(Entity::discard);
        TestPlayers.remove(helper, p);
        // succeed() comes last, so a test is only marked passed after its casings and player are
        // gone.
        helper.succeed();
    }

    /** Report after the shot: the casing is the shooter's own, from the reported port, with the reported speed. */
    @GameTest(template = "platform")
    public static void casingFliesExactlyLikeTheShootersOwn(GameTestHelper helper) {
        ServerPlayer p = shooter(helper, "glock_17", 17);
        // The shot is fired first, so the report below finds a shot already waiting for it.
        fire(p);

        // The shot casing does not spawn before the shooter's flight arrives.
        helper.assertTrue(casings(helper, p).isEmpty(), "the shot waits for the shooter's flight");

        // A flight in the shape the client measures it.
        Vec3 start = p.getEyePosition().add(-0.35, -0.25, 0.6);
        // Any values work here as long as the spawned entity can be compared against them; the
        // checks only need start and velocity to match exactly.
        Vec3 v = new Vec3(-0.15, 0.06, 0.02);
        // The report id 7 comes back in the answer next to the spawned entity's id.
        List<CasingFlight.Spawned> answers = CasingEjector.ejectAt(p,
                new CasingFlight.EjectAt(7, GLOCK, false, true, start, v));

        // Read right after ejectAt returns, so the casing must be spawned inside that call, not on
        // a later tick.
        java.util.List<ItemEntity> list = casings(helper, p);
        helper.assertValueEqual(list.size(), 1, "one casing");
        // 1.0e-6 allows only floating-point noise, so the position must be taken from the report
        // as is.
        helper.assertTrue(list.get(0).position().distanceTo(start) < 1.0e-6,
                "from the shooter's port (" + list.get(0).position() + ")");
        // Velocity is compared in the same call that spawned the casing, before a tick could
        // change it through gravity or drag, so the same 1.0e-6 tolerance holds.
        helper.assertTrue(list.get(0).getDeltaMovement().distanceTo(v) < 1.0e-6,
                "with the shooter's speed (" + list.get(0).getDeltaMovement() + ")");

        // The client learns by the answer which casing is its own.
        helper.assertValueEqual(answers, List.of(new CasingFlight.Spawned(7, list.get(0).getId())),
                "the client learns which casing is its own");
        done(helper, p);
    }

    /** Report arrived before the shot: the flight is pending and the shot takes it. */
    @GameTest(template = "platform")
    public static void flightReportedBeforeTheShotWaitsForIt(GameTestHelper helper) {
        ServerPlayer p = shooter(helper, "glock_17", 17);
        Vec3 start = p.getEyePosition().add(-0.3, -0.2, 0.7);
        Vec3 v = new Vec3(-0.17, 0.05, 0.0);

        // With no shot pending, the report is stored and no casing is paired yet, so the answer is
        // empty.
        helper.assertTrue(CasingEjector.ejectAt(p,
                new CasingFlight.EjectAt(3, GLOCK, false, true, start, v)).isEmpty(), "no answer yet");
        // Storing the report must not spawn anything by itself; only a shot releases it.
        helper.assertTrue(casings(helper, p).isEmpty(), "no casing without a shot");

        // The shot finds the stored report and spawns in the same call, with no tick in between.
        fire(p);
        java.util.List<ItemEntity> list = casings(helper, p);
        helper.assertValueEqual(list.size(), 1, "the shot takes the waiting flight");
        // Matching the stored start shows the stored flight was used, not the fallback.
        helper.assertTrue(list.get(0).position().distanceTo(start) < 1.0e-6, "from the reported port");
        done(helper, p);
    }

    /** No flight arrives: the casing falls out at the hook with the measured fallback. */
    @GameTest(template = "platform", timeoutTicks = 60)
    public static void withoutAFlightTheCasingFallsOutAfterAMoment(GameTestHelper helper) {
        ServerPlayer p = shooter(helper, "glock_17", 17);
        // Nothing follows the shot here, so only the server-tick fallback can produce the casing.
        fire(p);
        // At 2 ticks the fallback has not fired yet; by 8 it must have, so its delay lies between
        // these.
        helper.runAfterDelay(2, () -> helper.assertTrue(casings(helper, p).isEmpty(),
                "still waiting for the shooter"));
        helper.runAfterDelay(8, () -> {
            java.util.List<ItemEntity> list = casings(helper, p);
            helper.assertValueEqual(list.size(), 1, "the casing falls out anyway");
            // Measured port: beside the shooter.
            helper.assertTrue(list.get(0).position().distanceTo(p.getEyePosition()) < 1.6, "from the measured port");
            done(helper, p);
        });
    }

    /** An implausible report is not believed. */
    @GameTest(template = "platform")
    public static void implausibleFlightIsNotBelieved(GameTestHelper helper) {
        ServerPlayer p = shooter(helper, "glock_17", 17);
        fire(p);
        // Port six blocks away: the fallback is used.
        CasingEjector.ejectAt(p, new CasingFlight.EjectAt(5, GLOCK, false, true,
                p.getEyePosition().add(6.0, 0.0, 0.0), new net.minecraft.world.phys.Vec3(0.2, 0.0, 0.0)));
        // Counted at once: rejecting the report releases the fallback casing in the same call
        // rather than leaving it to the tick hook.
        java.util.List<ItemEntity> list = casings(helper, p);
        helper.assertValueEqual(list.size(), 1, "the shot still throws its casing");
        helper.assertTrue(list.get(0).position().distanceTo(p.getEyePosition()) < 1.6,
                "from the measured port, not six blocks away");
        done(helper, p);
    }

    /** A report without a flight: fallback from the measured eject port. */
    @GameTest(template = "platform")
    public static void reportWithoutFlightUsesTheMeasuredPort(GameTestHelper helper) {
        ServerPlayer p = shooter(helper, "glock_17", 17);
        fire(p);
        // The fourth flag false marks a report with no flight, so the shot falls back at once
        // instead of waiting.
        CasingEjector.ejectAt(p, new CasingFlight.EjectAt(0, GLOCK, false, false,
                net.minecraft.world.phys.Vec3.ZERO, net.minecraft.world.phys.Vec3.ZERO));
        // Counted in the same tick as the report, so a flightless report must release the fallback
        // immediately.
        java.util.List<ItemEntity> list = casings(helper, p);
        helper.assertValueEqual(list.size(), 1, "right away");
        helper.assertTrue(list.get(0).position().distanceTo(p.getEyePosition()) < 1.6, "from the measured port");
        done(helper, p);
    }

    /** A flight of another gun must not consume this shot. */
    @GameTest(template = "platform", timeoutTicks = 60)
    public static void flightOfAnotherGunDoesNotCount(GameTestHelper helper) {
        ServerPlayer p = shooter(helper, "glock_17", 17);
        fire(p);
        Vec3 start = p.getEyePosition().add(-0.3, -0.2, 0.7);
        // The ak47 report is still answered at once although it cannot pair; the answer carries -1
        // where an entity id would stand.
        java.util.List<CasingFlight.Spawned> answers = CasingEjector.ejectAt(p,
                new CasingFlight.EjectAt(9, ResourceLocation.fromNamespaceAndPath("tacz", "ak47"), false, true,
                        start, new Vec3(-0.2, 0.05, 0.0)));
        // The client hears that its casing has no partner.
        helper.assertValueEqual(answers, List.of(new CasingFlight.Spawned(9, -1)),
                "the client hears that its casing has no partner");
        // The report names another gun, so it does not satisfy the pending Glock shot.
        helper.assertTrue(casings(helper, p).isEmpty(), "not this shot's casing");
        // The unpaired Glock shot is left to the tick hook, checked at tick 8 as in the fallback
        // test above.
        helper.runAfterDelay(8, () -> {
            java.util.List<ItemEntity> list = casings(helper, p);
            helper.assertValueEqual(list.size(), 1, "the glock casing falls out by itself");
            // Any distance over 0.001 shows the reported start of the other gun was not used.
            helper.assertTrue(list.get(0).position().distanceTo(start) > 0.001,
                    "not where the other gun's casing flew");
            done(helper, p);
        });
    }

    /**
     * A landed casing lies on the ground for two seconds and only then joins
     * a same-type pile.
     */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void landedCasingLiesTwoSecondsBeforeJoiningAPile(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Coordinates are relative to the test structure; x and z of 4.5 put the casing in the
        // centre of a block.
        Vec3 floor = helper.absoluteVec(new Vec3(4.5, 2.0, 4.5));

        // The pile: an existing fired-pistol-casing stack next to the casing.
        ItemEntity pile = PhysicsItemEntity.create(level, floor.x + 1.0, floor.y, floor.z,
                new ItemStack(ModItems.FIRED_PISTOL_CASING.get(), 5), 0, 0, 0);
        // The pile enters the level first with five casings, 1 block along x from the drop point,
        // so a merge shows up in its count.
        level.addFreshEntity(pile);
        // The casing itself, dropped above the floor.
        ItemEntity casing = PhysicsItemEntity.create(level, floor.x, floor.y + 0.4, floor.z,
                new ItemStack(ModItems.FIRED_PISTOL_CASING.get()), 0, 0, 0);
        helper.assertTrue(casing instanceof PhysicsItemEntity, "a physics item");
        ((PhysicsItemEntity) casing).mergeOnLanding();
        level.addFreshEntity(casing);

        // A one-element array so the tick lambda can update it; -1 means the casing has not landed
        // yet.
        long[] landed = {-1};
        // Runs every tick until succeed(); if the casing never lands or never merges, the test
        // ends by its 200-tick timeout.
        helper.onEachTick(() -> {
            // Only the first grounded tick is recorded, so later bounces do not restart the clock.
            if (landed[0] < 0 && casing.onGround()) {
                landed[0] = helper.getTick();
            }
            if (landed[0] < 0) {
                return;
            }
            // Ticks since the first ground contact; at 20 ticks a second, 40 is 2 s and 62 a
            // little over 3 s.
            long lying = helper.getTick() - landed[0];
            // After 2 s it still lies free; after ~3 s it is in the pile.
            if (lying == 40) {
                helper.assertTrue(casing.isAlive(), "after 2 s on the ground it still lies on its own");
                helper.assertValueEqual(pile.getItem().getCount(), 5, "the pile has not grown yet");
            }
            if (lying == 62) {
                helper.assertFalse(casing.isAlive(), "after 3 s it went into the pile");
                // A count of 6 (5 + 1) shows the casing joined the pile and was not discarded.
                helper.assertValueEqual(pile.getItem().getCount(), 6, "no casing lost");
                // The casing is already gone at this point, so only the pile needs removing.
                pile.discard();
                helper.succeed();
            }
        });
    }
}
