/*
 * Replays the early crafting path against the server's live recipe manager. craft turns a list of
 * pattern rows and a character key into a crafting grid, finds the matching crafting recipe and
 * assembles its result; expect then checks item and count, and expectNone checks that nothing
 * matched. The first test walks from vanilla materials to brass, bullets, machines, the magazine
 * blank, the field manual and the ammo pouch, and also confirms that several grids have no recipe.
 * The second test fills a placed ammo press, waits for pistol cartridges, then crafts a Glock
 * magazine.
 */
package com.selrino.gametest;

import com.tacz.guns.api.item.IAmmo;
import com.selrino.SelriNo;
import com.selrino.ammo.AmmoClass;
import com.selrino.ammo.CasingType;
import com.selrino.compat.CreateBrass;
import com.selrino.machine.AmmoPressBlockEntity;
import com.selrino.magazine.MagazineContents;
import com.selrino.magazine.MagazineItem;
import com.selrino.registry.ModBlocks;
import com.selrino.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The start of the play path as the player walks it: raw materials → brass →
 * cartridges → magazine, each step checked through the live crafting recipes
 * with the pattern written out here.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class TutorialProgressionGameTests {

    /** The result of crafting this grid, or EMPTY if no recipe matches. */
    static ItemStack craft(GameTestHelper helper, List<String> pattern, Map<Character, ItemStack> key) {
        // Width is taken from the first row, so every row must have the same length; the grid list
        // is filled row by row to w*h cells, e.g. "FFF","FS " gives a 3 by 2 grid of six cells.
        int h = pattern.size(), w = pattern.get(0).length();
        List<ItemStack> grid = new ArrayList<>();
        for (String row : pattern) {
            for (char c : row.toCharArray()) {
                // A space is an empty cell; any other character must be in the key, or key.get
                // returns null and copy fails. Each cell gets its own copy because one key stack
                // can fill many cells, e.g. 'C' fills eight cells of the brass grid.
                grid.add(c == ' ' ? ItemStack.EMPTY : key.get(c).copy());
            }
        }
        CraftingInput input = CraftingInput.of(w, h, grid);
        ServerLevel level = helper.getLevel();
        // getRecipeFor picks a crafting recipe that matches this exact input, and assemble builds
        // the result with its count; when no recipe matches the Optional is empty and EMPTY comes
        // back, which is what expectNone looks for.
        return level.getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, level)
                .map(r -> r.value().assemble(input, level.registryAccess()))
                .orElse(ItemStack.EMPTY);
    }

    /**
     * A stack of one, used as a key entry; craft copies it per cell, so one stack can be reused
     * across several grids.
     */
    static ItemStack of(Item item) {
        return new ItemStack(item);
    }

    /** A step that must have no crafting recipe. */
    static void expectNone(GameTestHelper helper, ItemStack result, String step) {
        // isEmpty is true for EMPTY, the value craft returns when no recipe matched.
        helper.assertTrue(result.isEmpty(), step + " must not exist any more, got " + result);
    }

    static void expect(GameTestHelper helper, ItemStack result, Item item, int count, String step) {
        // Item and count are checked separately, so a failure message tells whether the wrong item
        // came out or the right item in the wrong amount.
        helper.assertTrue(result.is(item),
                step + ": expected " + item + " but got " + result);
        helper.assertValueEqual(result.getCount(), count, step + " count");
    }

    // ------------------------------------------------------------------- start

    @GameTest(template = "platform")
    public static void handCraftedStartIsPossibleFromVanilla(GameTestHelper helper) {
        ItemStack copper = of(Items.COPPER_INGOT);

        // brass from copper and gold
        expect(helper, craft(helper, List.of("CCC", "CGC", "CCC"),
                Map.of('C', copper, 'G', of(Items.GOLD_INGOT))),
                CreateBrass.ingot(), 6, "1 brass");

        // casings have no hand recipe
        ItemStack brass = of(CreateBrass.ingot());
        // Two brass side by side, two stacked, and paper over paper over brass must all match
        // nothing, so casings and hulls can only come from elsewhere.
        expectNone(helper, craft(helper, List.of("BB"), Map.of('B', brass)), "pistol casings by hand");
        expectNone(helper, craft(helper, List.of("B", "B"), Map.of('B', brass)), "rifle casings by hand");
        expectNone(helper, craft(helper, List.of("P", "P", "B"), Map.of('P', of(Items.PAPER), 'B', brass)), "shotgun hulls by hand");

        // bullets from iron nuggets
        expect(helper, craft(helper, List.of("NNN"), Map.of('N', of(Items.IRON_NUGGET))),
                ModItems.PROJECTILE_STANDARD.get(), 2, "3 bullets");

        // machine frame and ammo press
        ItemStack frame = craft(helper, List.of("ICI", "CRC", "ICI"),
                Map.of('I', of(Items.IRON_INGOT), 'C', copper, 'R', of(Items.REDSTONE)));
        // The crafted frame is reused as an input for the press and the later machines; if it came
        // out EMPTY those cells would be empty too and those steps fail as well.
        expect(helper, frame, ModItems.MACHINE_FRAME.get(), 1, "4 machine frame");
        ItemStack iron = of(Items.IRON_INGOT);
        expect(helper, craft(helper, List.of("IPI", "IMI", "IFI"),
                Map.of('I', iron, 'P', of(Items.PISTON), 'M', frame, 'F', of(Items.FURNACE))),
                ModItems.AMMO_PRESS.get(), 1, "4 ammo press");

        // spring and magazine blank
        ItemStack nugget = of(Items.IRON_NUGGET);
        // Three nuggets on the diagonal of a 3 by 3 grid, with the other six cells empty.
        ItemStack spring = craft(helper, List.of("N  ", " N ", "  N"), Map.of('N', nugget));
        expect(helper, spring, ModItems.SPRING.get(), 1, "spring");
        // The former blank pattern, two iron over copper, must no longer match anything.
        expectNone(helper, craft(helper, List.of("I", "I", "C"), Map.of('I', iron, 'C', copper)),
                "old magazine blank recipe");
        expect(helper, craft(helper, List.of(" B ", "ISI", " N "),
                Map.of('B', of(CreateBrass.sheet()), 'I', iron, 'S', spring, 'N', nugget)),
                ModItems.MAGAZINE_BLANK.get(), 1, "6 magazine blank");

        // other machines
        expect(helper, craft(helper, List.of("IAI", "GMG", "IFI"),
                Map.of('I', iron, 'A', of(Items.ANVIL), 'G', of(Items.GRINDSTONE), 'M', frame, 'F', of(Items.BLAST_FURNACE))),
                ModItems.MATERIAL_WORKS.get(), 1, "material works");
        expect(helper, craft(helper, List.of("IBI", "SMS", "IFI"),
                Map.of('I', iron, 'B', of(Items.BARREL), 'S', of(Items.SAND), 'M', frame, 'F', of(Items.FURNACE))),
                ModItems.CASE_TUMBLER.get(), 1, "case tumbler");
        expect(helper, craft(helper, List.of("IHI", "BMB", "IRI"),
                Map.of('I', iron, 'H', of(Items.HOPPER), 'B', of(ModItems.MAGAZINE_BLANK.get()),
                        'M', frame, 'R', of(Items.REPEATER))),
                ModItems.MAGAZINE_LOADER.get(), 1, "magazine loader");

        // field manual and ammo pouch
        expect(helper, craft(helper, List.of("BC"), Map.of('B', of(Items.BOOK), 'C', copper)),
                ModItems.FIELD_MANUAL.get(), 1, "field manual");
        expect(helper, craft(helper, List.of(" S ", "LBL", "LLL"),
                Map.of('S', of(Items.STRING), 'L', of(Items.LEATHER), 'B', brass)),
                ModItems.AMMO_POUCH.get(), 1, "ammo pouch");

        // cleaning fired casings by hand has no recipe
        ItemStack fired = of(ModItems.FIRED_PISTOL_CASING.get());
        // Five fired casings with sand in a 3 by 2 grid must not match any recipe.
        expectNone(helper, craft(helper, List.of("FFF", "FS "), Map.of('F', fired, 'S', of(Items.SAND))),
                "hand cleaning");

        helper.succeed();
    }

    // -------------------------------------------------------- first cartridges

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void firstCartridgesAndMagazine(GameTestHelper helper) {
        // the press fed with 12 casings, 3 gunpowder, 12 bullets and 4 charcoal
        BlockPos pos = new BlockPos(4, 2, 4);
        helper.setBlock(pos, ModBlocks.AMMO_PRESS.get());
        // setBlock places the press at the structure-relative position, and the block entity read
        // back there is cast to reach its input and output handlers.
        AmmoPressBlockEntity press = (AmmoPressBlockEntity) helper.getBlockEntity(pos);
        // Inputs go into slots 0 to 3 in this order; the assertion below needs at least 12
        // cartridges, so these amounts must cover that under the selected recipe.
        press.inputs().setStackInSlot(0, new ItemStack(ModItems.PISTOL_CASING.get(), 12));
        press.inputs().setStackInSlot(1, new ItemStack(Items.GUNPOWDER, 3));
        press.inputs().setStackInSlot(2, new ItemStack(ModItems.PROJECTILE_STANDARD.get(), 12));
        press.inputs().setStackInSlot(3, new ItemStack(Items.CHARCOAL, 4));
        // The recipe is chosen by its id, selrino:pressing/pistol.
        press.selectRecipe(SelriNo.id("pressing/pistol"));

        // succeedWhen runs the check each tick until it passes or the 200-tick timeout ends the
        // test, which gives the press time to work.
        helper.succeedWhen(() -> {
            // at least 12 pistol cartridges
            ItemStack out = press.outputs().getStackInSlot(0);
            // The output must be an IAmmo item whose ammo id equals the pistol class id and whose
            // count is 12 or more.
            helper.assertTrue(out.getItem() instanceof IAmmo ammo
                            && ammo.getAmmoId(out).equals(AmmoClass.PISTOL.ammoId())
                            && out.getCount() >= 12,
                    "12 pistol cartridges from hand-made parts (got " + out + ")");

            // a Glock and a magazine blank craft an empty magazine for that gun
            ItemStack glock = TaczBridgeGameTests.gun("glock_17", 0);
            // A Glock next to a magazine blank in a 2 by 1 grid; the result's capacity is checked
            // against the plain Glock's 15 rounds.
            ItemStack mag = craft(helper, List.of("GB"),
                    Map.of('G', glock, 'B', of(ModItems.MAGAZINE_BLANK.get())));
            helper.assertTrue(mag.getItem() instanceof MagazineItem,
                    "magazine for the glock (got " + mag + ")");
            // The magazine must be neutral, hold contents with capacity 15, and map through
            // neutralFamily to the pistol casing type; missing contents or an unknown family both
            // give false.
            helper.assertTrue(MagazineItem.isNeutral(mag)
                            && MagazineItem.contents(mag)
                                    .map(c -> c.capacity() == 15
                                            && MagazineContents.neutralFamily(c.ammoId())
                                                    .orElse(null) == CasingType.PISTOL)
                                    .orElse(false),
                    "empty 15-round pistol magazine (got " + MagazineItem.contents(mag) + ")");
        });
    }

}
