/*
 * Game tests that measure how fast items accelerate downward. measureFall drops a physics item
 * with no starting speed in a tall template, samples its height on six airborne ticks and checks
 * each second difference against a band. A fired rifle casing must fall in a lower band than a
 * field manual dropped the same way, which shows casings get their own pull while other physics
 * items keep the normal one.
 */
package com.selrino.gametest;

import com.selrino.drop.PhysicsItemEntity;
import com.selrino.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Fired casings fall with their own gravity, other items keep the game's.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class CasingPhysicsGameTests {

    /**
     * Drops {@code stack} as a physics item, records its first six heights in the air and checks
     * that every second difference (the fall per tick squared) lies between {@code low} and
     * {@code high}.
     */
    static void measureFall(GameTestHelper helper, ItemStack stack, double low, double high, String what) {
        // Six blocks above the template origin leaves room for six airborne ticks before the item
        // lands.
        ServerLevel level = helper.getLevel();
        // x and z of 4.5 put the drop at the centre of a block column.
        Vec3 at = helper.absoluteVec(new Vec3(4.5, 6.0, 4.5));
        // Zero starting velocity, so the first differences come only from the fall and drag.
        ItemEntity item = PhysicsItemEntity.create(level, at.x, at.y, at.z, stack, 0, 0, 0);
        // create is typed as ItemEntity, so this confirms the physics item class is what came
        // back.
        helper.assertTrue(item instanceof PhysicsItemEntity, "a physics item");
        // Nothing may pick the item up while its heights are being recorded.
        item.setNeverPickUp();
        level.addFreshEntity(item);

        // Only the tick callback touches this list, so a plain ArrayList is enough.
        List<Double> heights = new ArrayList<>();
        helper.onEachTick(() -> {
            // Ticks on the ground are skipped. If it lands before six airborne samples, the check
            // never runs and the test ends by its 60-tick timeout.
            if (heights.size() < 6 && !item.onGround()) {
                heights.add(item.getY());
            }
            if (heights.size() == 6) {
                // A seventh entry so the check runs only once.
                heights.add(Double.NaN);
                // i runs 1..4, the four interior points of six heights.
                for (int i = 1; i < 5; i++) {
                    // Falling gives a negative second difference, so it is negated below. Example:
                    // 6.000, 5.976, 5.928 gives 5.928 - 11.952 + 6.000 = -0.024, inside the casing
                    // range.
                    double acceleration = heights.get(i + 1) - 2 * heights.get(i) + heights.get(i - 1);
                    // Both bounds are inclusive; the failure message prints the measured value to
                    // four decimals beside the wanted band.
                    helper.assertTrue(-acceleration >= low && -acceleration <= high,
                            what + " falls " + String.format("%.4f", -acceleration)
                                    + " blocks/tick\u00b2 (want " + low + ".." + high + ")");
                }
                // Discarded before succeed() so the falling item does not outlive the test.
                item.discard();
                helper.succeed();
            }
        });
    }

    /**
     * platform_tall gives the six blocks of fall room measureFall needs; 60 ticks ends a run in
     * which the item lands too soon.
     */
    @GameTest(template = "platform_tall", timeoutTicks = 60)
    public static void casingsFallLikeRealBrass(GameTestHelper helper) {
        // The casing's band 0.020..0.028 does not overlap the field manual's 0.035..0.042, so one
        // band cannot pass both items.
        measureFall(helper, new ItemStack(ModItems.FIRED_RIFLE_CASING.get()), 0.020, 0.028, "a casing");
    }

    /**
     * Other items keep the gravity the game gave them.
     */
    @GameTest(template = "platform_tall", timeoutTicks = 60)
    public static void otherItemsStillFallLikeItems(GameTestHelper helper) {
        // Same drop with a non-casing item; together with the test above this shows only casings
        // get the weaker pull.
        measureFall(helper, new ItemStack(ModItems.FIELD_MANUAL.get()), 0.035, 0.042, "a field manual");
    }
}
