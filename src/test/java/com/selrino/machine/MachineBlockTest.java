/*
 * Integration tests that place mod machines in the shared test level and drive them by ticking it,
 * checking fuel burning, recipe output, upgrade effects, redstone gating, per-face item and energy
 * routing, drops on breaking, save and load, and block shapes. Each test puts its machine at its
 * own position at y 100, so machines in the one shared level don't touch each other. The helper
 * hit builds the click target used to open menus. The helper tickUntil advances the whole level
 * and reports how many ticks a condition took, which the upgrade test uses as its measured
 * processing time.
 */
package com.selrino.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.gunparts.GunPartsRegistry;
import com.selrino.registry.ModBlocks;
import com.selrino.registry.ModItems;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.payload.AdvancedOpenScreenPayload;

import org.junit.jupiter.api.Test;

/** Machine blocks placed, ticked, fuelled, upgraded, switched by redstone, opened, broken. */
class MachineBlockTest {

    /**
     * Builds a click on the top face at the block's centre, as useOn and useWithoutItem expect;
     * the other tests in this package reuse it to open machine menus.
     */
    static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /** Ticks the level until the condition holds, at most the given number of ticks; returns the ticks taken. */
    static int tickUntil(java.util.function.BooleanSupplier done, int max) {
        // Counting starts at 1 and the condition is checked after each tick, so a result of 40
        // means the condition first held right after the fortieth tick.
        for (int t = 1; t <= max; t++) {
            // Ticks the entire shared level, so every machine placed by earlier tests is ticked as
            // well.
            TestMod.level().tick(() -> true);
            if (done.getAsBoolean()) {
                return t;
            }
        }
        // Failing here instead of returning a value makes a machine that never finishes fail the
        // test, not hang it.
        throw new AssertionError("not done after " + max + " ticks");
    }

