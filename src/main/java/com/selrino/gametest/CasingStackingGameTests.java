/*
 * Checks that fired casings stay separate entities both in flight and after landing. A survival
 * test player fires one casing at once and two more at ticks 2 and 4. The player is moved aside at
 * tick 6, and at tick 8 the airborne casings are counted by entity and by item total. At tick 120
 * the landed casings are counted again and a fourth shot is fired from the pile. Every step reads
 * the world through casings() and total(), and all steps share the one player and gun.
 */
package com.selrino.gametest;

import com.selrino.casing.CasingEjector;
import com.selrino.registry.ModItems;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Fired casings fly as separate entities; a fresh casing ejected next to
 * landed ones does not join them.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class CasingStackingGameTests {

    @GameTest(template = "platform_tall", timeoutTicks = 400)
    public static void casingsStackOnlyOnTheGround(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        ItemStack glock = TaczBridgeGameTests.gun("glock_17", 10);
        // orElseThrow fails the test at once if the ejector produced no casing entity.
        ItemEntity first = CasingEjector.eject(p, glock).orElseThrow();
        helper.assertFalse(first.onGround(), "a freshly ejected casing is still in the air");

        /* Two more shots a few ticks apart: none of the casings may have
         * landed yet. */
        helper.runAfterDelay(2L, () -> CasingEjector.eject(p, glock));
        // Each delay counts from the tick the test started, because all steps are scheduled up
        // front.
        helper.runAfterDelay(4L, () -> CasingEjector.eject(p, glock));
        helper.runAfterDelay(6L, () -> {
            // The pickup delay set at the landing check below is there so that moving the player
            // onto the pile does not collect casings and change the count.
            Vec3 away = helper.absoluteVec(new Vec3(1.5, 2.5, 1.5)); /* move the player out of the way */
            p.moveTo(away.x, away.y, away.z);
        });
        // At this point the casings are 8, 6 and 4 ticks old, and the check relies on none of them
        // reaching the ground that fast.
        helper.runAfterDelay(8L, () -> {
            List<ItemEntity> flying = casings(helper);
            helper.assertTrue(flying.stream().noneMatch(Entity::onGround), "none of them has landed yet");
            /* Three separate entities, never one stack. */
            helper.assertValueEqual(flying.size(), 3, "three separate casings in the air");
            // The item total is checked beside the entity count, so a merge into one stack of
            // three fails the size check while the total still reads 3.
            helper.assertValueEqual(total(flying), 3, "three casings in the air");
        });
        // 120 ticks is 6 seconds at 20 ticks per second, matching the message below.
        helper.runAfterDelay(120L, () -> {
            List<ItemEntity> landed = casings(helper);
            // The emptiness check is needed because allMatch on an empty list is true, which would
            // pass with every casing gone.
            helper.assertTrue(!landed.isEmpty() && landed.stream().allMatch(Entity::onGround),
                    "the casings lie on the ground (" + landed.size() + " entities)");
            helper.assertValueEqual(landed.size(), 3, "three separate casings on the ground after 6 s");

            /* A shot next to the landed casings must fly on its own. */
            for (ItemEntity e : landed) e.setPickUpDelay(200);
            ItemEntity pile = landed.get(0);
            p.moveTo(pile.getX(), pile.getY(), pile.getZ());
            // Fired with the player standing on the first landed casing, so the new casing starts
            // right beside the pile.
            ItemEntity fresh = CasingEjector.eject(p, glock).orElseThrow();
            // Entity identity, not count: the fresh casing must be a new entity, not one that
            // joined a landed stack.
            helper.assertTrue(!landed.contains(fresh), "the fresh casing flies on its own");
            // Three landed casings plus the fresh one give 4.
            helper.assertValueEqual(total(casings(helper)), 4, "four casings, none lost");
            TestPlayers.remove(helper, p);
            helper.succeed();
        });
    }

    private static List<ItemEntity> casings(GameTestHelper helper) {
        // Only live fired pistol casings inside the test bounds count, so entities removed by
        // merging or pickup drop out.
        return helper.getLevel().getEntitiesOfClass(ItemEntity.class, helper.getBounds(),
                e -> e.isAlive() && e.getItem().is(ModItems.FIRED_PISTOL_CASING.get()));
    }

    private static int total(List<ItemEntity> items) {
        // Sums stack counts, so a single entity holding three casings adds 3, just like three
        // entities of one each.
        return items.stream().mapToInt(e -> e.getItem().getCount()).sum();
    }
}
