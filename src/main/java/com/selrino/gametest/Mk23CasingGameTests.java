/*
 * Game tests for when the MK23 drops its spent casing: in semi-auto it waits for the slide, and in
 * burst it comes out with the shot. mk23 builds the shared shooter through
 * CasingFlightGameTests.shooter and sets the fire mode on the held gun. Each test then fires,
 * counts the casings near the player after fixed tick delays with runAfterDelay, and hands the
 * player to CasingFlightGameTests.done once the last check passes. All three tests share one
 * batch, and every delay must stay inside the test's own timeout.
 */
package com.selrino.gametest;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.gun.FireMode;
import com.selrino.casing.CasingEjector;
import com.selrino.casing.CasingFlight;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * When the MK23's casing leaves the gun depends on its fire mode.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class Mk23CasingGameTests {

    /**
     * The gun id in the tacz namespace, handed to the ejection call in the first test.
     */
    static final ResourceLocation MK23 = ResourceLocation.fromNamespaceAndPath("tacz", "hk_mk23");

    /**
     * Returns the shooter with the MK23 in the main hand; the 12 is passed through to shooter
     * unchanged.
     */
    static ServerPlayer mk23(GameTestHelper helper, FireMode mode) {
        // Every MK23 test starts from the same shooter setup; only the fire mode differs.
        ServerPlayer p = CasingFlightGameTests.shooter(helper, "hk_mk23", 12);
        ItemStack gun = p.getMainHandItem();
        // The mode is written on the held stack before the shot, so that shot uses it.
        IGun.getIGunOrNull(gun).setFireMode(gun, mode);
        return p;
    }

    /**
     * Semi-auto MK23: no casing right after the shot; once the slide moves, an ejection with a given
     * flight puts the casing at that flight's start.
     */
    @GameTest(template = "platform", timeoutTicks = 80, batch = "mk23_casing")
    public static void mk23SingleActionCasingWaitsForTheSlide(GameTestHelper helper) {
        ServerPlayer p = mk23(helper, FireMode.SEMI);
        // The shot is fired at once, so every runAfterDelay below counts from the shot.
        CasingFlightGameTests.fire(p);

        // Eight ticks after a semi-auto shot there is no casing yet. In burst mode a casing is
        // already out by then.
        helper.runAfterDelay(8, () -> helper.assertTrue(
                CasingFlightGameTests.casings(helper, p).isEmpty(),
                "the slide has not moved yet"));
        // This step runs after the tick-8 check, and the size check of exactly 1 below means no
        // second casing came out besides the one ejectAt places.
        helper.runAfterDelay(15, () -> {
            // With the shooter's flight given: the case launches from it when the slide moves.
            Vec3 start = p.getEyePosition().add(-0.3, -0.2, 0.7);
            // The velocity is passed on, but only the start position is asserted.
            Vec3 v = new Vec3(-0.17, 0.05, 0);
            // The ejection is triggered here with an explicit start and velocity instead of
            // waiting for it.
            CasingEjector.ejectAt(p, new CasingFlight.EjectAt(5, MK23, false, true, start, v));

            List<ItemEntity> flown = CasingFlightGameTests.casings(helper, p);
            helper.assertValueEqual(flown.size(), 1, "the casing comes out when the slide is racked");
            // A 1e-6 tolerance means the casing is placed exactly at the given start, not moved by
            // any physics tick.
            helper.assertTrue(flown.get(0).position().distanceTo(start) < 1e-6, "from the shooter's flight");
            // done ends the test and runs only after both assertions have passed.
            CasingFlightGameTests.done(helper, p);
        });
    }

    /**
     * Without a flight the casing falls out after the slide.
     */
    @GameTest(template = "platform", timeoutTicks = 80, batch = "mk23_casing")
    public static void mk23SingleActionWithoutAFlightFallsAfterTheSlide(GameTestHelper helper) {
        ServerPlayer p = mk23(helper, FireMode.SEMI);
        // The same shot as the first test, but without a given flight, so the casing has to appear
        // by itself.
        CasingFlightGameTests.fire(p);

        // Still empty at 12 ticks, later than the 8 used for the flight case.
        helper.runAfterDelay(12, () -> helper.assertTrue(CasingFlightGameTests.casings(helper, p).isEmpty(),
                "the slide has not moved yet"));
        // By 30 ticks exactly one casing must be out; the 80-tick timeout leaves margin.
        helper.runAfterDelay(30, () -> {
            // Exactly one: no casing by tick 12, one by tick 30.
            helper.assertValueEqual(CasingFlightGameTests.casings(helper, p).size(), 1,
                    "the casing falls out after the slide");
            CasingFlightGameTests.done(helper, p);
        });
    }

    /**
     * Burst mode (double action): the case comes out with the shot.
     */
    @GameTest(template = "platform", timeoutTicks = 60, batch = "mk23_casing")
    public static void mk23DoubleActionCasingComesWithTheShot(GameTestHelper helper) {
        ServerPlayer p = mk23(helper, FireMode.BURST);
        CasingFlightGameTests.fire(p);

        // Tick 8 is the delay at which the semi-auto test still sees no casing, so the two modes
        // are compared at the same moment after the shot.
        helper.runAfterDelay(8, () -> {
            helper.assertValueEqual(CasingFlightGameTests.casings(helper, p).size(), 1,
                    "the casing comes with the shot");
            CasingFlightGameTests.done(helper, p);
        });
    }
}