    /**
     * Placing from an item makes the block face the player, and one lump of coal then fuels a full
     * iron-ingot cycle. The test also opens the menu on the server and rebuilds it from the
     * open-screen payload, as a client would, to check that the block position survives the trip.
     */
    @Test
    void placedFacingThePlayerItTicksBurnsFuelWorksAndOpensItsMenuWithThePosition() {
        ServerLevel level = TestMod.level();
        // The player stands three blocks east of the target block, at 3.5 against 0, so turning to
        // look west makes the player face the block.
        ServerPlayer player = TestMod.player(3.5, 100, -499.5);
        player.setYRot(90f); // looking west
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MATERIAL_WORKS.get()));
        BlockPos pos = new BlockPos(0, 100, -500);
        // Places the machine through the item's own use, so the facing comes from the player's
        // look.
        player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(pos)));

        assertEquals(Direction.EAST, level.getBlockState(pos).getValue(MachineBlock.FACING), "front towards the player");
        MaterialWorksBlockEntity be = assertInstanceOf(MaterialWorksBlockEntity.class, level.getBlockEntity(pos));
        be.inputs().setStackInSlot(MaterialWorksBlockEntity.SLOT_A, new ItemStack(Items.IRON_INGOT));
        be.inputs().setStackInSlot(MaterialWorksBlockEntity.SLOT_FUEL, new ItemStack(Items.COAL));
        // One tick is enough to take the coal out of its slot and turn it into energy.
        level.tick(() -> true);
        assertTrue(be.inputs().getStackInSlot(MaterialWorksBlockEntity.SLOT_FUEL).isEmpty(), "coal lit");
        assertTrue(be.energy().getEnergyStored() > 0, "burning coal makes energy");
        assertTrue(level.getBlockState(pos).getValue(MachineBlock.ACTIVE), "active while working");
        // Ticks until the output holds standard projectiles; the next line then expects the whole
        // batch of 12 from one iron ingot.
        tickUntil(() -> be.outputs().getStackInSlot(0).is(ModItems.PROJECTILE_STANDARD.get()), 100);
        assertEquals(12, be.outputs().getStackInSlot(0).getCount());

        // Opening the block server-side sets player.containerMenu and records the outgoing
        // open-screen payload in PacketDistributor.SENT.
        level.getBlockState(pos).useWithoutItem(level, player, hit(pos));
        MachineMenu menu = assertInstanceOf(MachineMenu.class, player.containerMenu);
        assertEquals(pos, menu.pos());
        // Reversed so the most recent open-screen payload sent to this player is the one read, not
        // one left over from another test.
        AdvancedOpenScreenPayload open = (AdvancedOpenScreenPayload) PacketDistributor.SENT.reversed().stream()
                .filter(s -> s.player() == player && s.payload() instanceof AdvancedOpenScreenPayload)
                .findFirst().orElseThrow().payload();
        // Recreates the menu from the payload's extra bytes, the way a client builds it, so the
        // position must have been written into additionalData.
        MachineMenu client = (MachineMenu) open.menuType().create(open.windowId(), player.getInventory(),
                new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(open.additionalData()), level.registryAccess()));
        assertEquals(pos, client.pos(), "the client's menu reads the position");
    }

    /**
     * Each upgrade is measured in a fresh machine at its own position, so neither one leaks into
     * another measurement. A speed upgrade turns 40 ticks into 23 and 300 energy into 450, one and
     * a half times as much. An efficiency upgrade keeps 40 ticks and cuts the energy to 210,
     * seventy percent of 300.
     */
    @Test
    void speedAndEfficiencyUpgradesChangeTimeAndEnergy() {
        // The iron ingot recipe: 300 energy over 40 ticks.
        assertEquals(List.of(40, 300), cycle(new BlockPos(10, 100, -500), null));
        assertEquals(List.of(23, 450), cycle(new BlockPos(12, 100, -500), ModItems.SPEED_UPGRADE.get()));
        assertEquals(List.of(40, 210), cycle(new BlockPos(14, 100, -500), ModItems.EFFICIENCY_UPGRADE.get()));
    }

    /** Ticks and energy one iron ingot takes in a material works with the upgrade. */
    private static List<Integer> cycle(BlockPos pos, Item upgrade) {
        // Flag 3 is Block.UPDATE_ALL: it notifies neighbours and sends the change to clients, and
        // placing the state creates the block entity.
        TestMod.level().setBlock(pos, ModBlocks.MATERIAL_WORKS.get().defaultBlockState(), 3);
        MaterialWorksBlockEntity be = (MaterialWorksBlockEntity) TestMod.level().getBlockEntity(pos);
        if (upgrade != null) {
            // The upgrade must fit in slot 0; an empty remainder proves it was fully accepted.
            assertTrue(be.upgrades().insertItem(0, new ItemStack(upgrade), false).isEmpty());
        }
        // Starts from a known 10,000 with no fuel, so the energy used is exactly 10,000 minus what
        // remains.
        be.energy().setStoredForSync(10_000);
        be.inputs().setStackInSlot(MaterialWorksBlockEntity.SLOT_A, new ItemStack(Items.IRON_INGOT));
        // The tick count at which the first output appears is taken as the time for one ingot.
        int ticks = tickUntil(() -> !be.outputs().getStackInSlot(0).isEmpty(), 100);
        return List.of(ticks, 10_000 - be.energy().getEnergyStored());
    }

    /**
     * One press of the redstone button switches the machine to run only with a signal. Without
     * power it reports REDSTONE_PAUSED and leaves its coal unburnt. Once a redstone block is set
     * beside it, the machine finishes within 100 ticks or tickUntil fails.
     */
    @Test
    void redstoneModeSetByTheMenuButtonHoldsTheMachineUntilPowered() {
        ServerLevel level = TestMod.level();
        BlockPos pos = new BlockPos(20, 100, -500);
        level.setBlock(pos, ModBlocks.MATERIAL_WORKS.get().defaultBlockState(), 3);
        MaterialWorksBlockEntity be = (MaterialWorksBlockEntity) level.getBlockEntity(pos);
        ServerPlayer player = TestMod.player(21.5, 100, -498.5);
        level.getBlockState(pos).useWithoutItem(level, player, hit(pos));
        // clickMenuButton returns true only when the menu handles the id, so this also proves
        // BUTTON_REDSTONE is recognised.
        assertTrue(player.containerMenu.clickMenuButton(player, MachineBlockEntity.BUTTON_REDSTONE));
        assertEquals(RedstoneMode.ACTIVE_WITH_SIGNAL, be.redstoneMode());
        be.inputs().setStackInSlot(MaterialWorksBlockEntity.SLOT_A, new ItemStack(Items.IRON_INGOT));
        be.inputs().setStackInSlot(MaterialWorksBlockEntity.SLOT_FUEL, new ItemStack(Items.COAL));
        // Ten ticks is ample time for the coal to light, as one tick does in the first test, so an
        // unchanged fuel count shows the machine is held.
        for (int i = 0; i < 10; i++) {
            level.tick(() -> true);
        }
        assertEquals(MachineStatus.REDSTONE_PAUSED, be.status());
        assertEquals(1, be.inputs().getStackInSlot(MaterialWorksBlockEntity.SLOT_FUEL).getCount(), "no fuel burnt");

        // A redstone block east of the machine powers it; no assertion follows because tickUntil
        // throws if no output appears.
        level.setBlock(pos.east(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        tickUntil(() -> !be.outputs().getStackInSlot(0).isEmpty(), 100);
    }

    /**
     * Items can be inserted from the top face into input slots but not taken back out. Outputs can
     * be taken from the bottom face, but nothing can be inserted there. Energy arrives on any
     * face, up to 200 per call, and can never be pulled back out.
     */
    @Test
    void sidesRouteItemsAndEveryFaceTakesEnergy() {
        ServerLevel level = TestMod.level();
        BlockPos pos = new BlockPos(30, 100, -500);
        level.setBlock(pos, ModBlocks.MATERIAL_WORKS.get().defaultBlockState(), 3);
        MaterialWorksBlockEntity be = (MaterialWorksBlockEntity) level.getBlockEntity(pos);
        IItemHandler top = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
        IItemHandler bottom = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.DOWN);

        // insertItem returns the part it refused, so a remainder of 1 means the single diamond was
        // rejected outright.
        assertEquals(1, top.insertItem(MaterialWorksBlockEntity.SLOT_A, new ItemStack(Items.DIAMOND), false).getCount(),
                "no recipe takes diamonds");
        assertTrue(top.insertItem(MaterialWorksBlockEntity.SLOT_FUEL, new ItemStack(Items.COAL), false).isEmpty());
        // The coal inserted just before is still in the slot, so an empty result shows the top
        // face does not let anything out.
        assertTrue(top.extractItem(MaterialWorksBlockEntity.SLOT_FUEL, 1, false).isEmpty(), "inputs stay in");
        be.outputs().setStackInSlot(0, new ItemStack(ModItems.POLYMER.get(), 2));
        assertEquals(2, bottom.extractItem(0, 64, false).getCount(), "outputs come out below");
        // The coal comes back whole because the bottom face refuses insertion even into an empty
        // output slot.
        assertEquals(1, bottom.insertItem(0, new ItemStack(Items.COAL), false).getCount(), "nothing goes in below");

        var energy = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, Direction.NORTH);
        // Offering 1,000 in one call stores only 200; the return value is the amount actually
        // accepted.
        assertEquals(200, energy.receiveEnergy(1_000, false), "up to the receive limit a call");
        assertEquals(0, energy.extractEnergy(100, false), "cables cannot pull energy out");
    }

    /**
     * Breaking a case tumbler with drops enabled must spill both its input items and its installed
     * upgrade into the world.
     */
    @Test
    void breakingDropsContentsAndUpgrades() {
        ServerLevel level = TestMod.level();
        BlockPos pos = new BlockPos(40, 100, -500);
        level.setBlock(pos, ModBlocks.CASE_TUMBLER.get().defaultBlockState(), 3);
        MachineBlockEntity be = (MachineBlockEntity) level.getBlockEntity(pos);
        be.inputs().setStackInSlot(0, new ItemStack(ModItems.FIRED_PISTOL_CASING.get(), 20));
        be.upgrades().setStackInSlot(0, new ItemStack(ModItems.SPEED_UPGRADE.get()));
        // The true argument asks for drops, which here include the block entity's inventories.
        level.destroyBlock(pos, true);

        // Item entities are gathered from a box two blocks wider on each side, because dropped
        // items scatter away from the block.
        List<ItemStack> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2))
                .stream().map(ItemEntity::getItem).toList();
        // All 20 casings must drop, summed over however many stacks they were split into.
        assertEquals(20, drops.stream().filter(s -> s.is(ModItems.FIRED_PISTOL_CASING.get()))
                .mapToInt(ItemStack::getCount).sum());
        assertTrue(drops.stream().anyMatch(s -> s.is(ModItems.SPEED_UPGRADE.get())));
    }

    /**
     * Stored energy, redstone mode and a pattern entry must survive saving and loading. The saved
     * tag is loaded into a new block entity, not back into the same one, so the values can only
     * come from the tag.
     */
    @Test
    void energyRedstoneModeAndPatternSurviveSavingAndLoading() {
        ServerLevel level = TestMod.level();
        BlockPos pos = new BlockPos(44, 100, -500);
        level.setBlock(pos, ModBlocks.MAGAZINE_LOADER.get().defaultBlockState(), 3);
        MagazineLoaderBlockEntity be = (MagazineLoaderBlockEntity) level.getBlockEntity(pos);
        be.energy().setStoredForSync(1_234);
        be.setRedstoneMode(RedstoneMode.ACTIVE_WITHOUT_SIGNAL);
        be.setPattern(2, com.selrino.ammo.AmmoVariant.INCENDIARY);

        // loadStatic builds a new block entity of the saved type from the full-metadata tag.
        MagazineLoaderBlockEntity copy = (MagazineLoaderBlockEntity) net.minecraft.world.level.block.entity.BlockEntity
                .loadStatic(pos, be.getBlockState(), be.saveWithFullMetadata(level.registryAccess()), level.registryAccess());
        assertEquals(1_234, copy.energy().getEnergyStored());
        assertEquals(RedstoneMode.ACTIVE_WITHOUT_SIGNAL, copy.redstoneMode());
        // Pattern entry 2 is published in data slot DATA_EXTRA + 2 as the variant's ordinal plus
        // one, so INCENDIARY shows up as its ordinal plus 1.
        assertEquals(com.selrino.ammo.AmmoVariant.INCENDIARY.ordinal() + 1, copy.data().get(MachineBlockEntity.DATA_EXTRA + 2));
    }

    /**
     * Each machine's shape, facing north, must be non-empty, smaller than a full cube, and hollow
     * at the top front corner. Turning the same state to face east must give different boxes.
     */
    @Test
    void everyMachineTakesItsShapeFromTheJsonAndTurnsItWithFacing() {
        ServerLevel level = TestMod.level();
        BlockPos pos = new BlockPos(50, 100, -500);
        for (var holder : List.of(ModBlocks.AMMO_PRESS, ModBlocks.MATERIAL_WORKS, ModBlocks.CHIP_FAB,
                ModBlocks.CASE_TUMBLER, ModBlocks.MAGAZINE_LOADER, GunPartsRegistry.BARREL_FORGE)) {
            MachineBlock block = holder.get();
            BlockState north = block.defaultBlockState().setValue(MachineBlock.FACING, Direction.NORTH);
            VoxelShape shape = north.getShape(level, pos, CollisionContext.empty());
            assertFalse(shape.isEmpty(), block.machineName());
            // ONLY_FIRST keeps the parts of the full cube that the shape does not cover; anything
            // left over means the shape is not a full block.
            assertTrue(Shapes.joinIsNotEmpty(Shapes.block(), shape, BooleanOp.ONLY_FIRST), block.machineName() + " not full");
            // The probe box spans x 0 to 0.03, y 0.97 to 1 and z 0 to 0.03, a tiny cube at the top
            // corner on the north and west sides; for a north-facing block that is on its front.
            assertFalse(shape.toAabbs().stream().anyMatch(b -> b.intersects(new AABB(0, 0.97, 0, 0.03, 1, 0.03))),
                    block.machineName() + " top front corner empty");
            // Only FACING changes between the two states, so a difference in boxes shows the shape
            // is rotated with the facing.
            VoxelShape east = north.setValue(MachineBlock.FACING, Direction.EAST).getShape(level, pos, CollisionContext.empty());
            assertNotEquals(shape.toAabbs(), east.toAabbs(), block.machineName() + " turns");
        }
    }
}
