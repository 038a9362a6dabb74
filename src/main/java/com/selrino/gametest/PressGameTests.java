/*
 * Game tests that place an ammo press at a fixed spot on the platform and check it end to end:
 * pressing pistol rounds from casings, powder and projectiles on stored energy or on burnt coal,
 * recycling cartridges back into materials, keeping the projectile variant, sided item access for
 * hoppers, and chunk saving through the menu. Each test calls place first and then fills the
 * press's handlers directly. Most tests then hand their assertions to succeedWhen, which retries
 * them each tick until the press has finished or the timeout fails the test. The helpers
 * outputHasAmmo and outputCount scan every output slot, so the assertions don't depend on which
 * slot the press fills.
 */
package com.selrino.gametest;

import com.tacz.guns.api.item.IAmmo;
import com.selrino.SelriNo;
import com.selrino.ammo.AmmoClass;
import com.selrino.ammo.AmmoVariant;
import com.selrino.ammo.AmmoVariants;
import com.selrino.machine.AmmoPressBlockEntity;
import com.selrino.machine.MachineMenu;
import com.selrino.machine.PressMode;
import com.selrino.registry.ModBlocks;
import com.selrino.registry.ModItems;
import com.selrino.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Game tests for the ammo press: pressing, recycling, hopper routing and the menu.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class PressGameTests {

    /**
     * Position relative to the test structure; where the level API is called directly, it is first
     * turned into world coordinates with absolutePos.
     */
    static final BlockPos POS = new BlockPos(4, 1, 4);

    /**
     * Sets the press block and returns its live block entity, so the lambdas below see the changes
     * made by later ticks; the cast assumes the block creates an AmmoPressBlockEntity.
     */
    static AmmoPressBlockEntity place(GameTestHelper helper) {
        helper.setBlock(POS, ModBlocks.AMMO_PRESS.get());
        return (AmmoPressBlockEntity) helper.getBlockEntity(POS);
    }

    // Input slots: 0 casing, 1 powder, 2 projectile, 3 fuel.
    static void loadNineMm(AmmoPressBlockEntity be) {
        // The load is 4 casings, 1 gunpowder and 4 projectiles, which is why pressing expects
        // exactly 4 rounds and recycling expects 4, 1 and 4 back.
        be.inputs().setStackInSlot(0, new ItemStack(ModItems.PISTOL_CASING.get(), 4));
        be.inputs().setStackInSlot(1, new ItemStack(Items.GUNPOWDER));
        be.inputs().setStackInSlot(2, new ItemStack(ModItems.PROJECTILE_STANDARD.get(), 4));
        // The fuel slot 3 stays empty, so each test chooses its own power source.
        be.selectRecipe(SelriNo.id("pressing/pistol"));
    }

    /**
     * A slot matches only on ammo id and the exact count, so a slot holding 8 rounds does not
     * satisfy a check for 4.
     */
    static boolean outputHasAmmo(AmmoPressBlockEntity be, AmmoClass caliber, int count) {
        for (int i = 0; i < be.outputs().getSlots(); i++) {
            ItemStack stack = be.outputs().getStackInSlot(i);
            if (stack.getItem() instanceof IAmmo ammo
                    && ammo.getAmmoId(stack).equals(caliber.ammoId())
                    && stack.getCount() == count) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts are summed across slots, so output split as 2 plus 2 casings still counts as 4.
     */
    static int outputCount(AmmoPressBlockEntity be, Item item) {
        int n = 0;
        for (int i = 0; i < be.outputs().getSlots(); i++) {
            if (be.outputs().getStackInSlot(i).is(item)) n += be.outputs().getStackInSlot(i).getCount();
        }
        return n;
    }

    // ---- pressing runs on power ---------------------------------------------------------------

    @GameTest(template = "platform", timeoutTicks = 120)
    public static void pressWithFeMakes9mm(GameTestHelper helper) {
        AmmoPressBlockEntity be = place(helper);
        loadNineMm(be);
        // The energy capability is read from the north side at the absolute position; if that side
        // exposes none, the assertion below fails the test.
        IEnergyStorage energy = helper.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK,
                helper.absolutePos(POS), Direction.NORTH);
        helper.assertTrue(energy != null, "energy capability");
        // Fill the buffer.
        for (int i = 0; i < 200; i++) energy.receiveEnergy(200, false);
        // 200 calls of 200 offer 40000 in total, so a stored value of exactly 20000 shows the
        // buffer stops at that amount and turns away the rest.
        helper.assertValueEqual(energy.getEnergyStored(), 20000, "buffer full");
        helper.succeedWhen(() -> {
            helper.assertTrue(outputHasAmmo(be, AmmoClass.PISTOL, 4), "4x pistol ammo pressed");
            // An empty casing slot shows that all 4 casings went into a single batch.
            helper.assertTrue(be.inputs().getStackInSlot(0).isEmpty(), "casings used");
        });
    }

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void pressRunsOnCoal(GameTestHelper helper) {
        AmmoPressBlockEntity be = place(helper);
        loadNineMm(be);
        // Two coal and no stored energy; the test also requires both coal to be burnt, within a
        // longer 200-tick timeout.
        be.inputs().setStackInSlot(3, new ItemStack(Items.COAL, 2));
        helper.succeedWhen(() -> {
            helper.assertTrue(outputHasAmmo(be, AmmoClass.PISTOL, 4), "4x pistol ammo pressed with coal");
            helper.assertTrue(be.inputs().getStackInSlot(3).isEmpty(), "coal burnt");
        });
    }

    // ---- recycling ---------------------------------------------------------------------------

    @GameTest(template = "platform", timeoutTicks = 120)
    public static void recycleCartridge(GameTestHelper helper) {
        AmmoPressBlockEntity be = place(helper);
        // In recycle mode slot 0 takes finished cartridges instead of casings, and no recipe is
        // selected.
        be.setMode(PressMode.RECYCLE);
        be.inputs().setStackInSlot(0, TaczBridgeGameTests.ammo(AmmoClass.PISTOL, 4));
        be.inputs().setStackInSlot(3, new ItemStack(Items.COAL, 2));
        helper.succeedWhen(() -> {
            // Exactly the materials back.
            helper.assertValueEqual(outputCount(be, ModItems.PISTOL_CASING.get()), 4, "casings back");
            // The exact counts mean that recycling 4 rounds returns the single powder that
            // pressing them used, mirroring loadNineMm.
            helper.assertValueEqual(outputCount(be, Items.GUNPOWDER), 1, "powder back");
            helper.assertValueEqual(outputCount(be, ModItems.PROJECTILE_STANDARD.get()), 4, "projectiles back");
        });
    }

    @GameTest(template = "platform", timeoutTicks = 120)
    public static void pressUsesProjectileVariant(GameTestHelper helper) {
        AmmoPressBlockEntity be = place(helper);
        loadNineMm(be);
        // Replaces the standard projectiles loaded by loadNineMm with AP ones while the pistol
        // recipe stays selected.
        be.inputs().setStackInSlot(2, new ItemStack(ModItems.PROJECTILE_AP.get(), 4));
        be.inputs().setStackInSlot(3, new ItemStack(Items.COAL, 2));
        helper.succeedWhen(() -> {
            // Only slot 0 is read for the variant, so this check assumes the rounds land in the
            // first output slot, while outputHasAmmo scans all slots.
            ItemStack out = be.outputs().getStackInSlot(0);
            helper.assertTrue(outputHasAmmo(be, AmmoClass.PISTOL, 4), "4x pistol ammo");
            helper.assertValueEqual(AmmoVariants.of(out), AmmoVariant.ARMOR_PIERCING, "AP cartridges");
        });
    }

    // ---- automation ---------------------------------------------------------------------------

    @GameTest(template = "platform")
    public static void hopperExtractsOnlyOutput(GameTestHelper helper) {
        AmmoPressBlockEntity be = place(helper);
        BlockPos abs = helper.absolutePos(POS);
        // Both handlers come from the level's sided capability; inserting from the top tests
        // routing by item type rather than by slot index.
        IItemHandler top = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, abs, Direction.UP);
        IItemHandler bottom = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, abs, Direction.DOWN);
        helper.assertTrue(top != null && bottom != null, "item capabilities");

        // The hopper sorts: each thing to the slot built for it.
        insertAnywhere(top, new ItemStack(ModItems.PISTOL_CASING.get(), 8));
        insertAnywhere(top, new ItemStack(Items.GUNPOWDER, 2));
        insertAnywhere(top, new ItemStack(Items.COAL, 3));
        // insertAnywhere offers each stack from slot 0 upward, so coal ending in slot 3 rather
        // than 2 shows the press turns items away from slots not meant for them.
        helper.assertValueEqual(be.inputs().getStackInSlot(0).getCount(), 8, "casings sorted to input");
        helper.assertValueEqual(be.inputs().getStackInSlot(1).getCount(), 2, "powder sorted");
        helper.assertValueEqual(be.inputs().getStackInSlot(3).getCount(), 3, "fuel sorted");

        // From below you can only take OUTPUT.
        be.outputs().setStackInSlot(0, new ItemStack(Items.IRON_NUGGET, 2));
        boolean extractedInput = false;
        // Tries every slot of the bottom handler, taking up to 64 for real; only a casing coming
        // out counts as a failure.
        for (int i = 0; i < bottom.getSlots(); i++) {
            ItemStack got = bottom.extractItem(i, 64, false);
            if (got.is(ModItems.PISTOL_CASING.get())) extractedInput = true;
        }
        helper.assertFalse(extractedInput, "inputs cannot be pulled out");
        // An empty output slot 0 after the loop proves the nuggets were taken.
        helper.assertTrue(be.outputs().getStackInSlot(0).isEmpty(), "output pulled out");
        helper.succeed();
    }

    // ---- menu ---------------------------------------------------------------------------------

    @GameTest(template = "platform")
    public static void pressMenuSlotMarksChunkDirty(GameTestHelper helper) {
        AmmoPressBlockEntity be = place(helper);
        ServerPlayer p = TestPlayers.survival(helper);
        // The menu is built directly with window id 1 against the live block entity and the press
        // layout; no screen is opened.
        MachineMenu menu = new MachineMenu(ModMenus.AMMO_PRESS.get(),
                1, p.getInventory(), be, AmmoPressBlockEntity.LAYOUT);
        LevelChunk chunk = helper.getLevel().getChunkAt(be.getBlockPos());
        // The flag is cleared first, so the assertion can only pass if setChanged sets it again.
        chunk.setUnsaved(false);
        // Changing a machine slot in the menu changes the block's saved state. The chunk has
        // to know, or the change never reaches disk.
        menu.getSlot(4).setChanged();
        helper.assertTrue(chunk.isUnsaved(), "chunk marked for saving");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /**
     * Offers the remainder slot by slot from 0 and stops once nothing is left; anything still left
     * over is dropped without notice, so callers check the counts afterwards.
     */
    static void insertAnywhere(IItemHandler handler, ItemStack stack) {
        for (int i = 0; i < handler.getSlots() && !stack.isEmpty(); i++) {
            stack = handler.insertItem(i, stack, false);
        }
    }
}
