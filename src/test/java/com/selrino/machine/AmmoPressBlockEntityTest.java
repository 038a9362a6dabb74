/*
 * Runs the ammo press through its pressing recipes in a live test level: selecting a recipe by
 * menu button, filling the input slots, ticking until output appears, then switching to recycle
 * mode and checking what comes back. Recipe buttons are numbered by position in
 * CaliberIndex.recipes, which recipeIndex looks up, so each button id depends on that list's
 * order. craft assembles shaped grids against the real recipe manager, so a survival path from
 * ingots to pressed rounds can be followed end to end. Other tests cover waiting for a recipe
 * choice, refusing a projectile the recipe disallows, the casing for each ammo class, and
 * shift-clicking a grenade head.
 */
package com.selrino.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.SelriNo;
import com.selrino.TestMod;
import com.selrino.ammo.AmmoClass;
import com.selrino.ammo.AmmoVariant;
import com.selrino.ammo.AmmoVariants;
import com.selrino.ammo.CaliberIndex;
import com.selrino.registry.ModBlocks;
import com.selrino.registry.ModItems;
import com.tacz.guns.api.item.IAmmo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;

import org.junit.jupiter.api.Test;

/** The ammo press presses class ammo from its pressing recipes and recycles it. */
class AmmoPressBlockEntityTest {

    private static AmmoPressBlockEntity place(BlockPos pos) {
        TestMod.level().setBlock(pos, ModBlocks.AMMO_PRESS.get().defaultBlockState(), 3);
        return (AmmoPressBlockEntity) TestMod.level().getBlockEntity(pos);
    }

    /**
     * Linear search of CaliberIndex.recipes for SelriNo.id(path); the returned index is added to
     * BUTTON_RECIPE_BASE to pick that recipe in the menu, and a missing recipe fails with an
     * AssertionError naming the path.
     */
    private static int recipeIndex(String path) {
        var recipes = CaliberIndex.recipes(TestMod.level());
        for (int i = 0; i < recipes.size(); i++) {
            if (recipes.get(i).id().equals(SelriNo.id(path))) {
                return i;
            }
        }
        throw new AssertionError(path + " not loaded");
    }

    @Test
    void pressesRoundsOfTheProjectilesVariantAndRecyclesThemBack() {
        ServerLevel level = TestMod.level();
        // Each test uses its own x position on the same row (100, 104, 108, 112) so the presses
        // stay apart.
        BlockPos pos = new BlockPos(100, 100, -500);
        AmmoPressBlockEntity be = place(pos);
        ServerPlayer player = TestMod.player(101.5, 100, -498.5);
        // The empty-hand use opens the press menu so that clickMenuButton reaches it.
        level.getBlockState(pos).useWithoutItem(level, player, MachineBlockTest.hit(pos));
        assertTrue(player.containerMenu.clickMenuButton(player,
                AmmoPressBlockEntity.BUTTON_RECIPE_BASE + recipeIndex("pressing/pistol")));
        // Four casings, one gunpowder, four armour-piercing projectiles and two coal as fuel; four
        // rounds are expected, so one gunpowder covers the whole batch.
        be.inputs().setStackInSlot(AmmoPressBlockEntity.SLOT_INPUT, new ItemStack(ModItems.PISTOL_CASING.get(), 4));
        be.inputs().setStackInSlot(AmmoPressBlockEntity.SLOT_POWDER, new ItemStack(Items.GUNPOWDER));
        be.inputs().setStackInSlot(AmmoPressBlockEntity.SLOT_PROJECTILE, new ItemStack(ModItems.PROJECTILE_AP.get(), 4));
        be.inputs().setStackInSlot(AmmoPressBlockEntity.SLOT_FUEL, new ItemStack(Items.COAL, 2));
        // Ticks until the output slot fills, with 200 ticks as the limit.
        MachineBlockTest.tickUntil(() -> !be.outputs().getStackInSlot(0).isEmpty(), 200);

        ItemStack rounds = be.outputs().getStackInSlot(0);
        assertEquals(AmmoClass.PISTOL.ammoId(), ((IAmmo) rounds.getItem()).getAmmoId(rounds));
        assertEquals(4, rounds.getCount());
        // The rounds carry the variant of the projectile they were pressed with.
        assertEquals(AmmoVariant.ARMOR_PIERCING, AmmoVariants.of(rounds));
        assertTrue(be.inputs().getStackInSlot(AmmoPressBlockEntity.SLOT_INPUT).isEmpty(), "casings used");

        // BUTTON_MODE switches the press from pressing to RECYCLE.
        assertTrue(player.containerMenu.clickMenuButton(player, AmmoPressBlockEntity.BUTTON_MODE));
        assertEquals(PressMode.RECYCLE, be.mode());
        // The output is cleared first so recycled parts have room and count sees only them.
        be.outputs().setStackInSlot(0, ItemStack.EMPTY);
        be.inputs().setStackInSlot(AmmoPressBlockEntity.SLOT_INPUT, rounds.copy());
        MachineBlockTest.tickUntil(() -> be.inputs().getStackInSlot(AmmoPressBlockEntity.SLOT_INPUT).isEmpty(), 200);
        // Recycling four rounds returns four casings, the single gunpowder and four AP
        // projectiles, counted across all output slots.
        assertEquals(4, count(be, new ItemStack(ModItems.PISTOL_CASING.get())));
        assertEquals(1, count(be, new ItemStack(Items.GUNPOWDER)));
        assertEquals(4, count(be, new ItemStack(ModItems.PROJECTILE_AP.get())), "the variant's projectile comes back");
    }

