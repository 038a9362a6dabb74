/*
 * Game tests for spent casings, driven through CasingEjector directly or through a GunFireEvent
 * posted on the NeoForge event bus. Each test creates a survival player with TestPlayers and
 * builds guns with TaczBridgeGameTests.gun, then inspects the casing ItemEntity objects that end
 * up in the level. Each test that creates a player removes it again before calling succeed. The
 * slow stacking test has its own batch, so its long wait stays apart from the other tests.
 */
package com.selrino.gametest;

import com.tacz.guns.api.event.common.GunFireEvent;
import com.selrino.casing.CasingEjector;
import com.selrino.config.TmConfig;
import com.selrino.drop.PhysicsItemEntity;
import com.selrino.registry.ModItems;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Spent casings fly out of a firing gun. */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class CasingGameTests {

    /**
     * Default timeout; every check here runs on the same tick as the eject call.
     */
    @GameTest(template = "platform")
    public static void ejectSpawnsPistolCasing(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        ItemStack glock = TaczBridgeGameTests.gun("glock_17", 10);
        // eject returns an Optional; orElseThrow fails the test when nothing is ejected, and the
        // cast expects an ItemEntity.
        ItemEntity item = (ItemEntity) CasingEjector.eject(p, glock).orElseThrow();
        helper.assertTrue(item.getItem().is(ModItems.FIRED_PISTOL_CASING.get()), "fired pistol casing");
        helper.assertTrue(item.distanceTo(p) < 2.0, "near the shooter");
        // 60 * 20 ticks is 1200 ticks, which is 60 seconds at the standard 20 ticks per second.
        helper.assertValueEqual(item.lifespan, 60 * 20, "short lifespan");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /** Every shot throws its own casing into the air, even with many loose casings around.
     *  Only once the flying casing lands is it absorbed by the nearest pile, so the number of
     *  lying casings stays limited and no casing is lost. */
    @GameTest(template = "platform", timeoutTicks = 260)
    public static void everyShotThrowsAFlyingCasingEvenWhenManyLieAround(GameTestHelper helper) {
        // Ejects two casings back to back, waits 40 ticks for the first to land, then fires more
        // casings near it and among a ring of loose ones. All assertions are nested in delayed
        // tasks, so their order in time follows the nesting.
        ServerPlayer p = TestPlayers.survival(helper);
        ItemStack glock = TaczBridgeGameTests.gun("glock_17", 10);
        ItemEntity first = (ItemEntity) CasingEjector.eject(p, glock).orElseThrow();
        first.setNeverPickUp();   // the shooter must not pick the casings up during the test
        ItemEntity second = (ItemEntity) CasingEjector.eject(p, glock).orElseThrow();
        second.setNeverPickUp();
        // A reference comparison: the second shot must produce a separate entity, not a larger
        // stack on the first.
        helper.assertFalse(second == first, "no merge into a flying casing");
        // after 2 s the first casing lies on the ground
        helper.runAfterDelay(40, () -> {
            helper.assertTrue(first.onGround(), "the casing lies on the ground");
            // move the lying casing right next to the shooter
            first.setPos(p.getX() + 0.5, p.getY(), p.getZ());
            ItemEntity third = (ItemEntity) CasingEjector.eject(p, glock).orElseThrow();
            third.setNeverPickUp();
            helper.assertTrue(third != first && third != second,
                    "the next shot ejects its own casing even next to a lying one");
            helper.assertValueEqual(first.getItem().getCount(), 1, "the lying casing did not grow");
            // scatter as many loose casings around the shooter as the config allows
            int max = TmConfig.CASING_MAX_LOOSE.get();
            for (int i = 0; i < max; i++) {
                double a = i * 2 * Math.PI / max;
                double r = 1.2 + (i % 3) * 0.5;     // three rings at different distances
                ItemEntity loose = new ItemEntity(helper.getLevel(), p.getX() + Math.cos(a) * r, p.getY(),
                        p.getZ() + Math.sin(a) * r,
                        new ItemStack(ModItems.FIRED_PISTOL_CASING.get()), 0, 0, 0);
                loose.setNeverPickUp();
                helper.getLevel().addFreshEntity(loose);
            }
            // Queries the level again on each get(), and inflates the bounds by 4 so that casings
            // thrown past the structure's edge still count.
            Supplier<List<ItemEntity>> casings = () -> helper.getLevel()
                    .getEntitiesOfClass(ItemEntity.class, helper.getBounds().inflate(4.0),
                            e -> e.isAlive() && e.getItem().is(ModItems.FIRED_PISTOL_CASING.get()));
            // The 5-tick wait lets the freshly added loose casings settle before the baseline
            // count is taken.
            helper.runAfterDelay(5, () -> {
                int entitiesBefore = casings.get().size();
                ItemEntity flying = (ItemEntity) CasingEjector.eject(p, glock).orElseThrow();
                flying.setNeverPickUp();
                helper.assertValueEqual(flying.getItem().getCount(), 1,
                        "the shot throws its own casing");
                helper.assertFalse(flying.onGround(), "it flies");
                helper.assertTrue(flying.getDeltaMovement().length() > 0.05, "out of the gun");
                // Exactly one more entity right after the shot shows that the new casing did not
                // merge into any pile on the way out.
                helper.assertValueEqual(casings.get().size(), entitiesBefore + 1,
                        "a new casing in the air, nothing joined a pile");
                // after landing the flying casing has joined a pile: one entity fewer, same casing count
                helper.runAfterDelay(110, () -> {
                    helper.assertFalse(flying.isAlive(), "after landing it joined the nearest pile");
                    helper.assertValueEqual(casings.get().size(), entitiesBefore,
                            "so the number of lying casings stays limited");
                    // The total is first, second, third and the last flying casing (4) plus the
                    // max loose ones, so merging must keep every casing in some stack.
                    helper.assertValueEqual(casings.get().stream().mapToInt(e -> e.getItem().getCount()).sum(),
                            4 + max, "no casing lost");
                    TestPlayers.remove(helper, p);
                    helper.succeed();
                });
            });
        });
    }

    /** Lying casings stack into one only after about 30 s on the ground. Runs in its own batch. */
    @GameTest(template = "platform", timeoutTicks = 760, batch = "casing_merge_slow")
    public static void lyingCasingsStackOnlyAfterThirtySeconds(GameTestHelper helper) {
        // Spawns two physics casings 0.2 blocks apart with no velocity, just above the floor, then
        // checks them at two fixed times counted from the start of the test.
        ServerLevel level = helper.getLevel();
        Vec3 spot = helper.absoluteVec(new Vec3(4.5, 2.05, 4.5));   // a little above the floor
        for (int i = 0; i < 2; i++) {
            ItemEntity e = PhysicsItemEntity.create(level, spot.x + i * 0.2, spot.y, spot.z,
                    new ItemStack(ModItems.FIRED_PISTOL_CASING.get()), 0, 0, 0);
            level.addFreshEntity(e);
        }
        Supplier<List<ItemEntity>> casings = () -> level.getEntitiesOfClass(
                ItemEntity.class, helper.getBounds(),
                e -> e.isAlive() && e.getItem().is(ModItems.FIRED_PISTOL_CASING.get()));
        // Both delays count from test start, since neither task is nested: 400 ticks is 20 s,
        // while 680 ticks is 34 s, leaving some margin past the 30 s threshold.
        helper.runAfterDelay(400, () -> helper.assertValueEqual(casings.get().size(), 2,
                "after 20 s they still lie apart"));
        helper.runAfterDelay(680, () -> {
            helper.assertValueEqual(casings.get().size(), 1, "after 30 s on the ground they stack");
            helper.assertValueEqual(casings.get().get(0).getItem().getCount(), 2, "two casings in the stack");
            helper.succeed();
        });
    }

    /** Rockets have no casing; the break-action grenade launcher keeps its casing until reload. */
    @GameTest(template = "platform")
    public static void rocketsHaveNoCasingGrenadesKeepTheirsUntilReload(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        // An empty Optional means the rocket launcher produced no casing entity.
        helper.assertTrue(CasingEjector.eject(p, TaczBridgeGameTests.gun("rpg7", 1)).isEmpty(),
                "rockets have no casing");
        ItemStack m320 = TaczBridgeGameTests.gun("m320", 1);
        // For a gun that keeps its casings, onShot must eject nothing and increase the spent count
        // to 1, and ejectSpent later returns that count as dropped entities.
        helper.assertTrue(CasingEjector.keepsCasings(m320), "the break-action launcher keeps its casing");
        helper.assertTrue(CasingEjector.onShot(p, m320).isEmpty(), "nothing flies out on the shot");
        helper.assertValueEqual(CasingEjector.spent(m320), 1, "one spent casing in the launcher");
        List<ItemEntity> dropped = CasingEjector.ejectSpent(p, m320);
        helper.assertValueEqual(dropped.size(), 1, "one casing");
        helper.assertTrue(dropped.get(0).getItem().is(ModItems.FIRED_GRENADE_CASING.get()),
                "reloading drops a fired 40mm casing");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform", timeoutTicks = 60)
    public static void fireEventEjectsCasing(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        // A full event path: the gun is held in the main hand, the fire event is posted on the
        // server side, and the test looks for a casing in the world 8 ticks later.
        ItemStack rifle = TaczBridgeGameTests.gun("ak47", 30);
        p.setItemInHand(InteractionHand.MAIN_HAND, rifle);
        NeoForge.EVENT_BUS.post(new GunFireEvent(p, rifle, LogicalSide.SERVER));
        helper.runAfterDelay(8, () -> {
            AABB box = p.getBoundingBox().inflate(3.0);
            // A fired rifle casing or casing scrap both count as an ejection, and the search box
            // reaches 3 blocks beyond the player.
            boolean ejected = helper.getLevel().getEntitiesOfClass(ItemEntity.class, box).stream()
                    .anyMatch(e -> e.getItem().is(ModItems.FIRED_RIFLE_CASING.get())
                            || e.getItem().is(ModItems.CASING_SCRAP.get()));
            helper.assertTrue(ejected, "rifle casing ejected on fire");
            TestPlayers.remove(helper, p);
            helper.succeed();
        });
    }

    /** The P90 ejects its own casing item on fire. */
    @GameTest(template = "platform", timeoutTicks = 60)
    public static void p90EjectsItsOwnCasingsOnFire(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        // Checks keepsCasings first, because a gun that keeps its casings would eject nothing on
        // fire.
        ItemStack p90 = TaczBridgeGameTests.gun("p90", 50);
        // the P90 does not keep its casings
        helper.assertFalse(CasingEjector.keepsCasings(p90), "the P90 does not keep its casings");
        p.setItemInHand(InteractionHand.MAIN_HAND, p90);
        NeoForge.EVENT_BUS.post(new GunFireEvent(p, p90, LogicalSide.SERVER));
        helper.runAfterDelay(8, () -> {
            AABB box = p.getBoundingBox().inflate(3.0);
            // Same event path as the rifle test, but the match is on the P90's own fired casing
            // item or scrap.
            boolean ejected = helper.getLevel().getEntitiesOfClass(ItemEntity.class, box).stream()
                    .anyMatch(e -> e.getItem().is(ModItems.FIRED_P90_CASING.get())
                            || e.getItem().is(ModItems.CASING_SCRAP.get()));
            helper.assertTrue(ejected, "a P90 casing flies out of the P90");
            TestPlayers.remove(helper, p);
            helper.succeed();
        });
    }
}
