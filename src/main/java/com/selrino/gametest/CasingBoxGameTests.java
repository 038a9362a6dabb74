/*
 * Game tests for the casing box item. They check that picked-up casings go into the box, that the
 * box pulls in distant casings unless its magnet is toggled off, that sneak-use on a chest empties
 * it, that cursor clicks move stacks in and out like a bundle, and that the crafting recipe
 * exists. The static helpers build boxes with given contents, drop stationary item entities, and
 * count casings loose in the inventory or lying nearby. Each test gets a survival player from
 * TestPlayers and removes it again just before the test succeeds.
 */
package com.selrino.gametest;

import com.selrino.casing.CasingBoxContents;
import com.selrino.casing.CasingBoxItem;
import com.selrino.registry.ModItems;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Test names are registered under the "selrino" namespace. Because the class-name prefix is turned
 * off, template names such as "platform" are looked up as written.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class CasingBoxGameTests {

    /**
     * For n of zero or less, the kind is never used and no contents are stored on the box.
     */
    static ItemStack box(String kind, int n) {
        ItemStack b = new ItemStack(ModItems.CASING_BOX.get());
        // Contents are built from the EMPTY value with add, and contents() yields what gets stored
        // on the stack. For example, box("fired_pistol_casing", 200) stores 200 of that kind,
        // while box("", 0) is a bare box.
        if (n > 0) CasingBoxItem.setContents(b, CasingBoxContents.EMPTY.add(kind, n).contents());
        return b;
    }

    static CasingBoxContents contents(ItemStack b) {
        // All assertions read the box through this wrapper, so they see the same view of the
        // contents as CasingBoxItem itself.
        return CasingBoxItem.contents(b);
    }

    /**
     * Zero velocity and no pickup delay keep the stack where it was placed and let it be picked up
     * on the very next tick.
     */
    static ItemEntity drop(GameTestHelper helper, Vec3 at, ItemStack stack) {
        ItemEntity e = new ItemEntity(helper.getLevel(), at.x, at.y, at.z, stack);
        e.setDeltaMovement(Vec3.ZERO);
        e.setNoPickUpDelay();
        // The entity exists in the level only after this call; until then the player has nothing
        // to pick up.
        helper.getLevel().addFreshEntity(e);
        return e;
    }

    /** Casing item entities near the player. */
    static List<ItemEntity> casingsNear(GameTestHelper helper, ServerPlayer p) {
        // Only stacks with a casing kind are counted. The 12-block inflation covers the six-block
        // gap used by the magnet tests.
        return helper.getLevel().getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(12),
                e -> CasingBoxItem.kindOf(e.getItem()) != null);
    }

    /**
     * Sums matching stacks over every inventory slot. The box holds its casings as contents, so
     * they are not counted here.
     */
    static int loose(ServerPlayer p, Item item) {
        int n = 0;
        // getContainerSize spans the whole player inventory, not just the hotbar, so a casing
        // stack in any slot is counted.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++)
            if (p.getInventory().getItem(i).is(item)) n += p.getInventory().getItem(i).getCount();
        return n;
    }

    /** The core loop: a plain pickup swallows the casings, nothing lands in the grid. */
    @GameTest(template = "platform", timeoutTicks = 100, batch = "casing_box")
    public static void pickedUpCasingsGoIntoTheBox(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        // An empty box in slot 3 means pickups have to find the box anywhere in the inventory, not
        // only in the hand.
        p.getInventory().setItem(3, box("", 0));
        // Dropped at the player's feet, so a plain pickup reaches it without any pull.
        drop(helper, p.position(), new ItemStack(ModItems.FIRED_PISTOL_CASING.get(), 20));
        // The test ticks the player itself every tick, so pickups and the box's pull actually run.
        helper.onEachTick(p::doTick);
        // succeedWhen keeps retrying the assertions each tick until they pass or the timeout ends
        // the test.
        helper.succeedWhen(() -> {
            // Counts are looked up by the kind's string key, which here matches the item's
            // registry path.
            helper.assertValueEqual(contents(p.getInventory().getItem(3)).count("fired_pistol_casing"), 20,
                    "20 casings in the box");
            helper.assertValueEqual(loose(p, ModItems.FIRED_PISTOL_CASING.get()), 0, "none loose in the inventory");
            // This line is reached only after both assertions pass, because a failed assertion
            // throws first. The player is therefore removed only on the tick the test succeeds.
            TestPlayers.remove(helper, p);
        });
    }

    /** The box pulls in casings lying a few blocks away. */
    @GameTest(template = "platform_wide", timeoutTicks = 140, batch = "casing_box")
    public static void theBoxPullsCasingsLyingAround(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        // The player stands at z 14.5 and the pile lies at z 8.5, six blocks away, beyond plain
        // pickup reach.
        Vec3 at = helper.absoluteVec(new Vec3(10.5, 2, 14.5));
        // Yaw and pitch are both zero, so the player faces a fixed direction regardless of where
        // it spawned.
        p.moveTo(at.x, at.y, at.z, 0, 0);
        p.getInventory().setItem(3, box("", 0));
        // A pile six blocks away.
        drop(helper, helper.absoluteVec(new Vec3(10.5, 2, 8.5)), new ItemStack(ModItems.FIRED_RIFLE_CASING.get(), 12));
        helper.onEachTick(p::doTick);
        helper.succeedWhen(() -> {
            helper.assertValueEqual(contents(p.getInventory().getItem(3)).count("fired_rifle_casing"), 12,
                    "12 casings pulled in");
            TestPlayers.remove(helper, p);
        });
    }

    /** Switched off, the magnet leaves casings where they lie. */
    @GameTest(template = "platform_wide", timeoutTicks = 140, batch = "casing_box")
    public static void theMagnetCanBeSwitchedOff(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        Vec3 at = helper.absoluteVec(new Vec3(10.5, 2, 14.5));
        p.moveTo(at.x, at.y, at.z, 0, 0);
        p.setItemInHand(InteractionHand.MAIN_HAND, box("", 0));
        // Sneaking is on only for the use, so the toggle fires and later ticks run with the player
        // standing.
        p.setShiftKeyDown(true);
        // The result of use is ignored. The toggle is judged only by the magnet flag read back
        // from the held stack.
        p.getMainHandItem().use(helper.getLevel(), p, InteractionHand.MAIN_HAND); // sneaking toggles
        p.setShiftKeyDown(false);
        helper.assertFalse(CasingBoxItem.magnet(p.getMainHandItem()), "magnet off");
        drop(helper, helper.absoluteVec(new Vec3(10.5, 2, 8.5)), new ItemStack(ModItems.FIRED_RIFLE_CASING.get(), 12));
        helper.onEachTick(p::doTick);
        // A fixed 80-tick wait, because passing here means nothing happened in that time.
        helper.runAfterDelay(80L, () -> {
            List<ItemEntity> casings = casingsNear(helper, p);
            // The 12 casings were dropped as one stack, so an untouched pile is exactly one
            // entity.
            helper.assertValueEqual(casings.size(), 1, "the casings still lie there");
            // The pile started six blocks away, so more than 4 means the magnet did not drag it
            // closer.
            helper.assertTrue(casings.get(0).distanceTo(p) > 4.0f,
                    "casings stay where they lie (" + casings.get(0).distanceTo(p) + ")");
            // An empty box confirms that the pile was not absorbed some other way while the magnet
            // was off.
            helper.assertValueEqual(contents(p.getMainHandItem()).total(), 0, "box empty");
            TestPlayers.remove(helper, p);
            helper.succeed();
        });
    }

    /** Sneak-using the box on a chest empties it into the chest. */
    @GameTest(template = "platform", batch = "casing_box")
    public static void emptiesIntoAChest(GameTestHelper helper) {
        // The chest position is relative to the test structure. setBlock and getBlockEntity take
        // it as it is, but the hit result needs the absolute form computed below.
        BlockPos chestPos = new BlockPos(2, 2, 2);
        helper.setBlock(chestPos, Blocks.CHEST);
        ServerPlayer p = TestPlayers.survival(helper);
        // The chest check sums every slot, so the 200 casings may be spread over several stacks.
        p.setItemInHand(InteractionHand.MAIN_HAND, box("fired_pistol_casing", 200));
        p.setShiftKeyDown(true);
        BlockPos abs = helper.absolutePos(chestPos);
        // A hit on the chest's top face at its centre, as sneak-use on the block produces.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(abs), Direction.UP, abs, false);
        // Calling useOn on the item directly invokes the box's own chest handling, without going
        // through the block's use logic. The flag set by setShiftKeyDown(true) above is what tells
        // the box to empty.
        InteractionResult result = p.getMainHandItem().useOn(new UseOnContext(p, InteractionHand.MAIN_HAND, hit));
        // consumesAction is true only for a result that claims the interaction, so a pass result
        // here means the box ignored the chest.
        helper.assertTrue(result.consumesAction(), "used on the chest");
        helper.assertValueEqual(contents(p.getMainHandItem()).total(), 0, "box emptied");
        // The cast holds because the block placed at chestPos is a vanilla chest, whose block
        // entity is a ChestBlockEntity.
        var chest = (ChestBlockEntity) helper.getBlockEntity(chestPos);
        int inChest = 0;
        for (int i = 0; i < chest.getContainerSize(); i++)
            if (chest.getItem(i).is(ModItems.FIRED_PISTOL_CASING.get())) inChest += chest.getItem(i).getCount();
        helper.assertValueEqual(inChest, 200, "casings in the chest");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /** Cursor clicks work like a bundle's: whole stack in, one stack out. */
    @GameTest(template = "platform", batch = "casing_box")
    public static void cursorClicksLikeABundle(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        p.getInventory().setItem(9, new ItemStack(ModItems.FIRED_RIFLE_CASING.get(), 40));
        // The box starts on the cursor, so the first click acts on the slot with the box carried.
        p.inventoryMenu.setCarried(box("", 0));
        // Button 1 is a right-click. In the inventory menu, slot 9 is also inventory slot 9, the
        // first main-inventory slot.
        p.inventoryMenu.clicked(9, 1, ClickType.PICKUP, p); // right-click: the whole stack rides in
        helper.assertTrue(p.getInventory().getItem(9).isEmpty(), "casings went in");
        helper.assertValueEqual(contents(p.inventoryMenu.getCarried()).count("fired_rifle_casing"), 40, "40 in the box");
        // And back out as a stack.
        p.inventoryMenu.clicked(9, 1, ClickType.PICKUP, p);
        ItemStack out = p.getInventory().getItem(9);
        helper.assertTrue(out.is(ModItems.FIRED_RIFLE_CASING.get()) && out.getCount() == 40,
                "a stack came out (" + out + ")");
        // A different kind into the same box.
        p.getInventory().setItem(10, p.inventoryMenu.getCarried()); // park the box
        p.inventoryMenu.setCarried(new ItemStack(ModItems.FIRED_SHOTGUN_HULL.get(), 12));
        p.inventoryMenu.clicked(10, 1, ClickType.PICKUP, p);
        // An empty cursor afterwards means all 12 hulls went in, with none left over.
        helper.assertTrue(p.inventoryMenu.getCarried().isEmpty(), "hulls went in");
        helper.assertValueEqual(contents(p.getInventory().getItem(10)).count("fired_shotgun_hull"), 12,
                "12 hulls in the box");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /** The recipe: leather, a chest and brass sheets make the casing box. */
    @GameTest(template = "platform", batch = "casing_box")
    public static void casingBoxRecipe(GameTestHelper helper) {
        // EMPTY stacks fill the blank cells, so the grid keeps its 3×3 shape.
        ItemStack e = ItemStack.EMPTY;
        ItemStack sheet = new ItemStack(ModItems.BRASS_SHEET.get());
        // A shaped 3×3 grid: leather on top, brass sheets on either side of the chest and below
        // it, corners empty.
        CraftingInput input = CraftingInput.of(3, 3, List.of(
                e, new ItemStack(Items.LEATHER), e,
                sheet, new ItemStack(Items.CHEST), sheet,
                e, sheet, e));
        // getRecipeFor matches this input against the level's crafting recipes and returns the
        // first match, or an empty Optional if none fits.
        Optional<RecipeHolder<CraftingRecipe>> recipe = helper.getLevel().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel());
        helper.assertTrue(recipe.isPresent(), "casing box recipe");
        // The assembled result is checked as well, so a different recipe matching this grid would
        // fail.
        helper.assertTrue(recipe.get().value().assemble(input, helper.getLevel().registryAccess())
                .is(ModItems.CASING_BOX.get()), "makes the casing box");
        // Everything is checked synchronously, so the test succeeds at once and needs no player
        // and no ticking.
        helper.succeed();
    }
}
