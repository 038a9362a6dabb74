/*
 * Game tests for turning standard ammunition into tracer rounds with tracer powder, both by
 * inventory clicks and by crafting recipes, and for what a tracer round does when fired. rounds
 * and powder build the stacks, and rightClick puts one stack on the cursor and right-clicks
 * inventory slot 9, which holds the other. count totals matching items across the cursor and the
 * whole inventory, so results are found wherever the menu put them. The recipe tests build a
 * CraftingInput by hand and ask the level's recipe manager for a crafting match. The last test
 * loads only tracer variants into a glock and waits for a tracer bullet to appear.
 */
package com.selrino.gametest;

import com.tacz.guns.api.item.IAmmo;
import com.selrino.ammo.AmmoClass;
import com.selrino.ammo.AmmoVariant;
import com.selrino.ammo.AmmoVariants;
import com.selrino.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tracer rounds, and the powder that makes them: glowstone dust and gunpowder
 * craft four tracer powder, and powder on rounds (or rounds on powder) or both
 * in the crafting grid turn standard rounds into tracers. Rockets, grenades
 * and special rounds stay as they are.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class TracerGameTests {

    /**
     * In the inventory menu slot 9 follows the result (0), crafting (1-4) and armor (5-8) slots;
     * in the player's inventory index 9 follows the nine hotbar slots. Both name the same slot, so
     * clicks and setItem/getItem meet.
     */
    static final int SLOT = 9; // first inventory slot

    static ItemStack rounds(AmmoClass c, AmmoVariant v, int n) {
        // The ammo id comes from the class, and the variant is passed through, so one helper makes
        // every round type used here.
        return AmmoVariants.cartridges(c.ammoId(), v, n);
    }

    static net.minecraft.world.item.ItemStack powder(int n) {
        return new net.minecraft.world.item.ItemStack(ModItems.TRACER_POWDER.get(), n);
    }

    /**
     * True only for an ammo item with the given class id and variant.
     */
    static boolean isAmmo(net.minecraft.world.item.ItemStack s, AmmoClass c, AmmoVariant v) {
        // The stack must be an IAmmo item whose ammo id equals the class's, and the variant is
        // compared by identity with ==.
        return s.getItem() instanceof IAmmo a && a.getAmmoId(s).equals(c.ammoId()) && AmmoVariants.of(s) == v;
    }

    /** Right-clicks slot SLOT of the inventory menu while carrying the given stack. */
    static void rightClick(ServerPlayer p, net.minecraft.world.item.ItemStack carried) {
        // Puts the stack on the cursor; button 1 with PICKUP is a right-click on that slot.
        p.inventoryMenu.setCarried(carried);
        p.inventoryMenu.clicked(SLOT, 1, net.minecraft.world.inventory.ClickType.PICKUP, p);
    }

    static int count(ServerPlayer p, java.util.function.Predicate<net.minecraft.world.item.ItemStack> which) {
        // Counts the cursor as well as every inventory slot, since converted or leftover stacks
        // may end up on either.
        int n = which.test(p.inventoryMenu.getCarried()) ? p.inventoryMenu.getCarried().getCount() : 0;
        // getContainerSize covers the player's whole inventory container, armor and offhand
        // included, not just the main slots.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            var s = p.getInventory().getItem(i);
            if (which.test(s)) {
                n += s.getCount();
            }
        }
        return n;
    }

    @GameTest(template = "platform", batch = "tracer_and_reload")
    public static void tracerPowderFromGlowstoneAndGunpowder(GameTestHelper helper) {
        // A 2 by 1 grid holding one glowstone dust and one gunpowder.
        var input = net.minecraft.world.item.crafting.CraftingInput.of(2, 1,
                List.of(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GLOWSTONE_DUST),
                        new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GUNPOWDER)));
        // getRecipeFor looks for any crafting recipe that matches this input; a present result
        // means some recipe accepts the pair.
        var recipe = helper.getLevel().getRecipeManager()
                .getRecipeFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING, input, helper.getLevel());
        helper.assertTrue(recipe.isPresent(), "glowstone dust + gunpowder is a recipe");
        // assemble builds the output for this exact input, so the count of 4 comes from the
        // matched recipe's result.
        var out = recipe.get().value().assemble(input, helper.getLevel().registryAccess());
        helper.assertTrue(out.is(ModItems.TRACER_POWDER.get()) && out.getCount() == 4, "4 tracer powder (" + out + ")");
        helper.succeed();
    }

    @GameTest(template = "platform", batch = "tracer_and_reload")
    public static void powderClickedOntoRoundsMakesTracers(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        p.getInventory().setItem(SLOT, rounds(AmmoClass.PISTOL, AmmoVariant.STANDARD, 20));
        // The counts in these tests fit eight rounds per powder: 20 rounds take all 3 powder, 30
        // rounds with 2 powder give 16 tracers, and 24 rounds use 3 of 4.
        rightClick(p, powder(3));
        // The converted rounds are expected to stay in the clicked slot as one stack of all 20.
        var slot = p.getInventory().getItem(SLOT);
        helper.assertTrue(isAmmo(slot, AmmoClass.PISTOL, AmmoVariant.TRACER) && slot.getCount() == 20,
                "20 tracer rounds (" + slot + ")");
        // An empty cursor afterwards shows that every powder was taken and none is left carried.
        helper.assertTrue(p.inventoryMenu.getCarried().isEmpty(), "3 powder used (" + p.inventoryMenu.getCarried() + ")");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform", batch = "tracer_and_reload")
    public static void powderReachesAsFarAsItGoes(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        p.getInventory().setItem(SLOT, rounds(AmmoClass.SNIPER, AmmoVariant.STANDARD, 30));
        // 2 powder cover 16 of the 30 rounds; the other 14 stay standard, wherever they end up.
        rightClick(p, powder(2));
        // Totals include the cursor as well as the inventory, since the menu may split the 30
        // rounds between them.
        helper.assertValueEqual(count(p, s -> isAmmo(s, AmmoClass.SNIPER, AmmoVariant.TRACER)), 16, "16 tracer rounds");
        helper.assertValueEqual(count(p, s -> isAmmo(s, AmmoClass.SNIPER, AmmoVariant.STANDARD)), 14, "14 standard rounds kept");
        // 2 powder at eight rounds each make exactly 16, so no powder is left anywhere.
        helper.assertValueEqual(count(p, s -> s.is(ModItems.TRACER_POWDER.get())), 0, "both powders used");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform", batch = "tracer_and_reload")
    public static void roundsClickedOntoPowderMakeTracers(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        // This time the four powder sit in the slot, the reverse of the two tests above.
        p.getInventory().setItem(SLOT, powder(4));
        // Rounds on the cursor and powder in the slot: the tracers stay on the cursor and the
        // unused powder in the slot.
        rightClick(p, rounds(AmmoClass.RIFLE, AmmoVariant.STANDARD, 24));
        var carried = p.inventoryMenu.getCarried();
        helper.assertTrue(isAmmo(carried, AmmoClass.RIFLE, AmmoVariant.TRACER) && carried.getCount() == 24,
                "24 tracer rounds (" + carried + ")");
        // The single leftover powder stays in the slot, while the cursor holds the tracers.
        helper.assertValueEqual(p.getInventory().getItem(SLOT).getCount(), 1, "3 of 4 powder used");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform", batch = "tracer_and_reload")
    public static void noTracerForRocketsGrenadesOrSpecialRounds(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        // Three cases run in turn with the same player: rocket, grenade, and a non-standard pistol
        // variant.
        for (ItemStack other : List.of(rounds(AmmoClass.ROCKET, AmmoVariant.STANDARD, 3),
                rounds(AmmoClass.GRENADE, AmmoVariant.STANDARD, 3),
                rounds(AmmoClass.PISTOL, AmmoVariant.ARMOR_PIERCING, 10))) {
            p.getInventory().clearContent();
            // The copy leaves the listed stack as it was for the message; clearing first keeps the
            // previous case's items out of the counts.
            p.getInventory().setItem(SLOT, other.copy());
            rightClick(p, powder(2));
            // Any IAmmo stack whose variant is TRACER counts, whatever its class, so a rocket
            // turned into a tracer also fails.
            helper.assertValueEqual(count(p, s -> AmmoVariants.of(s) == AmmoVariant.TRACER
                    && s.getItem() instanceof IAmmo), 0, "no tracer from " + other);
            // Both powders must still be somewhere, on the cursor or in the inventory.
            helper.assertValueEqual(count(p, s -> s.is(ModItems.TRACER_POWDER.get())), 2, "powder kept with " + other);
        }
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform", batch = "tracer_and_reload")
    public static void powderAndRoundsInTheCraftingGrid(GameTestHelper helper) {
        // Powder in cell 0 and rounds in cells 1 to 5, padded with EMPTY because a 3 by 3 input
        // takes nine stacks.
        List<net.minecraft.world.item.ItemStack> grid = new ArrayList<>(List.of(powder(1)));
        for (int i = 0; i < 5; i++) {
            // Each rifle round is its own one-count stack in its own cell, so five rounds fill
            // five cells.
            grid.add(rounds(AmmoClass.RIFLE, AmmoVariant.STANDARD, 1));
        }
        while (grid.size() < 9) {
            grid.add(net.minecraft.world.item.ItemStack.EMPTY);
        }
        var input = net.minecraft.world.item.crafting.CraftingInput.of(3, 3, grid);
        var recipe = helper.getLevel().getRecipeManager()
                .getRecipeFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING, input, helper.getLevel());
        helper.assertTrue(recipe.isPresent(), "powder + rounds is a recipe");
        var out = recipe.get().value().assemble(input, helper.getLevel().registryAccess());
        // One powder with five rounds gives five tracers, fewer than the eight one powder covers.
        helper.assertTrue(isAmmo(out, AmmoClass.RIFLE, AmmoVariant.TRACER) && out.getCount() == 5,
                "5 tracer rounds (" + out + ")");
        // Rockets never join it
        grid.set(6, rounds(AmmoClass.ROCKET, AmmoVariant.STANDARD, 1));
        // Cell 6 is the first empty cell, so only the rocket differs from the mix that worked.
        helper.assertFalse(helper.getLevel().getRecipeManager()
                .getRecipeFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING,
                        net.minecraft.world.item.crafting.CraftingInput.of(3, 3, grid), helper.getLevel()).isPresent(),
                "no rocket in the mix");
        helper.succeed();
    }

    @GameTest(template = "platform", timeoutTicks = 300, batch = "tracer_and_reload")
    public static void tracerRoundsGlowAndFireTracers(GameTestHelper helper) {
        // They shimmer in the bag — and a shot with one fires a tracer bullet
        helper.assertTrue(rounds(AmmoClass.PISTOL, AmmoVariant.TRACER, 8).hasFoil(), "tracer rounds shimmer");
        helper.assertFalse(rounds(AmmoClass.PISTOL, AmmoVariant.STANDARD, 8).hasFoil(), "standard rounds do not");
        // VariantGameTests.withGun supplies a player holding a glock_17.
        ServerPlayer p = VariantGameTests.withGun(helper, "glock_17", 5);
        // Every round set in the gun is a tracer, so whichever is fired first is one.
        com.selrino.combat.GunRounds.set(p.getMainHandItem(), List.of(
                AmmoVariant.TRACER, AmmoVariant.TRACER, AmmoVariant.TRACER, AmmoVariant.TRACER, AmmoVariant.TRACER));
        // initialData and then draw run once before the tick loop, which then waits for the draw
        // cooldown they leave.
        var op = com.tacz.guns.api.entity.IGunOperator.fromLivingEntity(p);
        op.initialData();
        op.draw(p::getMainHandItem);
        helper.onEachTick(() -> {
            com.selrino.gametest.RealTime.sleep(25);
            // Ticks the player on every game tick so the draw cooldown counts down.
            p.doTick();
            // Shoots only once the gun is drawn, level at pitch 0 and along the current yaw.
            if (op.getSynDrawCoolDown() == 0) {
                // shoot is called on every tick once the gun is drawn, so several bullets may
                // exist by the time the check passes.
                op.shoot(() -> 0.0F, () -> p.getYRot());
            }
        });
        // Retried each tick until it passes or the 300-tick timeout runs out; searches 40 blocks
        // around the player.
        helper.succeedWhen(() -> {
            List<com.tacz.guns.entity.EntityKineticBullet> bullets =
                    helper.getLevel().getEntitiesOfClass(com.tacz.guns.entity.EntityKineticBullet.class, p.getBoundingBox().inflate(40));
            helper.assertFalse(bullets.isEmpty(), "bullet fired");
            // The first bullet found is enough, as every loaded round is a tracer.
            helper.assertTrue(bullets.get(0).isTracerAmmo(), "tracer bullet");
            // The player is removed only on the attempt where both assertions pass.
            TestPlayers.remove(helper, p);
        });
    }
}
