/*
 * Game tests for where spent casings appear, depending on the view a player has reported for the
 * gun in hand. A test player from CasingFlightGameTests.shooter holds a named gun. thirdPerson
 * reports a port on the body for that gun's id, and at turns a port into a world position from the
 * player's eye, yaw and pitch, so spawned entities can be compared with it. Tests eject casings
 * directly through CasingEjector, either a single shot or a dump of stored spent casings, and
 * check distances from the body port and from a port in front of the face. Tests end through
 * CasingFlightGameTests.done.
 */
package com.selrino.gametest;

import com.tacz.guns.api.item.IGun;
import com.selrino.casing.CasingEjector;
import com.selrino.casing.CasingPorts;
import com.selrino.drop.PhysicsItemEntity;
import com.selrino.registry.ModDataComponents;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Casings leave from the gun's ejection port, and switch to the third-person
 * port as soon as the gun is held on the body.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class ThirdPersonCasingGameTests {

    /** A third-person ejection port on the body. */
    static final CasingPorts.Port BODY = new CasingPorts.Port(0.01f, -0.30f, 0.59f, 0.97f, 0.15f, 0.21f);

    /**
     * World position of a port, placed from the player's eye position, yaw and pitch.
     */
    static Vec3 at(ServerPlayer p, CasingPorts.Port port) {
        return CasingPorts.position(p.getEyePosition(), p.getYRot(), p.getXRot(), port);
    }

    /**
     * The main hand must hold a gun. The third-person view is reported for that gun's id, and
     * another gun does not inherit it.
     */
    static void thirdPerson(ServerPlayer p, CasingPorts.Port port) {
        ItemStack gun = p.getMainHandItem();
        // The View's first argument is true for third person; the tests return to first person by
        // sending the same record with false.
        CasingPorts.view(p, new CasingPorts.View(true, IGun.getIGunOrNull(gun).getGunId(gun), port));
    }

    /** In third person the dump falls from the drum of the gun on the body. */
    @GameTest(template = "platform", timeoutTicks = 40, batch = "third_person_casing")
    public static void revolverDumpFallsFromTheGunOnTheBody(GameTestHelper helper) {
        ServerPlayer p = CasingFlightGameTests.shooter(helper, "rhino357", 6);
        ItemStack gun = p.getMainHandItem();
        // Three stored spent casings give ejectSpent something to dump.
        gun.set(ModDataComponents.SPENT_CASINGS.get(), 3);
        // The same drum port is built again in the next test, so both tests work with an identical
        // body position.
        CasingPorts.Port drum = new CasingPorts.Port(0.02f, -0.34f, 0.42f, 1f, 0, 0);
        thirdPerson(p, drum);

        // ejectSpent returns the entities it spawned, one per stored spent casing, so three are
        // expected from the component value set above.
        List<ItemEntity> dumped = CasingEjector.ejectSpent(p, gun);
        helper.assertValueEqual(dumped.size(), 3, "three spent casings");
        // body is the world position the drum port maps to from the player's current pose.
        Vec3 body = at(p, drum);
        // The first-person dump position. The casings must land within 0.08 of the drum and more
        // than 0.15 from this point, so the two positions stay distinguishable.
        Vec3 face = at(p, new CasingPorts.Port(0.16f, -0.13f, 0.5f, 0, 1, 0));
        // Every dumped casing is checked, not just the first.
        for (ItemEntity e : dumped) {
            helper.assertTrue(e.position().distanceTo(body) < 0.08,
                    "from the drum on the body (" + e.position().distanceTo(body) + ")");
            helper.assertTrue(e.position().distanceTo(face) > 0.15, "not in front of the face");
        }
        // The view is reset to first person for the same gun id before the shared cleanup.
        CasingPorts.view(p, new CasingPorts.View(false, IGun.getIGunOrNull(gun).getGunId(gun), drum));
        CasingFlightGameTests.done(helper, p);
    }

    /** Back in first person the same dump comes from in front of the gun again. */
    @GameTest(template = "platform", timeoutTicks = 40, batch = "third_person_casing")
    public static void backInFirstPersonTheDumpIsAsBefore(GameTestHelper helper) {
        ServerPlayer p = CasingFlightGameTests.shooter(helper, "rhino357", 6);
        ItemStack gun = p.getMainHandItem();
        gun.set(ModDataComponents.SPENT_CASINGS.get(), 2);
        CasingPorts.Port drum = new CasingPorts.Port(0.02f, -0.34f, 0.42f, 1f, 0, 0);
        thirdPerson(p, drum);
        // Third person is set and then cleared, so the test checks that going back to first person
        // fully undoes the body port.
        CasingPorts.view(p, new CasingPorts.View(false, IGun.getIGunOrNull(gun).getGunId(gun), drum));
        // This is the first-person position the previous test keeps casings away from; here each
        // casing must lie within 0.08 of it.
        Vec3 face = at(p, new CasingPorts.Port(0.16f, -0.13f, 0.5f, 0, 1, 0));
        // If ejectSpent returns an empty list, the loop asserts nothing.
        for (ItemEntity e : CasingEjector.ejectSpent(p, gun))
            helper.assertTrue(e.position().distanceTo(face) < 0.08,
                    "in front of the first-person gun (" + e.position().distanceTo(face) + ")");
        CasingFlightGameTests.done(helper, p);
    }

    /** A plain shot comes from the ejection port on the body. */
    @GameTest(template = "platform", timeoutTicks = 40, batch = "third_person_casing")
    public static void shotWithoutAFlightComesFromTheGunOnTheBody(GameTestHelper helper) {
        ServerPlayer p = CasingFlightGameTests.shooter(helper, "ak47", 30);
        thirdPerson(p, BODY);
        // orElseThrow fails the test if eject produced no casing.
        ItemEntity casing = CasingEjector.eject(p, p.getMainHandItem()).orElseThrow();
        // A plain shot spawns the casing exactly at the port, so the tolerance is only
        // floating-point noise.
        helper.assertTrue(casing.position().distanceTo(at(p, BODY)) < 1e-6, "at the port on the body");
        // It went out along the port's direction, to the right of the body.
        Vec3 v = casing.getDeltaMovement();
        // Speed must exceed 0.2 blocks per tick. A dot product above 0.9 keeps the throw within
        // about 26 degrees of the port's direction.
        helper.assertTrue(v.length() > 0.2
                        && CasingPorts.direction(p.getYRot(), p.getXRot(), BODY).dot(v.normalize()) > 0.9,
                "thrown to the right like the real gun (" + v + ")");
        CasingFlightGameTests.done(helper, p);
    }

    /** The view belongs to one gun: holding a different gun doesn't reuse its port. */
    @GameTest(template = "platform", timeoutTicks = 40, batch = "third_person_casing")
    public static void theReportedPortBelongsToOneGun(GameTestHelper helper) {
        ServerPlayer p = CasingFlightGameTests.shooter(helper, "ak47", 30);
        // The body port is reported for the AK's id, which is held at this moment.
        thirdPerson(p, BODY);
        // Swap guns under the reported view.
        p.setItemInHand(InteractionHand.MAIN_HAND, TaczBridgeGameTests.gun("glock_17", 17));
        // The view was reported for the AK's id, so looking it up with the glock's id finds no
        // body port.
        helper.assertTrue(CasingPorts.thirdPerson(p,
                        IGun.getIGunOrNull(p.getMainHandItem()).getGunId(p.getMainHandItem())).isEmpty(),
                "the glock has no port on the body yet");
        // The glock still ejects a casing, and only its position is compared with the AK's port.
        ItemEntity casing = CasingEjector.eject(p, p.getMainHandItem()).orElseThrow();
        // With no port for the glock, the casing must not come from the AK's body port.
        helper.assertTrue(casing.position().distanceTo(at(p, BODY)) > 0.05, "not from the AK's port");
        CasingFlightGameTests.done(helper, p);
    }

    /** Ejected casings are marked as just ejected, and the mark clears later. */
    @GameTest(template = "platform", timeoutTicks = 80, batch = "third_person_casing")
    public static void ejectedCasingsStartSmallForEveryone(GameTestHelper helper) {
        ServerPlayer p = CasingFlightGameTests.shooter(helper, "ak47", 30);
        // The casing is checked straight after ejection, on the same tick.
        ItemEntity casing = CasingEjector.eject(p, p.getMainHandItem()).orElseThrow();
        // The pattern binds e only for a PhysicsItemEntity. Any other entity type fails the
        // assertion.
        helper.assertTrue(casing instanceof PhysicsItemEntity e && e.ejected(), "marked as just ejected");
        // By then the casing is either gone or no longer marked.
        helper.runAfterDelay(44L, () -> {
            // The cast runs only when the casing still exists, because || skips it for a removed
            // one; the earlier assertion already required a PhysicsItemEntity.
            helper.assertTrue(casing.isRemoved() || !((PhysicsItemEntity) casing).ejected(),
                    "full size: late viewers see it full size");
            CasingFlightGameTests.done(helper, p);
        });
    }
}
