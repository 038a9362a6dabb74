/*
 * Checks where the server places a fired casing after a shot. A real shot through IGunOperator
 * shows that the server holds back until CasingEjector.REPORT_WAIT ticks pass without a client
 * report, then spawns one ejected PhysicsItemEntity. The port test fires through the fire event
 * and records every rifle casing that joins the level in the shared SPAWNED list. It compares each
 * spawn point with CasingPorts.position for the port expected at that stage. Each stage adds a
 * payload that should outrank the one before, so the assertions must run in this order.
 */
package com.selrino.casing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.ammo.AmmoClass;
import com.selrino.drop.PhysicsItemEntity;
import com.selrino.registry.ModItems;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.event.common.GunFireEvent;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.entity.EntityKineticBullet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

/** A shot with no client report ejects its fired casing from the server's own port once the wait is over. */
class CasingEjectorTest {

    @Test
    void shotEjectsItsCasing() {
        // Registers a closed-bolt test pistol from inline JSON before any stack of it is built.
        TestMod.gun("tacz:test_p226", "pistol", "{\"ammo\":\"tacz:9mm\",\"ammo_amount\":15,\"bolt\":\"closed_bolt\"}");
        ServerPlayer player = TestMod.player(600.5, 70, 0.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, GunItemBuilder.create()
                .setId(ResourceLocation.parse("tacz:test_p226")).setAmmoCount(5).setAmmoInBarrel(true).build());
        IGunOperator op = IGunOperator.fromLivingEntity(player);
        // The operator is set up and the main-hand gun drawn before shooting.
        op.initialData();
        op.draw(player::getMainHandItem);
        // The suppliers give pitch -80 and yaw 0, a steep upward shot.
        assertEquals(ShootResult.SUCCESS, op.shoot(() -> -80F, () -> 0F));
        AABB around = new AABB(player.blockPosition()).inflate(8);
        // The bullets are removed at once so they do not go on flying while the server ticks
        // below.
        player.level().getEntitiesOfClass(EntityKineticBullet.class, around).forEach(Entity::discard);
        assertTrue(casings(player, around).isEmpty(), "the server waits for the client's report first");

        // The loop runs REPORT_WAIT + 1 ticks, one past the wait; with a wait of 5 it ticks for i
        // = 0 through 5, six times. Passing () -> true tells each tick that it still has time.
        for (int i = 0; i <= CasingEjector.REPORT_WAIT; i++) {
            TestMod.server().tickServer(() -> true);
        }
        List<ItemEntity> casings = casings(player, around);
        assertEquals(1, casings.size(), "one fired pistol casing");
        // The casing is the mod's physics item and carries the ejected mark.
        assertTrue(casings.getFirst() instanceof PhysicsItemEntity physics && physics.ejected());
        casings.forEach(Entity::discard);
    }

    /** Where each fired rifle casing entered the level. */
    private static final List<Vec3> SPAWNED = new ArrayList<>();