    /**
     * Sums the counts of every output stack whose item matches kind; isSameItem compares the item
     * only, so stacks with different components still count.
     */
    private static int count(MachineBlockEntity be, ItemStack kind) {
        int n = 0;
        for (int i = 0; i < be.outputs().getSlots(); i++) {
            if (ItemStack.isSameItem(be.outputs().getStackInSlot(i), kind)) {
                n += be.outputs().getStackInSlot(i).getCount();
            }
        }
        return n;
    }

    @Test
    void pressWaitsForAChoiceAndRefusesAVariantTheRecipeDoesNotAllow() {
        AmmoPressBlockEntity be = place(new BlockPos(104, 100, -500));
        // Rifle casings with birdshot and 20,000 FE, but no recipe chosen, so one tick leaves the
        // status at NO_RECIPE.
        be.inputs().setStackInSlot(AmmoPressBlockEntity.SLOT_INPUT, new ItemStack(ModItems.RIFLE_CASING.get(), 2));
        be.inputs().setStackInSlot(AmmoPressBlockEntity.SLOT_POWDER, new ItemStack(Items.GUNPOWDER));
        be.inputs().setStackInSlot(AmmoPressBlockEntity.SLOT_PROJECTILE, new ItemStack(ModItems.SHOT_BIRDSHOT.get(), 2));
        be.energy().generate(20_000);
        // tick(() -> true) runs one level tick, with the time-left check always reporting time to
        // spare.
        TestMod.level().tick(() -> true);
        assertEquals(MachineStatus.NO_RECIPE, be.status());

        be.selectRecipe(SelriNo.id("pressing/rifle"));
        // Twenty ticks give the press time to check the inputs against the rifle recipe.
        for (int i = 0; i < 20; i++) {
            TestMod.level().tick(() -> true);
        }
        assertEquals(MachineStatus.WRONG_AMMO, be.status(), "birdshot is for shotgun shells only");
        // The two birdshot stay in place: a refused projectile is not used up.
        assertEquals(2, be.inputs().getStackInSlot(AmmoPressBlockEntity.SLOT_PROJECTILE).getCount());
    }

    @Test
    void pressingRecipesTeachTheCaliberIndexEveryCasingFamily() {
        for (AmmoClass cls : AmmoClass.values()) {
            // Every AmmoClass must map its ammo id back to its casing through the loaded pressing
            // recipes.
            assertEquals(cls.casing(), CaliberIndex.casingFor(TestMod.level(), cls.ammoId()), cls.name());
        }
    }

