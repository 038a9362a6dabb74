/*
 * Game tests for where fired casings spawn and which way they fly. The fixed-frame shots go
 * straight through CasingEjector.eject and compare the returned entity's velocity against the
 * shooter's right vector from right() or against straight down. The bolt-action tests post the
 * real fire event instead, then either pair a CasingFlight report or wait for the tick fallback.
 * reportedPortIsUsed registers a port with CasingPorts.report before the shot and compares the
 * spawn with CasingPorts.position for that port; casingsNear is shared with the flight tests as
 * their casing counter.
 */
package com.selrino.gametest;

import com.tacz.guns.api.event.common.GunFireEvent;
import com.selrino.ammo.CasingType;
import com.selrino.casing.CasingEjector;
import com.selrino.casing.CasingFlight;
import com.selrino.casing.CasingPorts;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

// Casing ports: per-weapon eject directions (P90 down, PKM left, AK right and
// up), bolt-action ejection when the bolt is worked, and reported ports.
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class CasingPortGameTests {

    /**
     * Same right-hand formula as the boss test, taken from the player's head yaw. Yaw 0 gives (-1,
     * 0, 0).
     */
    static Vec3 right(ServerPlayer p) {
        // Worked example: yaw 90 gives (-cos 90°, 0, -sin 90°) = (0, 0, -1). Pitch is ignored, so
        // the vector stays horizontal and of length 1.
        double yaw = Math.toRadians(p.getYRot());
        return new Vec3(-Math.cos(yaw), 0.0, -Math.sin(yaw));
    }

    /**
     * Calls the ejector directly with a fresh gun stack instead of posting a fire event, so the
     * casing comes back from the call itself; the stack is never put in the player's hand.
     */
    static ItemEntity shoot(GameTestHelper helper, ServerPlayer p, String gun, int ammo) {
        // Yaw and pitch are zeroed so every direction check uses the same fixed frame.
        p.setYRot(0.0f);
        p.setXRot(0.0f);
        // An empty result means no casing spawned, which fails the test here.
        return CasingEjector.eject(p, TaczBridgeGameTests.gun(gun, ammo)).orElseThrow();
    }

    @GameTest(template = "platform")
    public static void p90EjectsDownward(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        ItemEntity casing = shoot(helper, p, "p90", 50);
        // The test player must not pick the casing up before or during the checks.
        casing.setNeverPickUp();
        // Only the sign of the vertical speed is checked, not its size.
        helper.assertTrue(casing.getDeltaMovement().y < 0.0,
                "the P90 throws its casing down (" + casing.getDeltaMovement() + ")");
        // The casing must start at least 0.2 blocks below eye height.
        helper.assertTrue(casing.getY() < p.getEyeY() - 0.2,
                "from under the gun (" + (casing.getY() - p.getEyeY()) + ")");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void pkmEjectsToTheLeft(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        ItemEntity casing = shoot(helper, p, "pkm", 75);
        casing.setNeverPickUp();
        // A negative dot product with the right vector means the sideways part of the motion
        // points left; forward and vertical parts do not change the sign.
        helper.assertTrue(casing.getDeltaMovement().dot(right(p)) < 0.0,
                "the PKM throws its casing to the left (" + casing.getDeltaMovement() + ")");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void ak47EjectsRightAndUp(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        ItemEntity casing = shoot(helper, p, "ak47", 30);
        casing.setNeverPickUp();
        Vec3 v = casing.getDeltaMovement();
        // Both parts must hold at once: a positive component along the right vector and an upward
        // speed.
        helper.assertTrue(v.dot(right(p)) > 0.0 && v.y > 0.0,
                "the AK throws its casing right and up (" + v + ")");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    // ---- bolt-action ------------------------------------------------------

    static List<ItemEntity> casingsNear(GameTestHelper helper, ServerPlayer p) {
        // Any item recognised as a casing type within 3 blocks counts, whatever its gun.
        return helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                p.getBoundingBox().inflate(3.0),
                e -> CasingType.ofItem(e.getItem().getItem()).isPresent());
    }

    // No shell at the shot, real shell when the bolt is worked — at the port
    // of that moment — and a second report without a shot spawns nothing.
    @GameTest(template = "platform")
    public static void boltActionCasingComesOutWhenTheBoltIsWorked(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        // Rotation is fixed before the expected port position below is computed from it.
        p.setYRot(0.0f);
        p.setXRot(0.0f);
        ItemStack kar = TaczBridgeGameTests.gun("kar98", 5);
        p.setItemInHand(InteractionHand.MAIN_HAND, kar);
        // The fire event is posted directly on the server side, so only the casing logic reacts to
        // this shot.
        NeoForge.EVENT_BUS.post(new GunFireEvent(p, kar,
                LogicalSide.SERVER));
        // Checked straight after the post: for the kar98 the shot itself must not spawn a casing.
        helper.assertTrue(casingsNear(helper, p).isEmpty(), "no casing at the shot");
        // The bolt is worked: a report at the side port spawns its shell.
        CasingPorts.Port port = new CasingPorts.Port(0.3f, -0.1f, 0.5f, 1.0f, 0.0f, 0.0f);
        // The same port gives the expected position that is handed to ejectAt, so the spawn must
        // land exactly there.
        Vec3 want = CasingPorts.position(p.getEyePosition(), p.getYRot(), p.getXRot(), port);
        ResourceLocation kar98 = ResourceLocation.fromNamespaceAndPath("tacz", "kar98");
        // Report id 1 names the kar98, the gun of the pending shot.
        CasingEjector.ejectAt(p, new CasingFlight.EjectAt(1, kar98, false, true, want,
                new Vec3(-0.2, 0.05, 0.0)));
        List<ItemEntity> casings = casingsNear(helper, p);
        helper.assertValueEqual(casings.size(), 1, "one casing when the bolt is worked");
        // The 0.001 tolerance demands the computed port itself, not just a spot near the shooter.
        helper.assertTrue(casings.get(0).position().distanceTo(want) < 0.001,
                "at the port of that moment");
        // A second report with no shot since ejects nothing.
        CasingEjector.ejectAt(p, new CasingFlight.EjectAt(2, kar98, false, true, want,
                new Vec3(-0.2, 0.05, 0.0)));
        // Still one casing: the first report used up the shot, so the second finds nothing to pair
        // with.
        helper.assertValueEqual(casingsNear(helper, p).size(), 1,
                "a second report without a shot spawns nothing");
        // Only this casing needs discarding, as the count above shows nothing else spawned.
        casings.get(0).discard();
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    // With no report when the bolt is worked, the shell still falls out once
    // the bolt time is up.
    @GameTest(template = "platform", timeoutTicks = 120)
    public static void boltActionCasingFallsOutWithoutAReport(GameTestHelper helper) {
        // Rotation is left as it is; only the casing count is checked here, not its position.
        ServerPlayer p = TestPlayers.survival(helper);
        ItemStack kar = TaczBridgeGameTests.gun("kar98", 5);
        p.setItemInHand(InteractionHand.MAIN_HAND, kar);
        NeoForge.EVENT_BUS.post(new GunFireEvent(p, kar,
                LogicalSide.SERVER));
        helper.assertTrue(casingsNear(helper, p).isEmpty(), "no casing at the shot");
        // Polled every tick until exactly one casing exists. The cleanup runs in the passing
        // check.
        helper.succeedWhen(() -> {
            // While the count is still 0 this throws and succeedWhen tries again next tick, so the
            // 120-tick timeout bounds the bolt time the test accepts.
            helper.assertValueEqual(casingsNear(helper, p).size(), 1,
                    "the casing falls out after the bolt time");
            casingsNear(helper, p).forEach(e -> e.discard());
            TestPlayers.remove(helper, p);
        });
    }

    // A port that was reported is the one used for the next shell.
    @GameTest(template = "platform")
    public static void reportedPortIsUsed(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        CasingPorts.Port port = new CasingPorts.Port(0.45f, -0.30f, 0.60f, 0.0f, 0.0f, 1.0f);
        // The port is reported for this player and gun id before the shot that should use it.
        CasingPorts.report(p, ResourceLocation.fromNamespaceAndPath("tacz", "glock_17"),
                false, port);
        // shoot() zeroes the rotation after the report was made; the expected position below is
        // computed with that zeroed rotation.
        ItemEntity casing = shoot(helper, p, "glock_17", 17);
        casing.setNeverPickUp();
        Vec3 want = CasingPorts.position(p.getEyePosition(), p.getYRot(), p.getXRot(), port);
        helper.assertTrue(casing.position().distanceTo(want) < 0.001,
                "spawned at the reported port (" + casing.position() + " vs " + want + ")");
        // At pitch 0, a dot product above 0.8 means the casing flies within about 37° of straight
        // ahead.
        Vec3 forward = Vec3.directionFromRotation(0.0f, p.getYRot());
        helper.assertTrue(casing.getDeltaMovement().normalize().dot(forward) > 0.8,
                "flies in the reported direction");
        // Clears this player's reported port so later tests do not inherit it.
        CasingPorts.forget(p.getUUID());
        TestPlayers.remove(helper, p);
        helper.succeed();
    }
}