    static {
        // Registered once when the class loads, so it stays on the bus for every later test; each
        // rifle casing is recorded where it joins and set so it can never be picked up.
        NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, e -> {
            if (e.getEntity() instanceof ItemEntity item && item.getItem().is(ModItems.FIRED_RIFLE_CASING.get())) {
                SPAWNED.add(item.position());
                item.setNeverPickUp();
            }
        });
    }

    /**
     * The port order: the client's reported flight, then the third-person port, then the port the
     * player reported for this gun, then the gun's ports.json entry, then the default port.
     */
    @Test
    void portChoiceOrder() {
        // Both guns fire rifle casings, which the listener records; the first two checks show that
        // only ak47 has a ports.json entry.
        ItemStack ak = TestMod.gun("ak47", AmmoClass.RIFLE, 30);
        ItemStack m4 = TestMod.gun("m4a1", AmmoClass.RIFLE, 30);
        ServerPlayer player = TestMod.player(13000.5, 70, 0.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, ak);
        ResourceLocation akId = ResourceLocation.parse("tacz:ak47");
        // Must match the ak47 entry in ports.json for the second check to pass within 0.08.
        CasingPorts.Port table = new CasingPorts.Port(0.2f, -0.12f, 0.75f, 0.6f, 0.8f, -0.1f); // ports.json
        CasingPorts.Port reported = new CasingPorts.Port(0.45f, -0.30f, 0.60f, 0.0f, 0.0f, 1.0f);
        CasingPorts.Port body = new CasingPorts.Port(0.01f, -0.30f, 0.59f, 0.97f, 0.15f, 0.21f);

        // The m4a1 is fired before any report, so only the default applies to it.
        assertNear(player, CasingPorts.DEFAULT, fire(player, m4), "a gun missing from ports.json: the default port");
        assertNear(player, table, fire(player, ak), "the gun's ports.json port");
        // deliver hands the payload to the server handler as if this player had sent it; the
        // report is filed under akId.
        PayloadRegistrar.deliver(new CasingPorts.Report(akId, false, reported), player);
        assertNear(player, reported, fire(player, ak), "the player's reported port for the gun");
        // The report changed nothing for the m4a1, because it is keyed by the ak47's id.
        assertNear(player, CasingPorts.DEFAULT, fire(player, m4), "which belongs to that gun only");
        // A third-person view report for the ak47 now outranks the reported port.
        PayloadRegistrar.deliver(new CasingPorts.View(true, akId, body), player);
        assertNear(player, body, fire(player, ak), "the third-person port");

        // This shot is posted without ticking, so the server is still waiting for a report when
        // the flight arrives.
        NeoForge.EVENT_BUS.post(new GunFireEvent(player, ak, LogicalSide.SERVER));
        Vec3 seen = player.getEyePosition().add(0.4, -0.3, 0.8);
        SPAWNED.clear();
        // The client's flight names its own spawn point, seen, and a velocity; SPAWNED is cleared
        // first so only this casing is counted.
        PayloadRegistrar.deliver(new CasingFlight.EjectAt(4, akId, false, true, seen, new Vec3(-0.2, 0.1, 0)), player);
        assertEquals(List.of(seen), SPAWNED, "the client's flight beats every port");
        // Removes every rifle casing left within 8 blocks of the player.
        casings(player, ModItems.FIRED_RIFLE_CASING.get()).forEach(Entity::discard);
    }

    /** Fires the gun through TACZ's fire event and lets the report wait run out: where the casing spawned. */
    private static Vec3 fire(ServerPlayer player, ItemStack gun) {
        // Cleared first so that SPAWNED holds only this shot's casing.
        SPAWNED.clear();
        NeoForge.EVENT_BUS.post(new GunFireEvent(player, gun, LogicalSide.SERVER));
        // The same REPORT_WAIT + 1 ticks as above, so the wait for a client report runs out.
        for (int i = 0; i <= CasingEjector.REPORT_WAIT; i++) {
            TestMod.server().tickServer(() -> true);
        }
        assertEquals(1, SPAWNED.size(), "one casing per shot");
        return SPAWNED.getFirst();
    }

    /** Within the side offset of a sideways ejection (at most 0.065) of the port. */
    private static void assertNear(ServerPlayer player, CasingPorts.Port port, Vec3 spawned, String message) {
        // The expected point comes from CasingPorts.position with the player's eye position, yaw
        // and pitch.
        Vec3 at = CasingPorts.position(player.getEyePosition(), player.getYRot(), player.getXRot(), port);
        // 0.08 is a little above the 0.065 side offset, so a sideways shift still passes; the
        // distance is added to the failure message.
        assertTrue(spawned.distanceTo(at) < 0.08, message + " (" + spawned.distanceTo(at) + ")");
    }

    /**
     * Ground items of the given casing within 8 blocks of the player's block.
     */
    private static List<ItemEntity> casings(ServerPlayer player, net.minecraft.world.item.Item casing) {
        return player.level().getEntitiesOfClass(ItemEntity.class, new AABB(player.blockPosition()).inflate(8),
                e -> e.getItem().is(casing));
    }

    /**
     * Fired pistol casings inside the given box.
     */
    private static List<ItemEntity> casings(ServerPlayer player, AABB around) {
        return player.level().getEntitiesOfClass(ItemEntity.class, around,
                e -> e.getItem().is(ModItems.FIRED_PISTOL_CASING.get()));
    }
}
