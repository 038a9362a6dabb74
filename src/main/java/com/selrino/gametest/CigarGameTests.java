/*
 * Exercises the commando cigar inside game tests on a flat platform. One test drives the item's
 * use and finish calls directly on a survival player three times, checking its stack rules,
 * cooldowns and effects, and that it stays in the hand. The other hurts fresh players with a
 * bullet damage source and a generic one, and compares the health lost with and without the cigar
 * held. Each test removes every player it creates before calling succeed.
 */
package com.selrino.gametest;

import com.selrino.registry.CommandoBoss;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** The commando cigar: it smokes forever, gives no potion effects and cuts bullet damage while held. */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class CigarGameTests {

    /**
     * The cigar never breaks and never stacks. Every drag finishes without a use cooldown
     * and without potion effects, and the cigar stays in the hand afterwards.
     */
    @GameTest(template = "platform")
    public static void cigarSmokesForeverWithoutPotionEffects(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = TestPlayers.survival(helper);
        ItemStack cigar = new ItemStack(CommandoBoss.COMMANDO_CIGAR.get());
        // Checked on the fresh stack before it goes into the hand, so these assertions describe
        // the item's defaults rather than anything changed by use.
        helper.assertFalse(cigar.isDamageableItem(), "no durability");
        helper.assertValueEqual(cigar.getMaxStackSize(), 1, "stack of one");
        player.setItemInHand(InteractionHand.MAIN_HAND, cigar);

        // Three rounds rather than one show the cigar survives repeated drags; an item that shrank
        // or was replaced on finish would fail the in-hand check after the loop.
        for (int i = 0; i < 3; i++) {
            // A finished drag leaves no use cooldown behind.
            cigar.getItem().use(level, player, InteractionHand.MAIN_HAND);
            // use must start the using state; otherwise getUseItem below would not be the cigar
            // and finishUsingItem would test nothing.
            helper.assertTrue(player.isUsingItem(), "takes a drag (" + i + ")");
            // Finishing is called directly instead of waiting out the use duration, and
            // stopUsingItem then clears the using state so the next round's use starts fresh.
            player.getUseItem().finishUsingItem(level, player);
            player.stopUsingItem();
            helper.assertFalse(player.getCooldowns().isOnCooldown(cigar.getItem()),
                    "no cooldown after drag " + i);
        }
        helper.assertTrue(player.getActiveEffects().isEmpty(),
                "no potion effects (" + player.getActiveEffects() + ")");
        helper.assertTrue(player.getMainHandItem().is(CommandoBoss.COMMANDO_CIGAR.get()),
                "still there after three drags");
        TestPlayers.remove(helper, player);
        helper.succeed();
    }

    /** Holding a cigar in either hand shaves 25% off bullet hits. */
    @GameTest(template = "platform")
    public static void heldCigarStopsAQuarterOfTheBulletDamage(GameTestHelper helper) {
        // The source is built from the tacz bullet damage type, so the reduction is measured
        // against the type guns deal.
        DamageSource bullet = ArmorGameTests.damage(helper, "tacz", "bullet");
        float dealt = 8f;
        // 8 damage less a quarter is 8 × 0.75 = 6, the loss expected while a cigar is held.
        float expected = 6f;
        helper.assertValueEqual(expected, 6f, "a quarter less");
        // Main hand, off hand, then null as a control with no cigar, where the full 8 must be
        // lost; each pass uses a new player so earlier damage does not carry over.
        for (InteractionHand hand : new InteractionHand[] {
                InteractionHand.MAIN_HAND, InteractionHand.OFF_HAND, null
        }) {
            ServerPlayer p = ArmorGameTests.vulnerable(TestPlayers.survival(helper));
            if (hand != null) {
                p.setItemInHand(hand, new ItemStack(CommandoBoss.COMMANDO_CIGAR.get()));
            }
            float before = p.getHealth();
            p.hurt(bullet, dealt);
            float lost = before - p.getHealth();
            float want = hand != null ? expected : dealt;
            // A 0.01 tolerance absorbs float rounding in the damage math.
            helper.assertTrue(Math.abs(lost - want) < 0.01f,
                    "bullet damage with the cigar in " + hand + ": " + lost + " (want " + want + ")");
            TestPlayers.remove(helper, p);
        }
        // Other damage is not reduced.
        ServerPlayer p = ArmorGameTests.vulnerable(TestPlayers.survival(helper));
        // With the cigar in the off hand, a generic hit of 8 must still cost the full 8 health, so
        // the reduction is tied to the bullet source and not applied to every hit.
        p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(CommandoBoss.COMMANDO_CIGAR.get()));
        float before = p.getHealth();
        p.hurt(helper.getLevel().damageSources().generic(), dealt);
        helper.assertTrue(Math.abs((before - p.getHealth()) - dealt) < 0.01f,
                "other damage is not reduced (" + (before - p.getHealth()) + ")");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }
}