    /** The result of crafting the grid (rows split by '/'), or EMPTY when no crafting recipe matches. */
    private static ItemStack craft(String pattern, Map<Character, Item> key) {
        // Rows are split on '/' and each character becomes one cell: a space is empty, any other
        // character is looked up in key. The width comes from the first row, so all rows must be
        // the same length; "NNN" gives a 3 by 1 grid of three iron nuggets.
        String[] rows = pattern.split("/");
        List<ItemStack> grid = new ArrayList<>();
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                grid.add(c == ' ' ? ItemStack.EMPTY : new ItemStack(key.get(c)));
            }
        }
        CraftingInput input = CraftingInput.of(rows[0].length(), rows.length, grid);
        ServerLevel level = TestMod.level();
        // Takes the crafting recipe that matches the input and assembles its result; no match
        // gives EMPTY.
        return level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level)
                .map(r -> r.value().assemble(input, level.registryAccess())).orElse(ItemStack.EMPTY);
    }

    @Test
    void aSurvivalPlayerCraftsThePressFromIngotsAndBulletsFromNuggetsAndPressesRounds() {
        // Three nuggets in a row yield two standard projectiles.
        ItemStack bullets = craft("NNN", Map.of('N', Items.IRON_NUGGET));
        assertTrue(bullets.is(ModItems.PROJECTILE_STANDARD.get()) && bullets.getCount() == 2, "3 nuggets make 2 bullets");
        ItemStack frame = craft("ICI/CRC/ICI", Map.of('I', Items.IRON_INGOT, 'C', Items.COPPER_INGOT, 'R', Items.REDSTONE));
        assertTrue(frame.is(ModItems.MACHINE_FRAME.get()), "machine frame");
        // The machine frame crafted just above is the 'M' ingredient, so this step also depends on
        // the frame recipe.
        ItemStack press = craft("IPI/IMI/IFI", Map.of('I', Items.IRON_INGOT, 'P', Items.PISTON,
                'M', frame.getItem(), 'F', Items.FURNACE));
        assertTrue(press.is(ModItems.AMMO_PRESS.get()), "ammo press");

        ServerLevel level = TestMod.level();
        BlockPos pos = new BlockPos(108, 100, -500);
        ServerPlayer player = TestMod.player(108.5, 100, -497.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, press);
        // useOn places the press as a held block item would, and the block entity is then read
        // back from pos.
        press.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, MachineBlockTest.hit(pos)));
        AmmoPressBlockEntity be = (AmmoPressBlockEntity) level.getBlockEntity(pos);
        level.getBlockState(pos).useWithoutItem(level, player, MachineBlockTest.hit(pos));
        assertTrue(player.containerMenu.clickMenuButton(player,
                AmmoPressBlockEntity.BUTTON_RECIPE_BASE + recipeIndex("pressing/rifle")));
        be.inputs().setStackInSlot(AmmoPressBlockEntity.SLOT_INPUT, new ItemStack(ModItems.RIFLE_CASING.get(), 2));
        be.inputs().setStackInSlot(AmmoPressBlockEntity.SLOT_POWDER, new ItemStack(Items.GUNPOWDER));
        // The two crafted bullets go in as projectiles, which yields two rifle rounds.
        be.inputs().setStackInSlot(AmmoPressBlockEntity.SLOT_PROJECTILE, bullets);
        be.inputs().setStackInSlot(AmmoPressBlockEntity.SLOT_FUEL, new ItemStack(Items.COAL, 2));
        MachineBlockTest.tickUntil(() -> !be.outputs().getStackInSlot(0).isEmpty(), 200);

        ItemStack rounds = be.outputs().getStackInSlot(0);
        assertEquals(AmmoClass.RIFLE.ammoId(), ((IAmmo) rounds.getItem()).getAmmoId(rounds));
        assertEquals(2, rounds.getCount());
    }

    @Test
    void grenadeRoundsArePressedFromAGrenadeHeadShiftClickedIntoTheMenu() {
        ServerLevel level = TestMod.level();
        BlockPos pos = new BlockPos(112, 100, -500);
        AmmoPressBlockEntity be = place(pos);
        ServerPlayer player = TestMod.player(112.5, 100, -497.5);
        level.getBlockState(pos).useWithoutItem(level, player, MachineBlockTest.hit(pos));
        AbstractContainerMenu menu = player.containerMenu;
        assertTrue(menu.clickMenuButton(player, AmmoPressBlockEntity.BUTTON_RECIPE_BASE + recipeIndex("pressing/grenade")));
        player.getInventory().setItem(0, new ItemStack(ModItems.GRENADE_HEAD.get()));
        menu.quickMoveStack(player, menu.slots.size() - 9); // the first hotbar slot
        // Shift-clicking routes the head to the projectile slot rather than the casing input.
        assertTrue(be.inputs().getStackInSlot(AmmoPressBlockEntity.SLOT_PROJECTILE).is(ModItems.GRENADE_HEAD.get()),
                "the head went into the projectile slot");

        // One casing and two gunpowder go in with the head, and four coal fuel the run.
        be.inputs().setStackInSlot(AmmoPressBlockEntity.SLOT_INPUT, new ItemStack(ModItems.GRENADE_CASING.get()));
        be.inputs().setStackInSlot(AmmoPressBlockEntity.SLOT_POWDER, new ItemStack(Items.GUNPOWDER, 2));
        be.inputs().setStackInSlot(AmmoPressBlockEntity.SLOT_FUEL, new ItemStack(Items.COAL, 4));
        MachineBlockTest.tickUntil(() -> !be.outputs().getStackInSlot(0).isEmpty(), 200);
        ItemStack round = be.outputs().getStackInSlot(0);
        assertEquals(AmmoClass.GRENADE.ammoId(), ((IAmmo) round.getItem()).getAmmoId(round));
        assertTrue(be.inputs().getStackInSlot(AmmoPressBlockEntity.SLOT_PROJECTILE).isEmpty(), "head used");
    }
}
