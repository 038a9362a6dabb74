/*
 * Game tests on the "platform" template that place blocks or spawn entities at positions relative
 * to the test structure, then assert on shapes, entity types, inventories and boss bar viewers.
 * Most tests check their state at once and call succeed. The hopper and drop tests instead poll
 * with succeedWhen until their assertions pass or the tick timeout runs out. Each test that
 * creates a player through TestPlayers removes it again before succeeding.
 */
package com.selrino.gametest;

import com.selrino.drop.PhysicsItemEntity;
import com.selrino.machine.MachineBlock;
import com.selrino.mob.tactical.BanditMobs;
import com.selrino.mob.tactical.MachineMobs;
import com.selrino.pouch.AmmoPouch;
import com.selrino.pouch.PouchAccess;
import com.selrino.pouch.PouchEvents;
import com.selrino.pouch.PouchMenu;
import com.selrino.registry.ModBlocks;
import com.selrino.registry.ModEntities;
import com.selrino.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests for machine hitboxes, the crafted pouch, physics casings and boss bars.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class PolishGameTests {

    /**
     * Each of the four machines is placed in turn at the same spot, so every iteration overwrites
     * the previous machine before its shape is read back from the level.
     */
    @GameTest(template = "platform")
    public static void machineHitboxFollowsModel(GameTestHelper helper) {
        // Test-relative position; absolutePos turns it into the world position that the level
        // lookups need.
        BlockPos rel = new BlockPos(4, 2, 4);
        for (MachineBlock block : new MachineBlock[]{
                ModBlocks.AMMO_PRESS.get(), ModBlocks.MATERIAL_WORKS.get(),
                ModBlocks.CASE_TUMBLER.get(), ModBlocks.MAGAZINE_LOADER.get()}) {
            helper.setBlock(rel, (BlockState) block.defaultBlockState().setValue(MachineBlock.FACING, Direction.NORTH));
            ServerLevel level = helper.getLevel();
            BlockPos abs = helper.absolutePos(rel);
            // CollisionContext.empty() reads the shape without any entity context.
            VoxelShape north = level.getBlockState(abs).getShape(level, abs, CollisionContext.empty());

            // The machine must have a shape, but not a full cube.
            helper.assertFalse(north.isEmpty(), block.machineName() + " has a shape");
            // ONLY_FIRST keeps the parts of the full block that the machine shape does not cover,
            // so a non-empty result means the shape leaves some of the cube open.
            helper.assertTrue(Shapes.joinIsNotEmpty(Shapes.block(), north, BooleanOp.ONLY_FIRST),
                    block.machineName() + " is not a full cube");

            // The top front corner of the block space stays empty.
            AABB corner = new AABB(0.0, 0.97, 0.0, 0.03, 1.0, 0.03);
            // The corner box is the last 0.03 of a block at the low x and low z edges and at the
            // top; any of the shape's boxes overlapping it fails the check.
            boolean hit = north.toAabbs().stream().anyMatch(b -> b.intersects(corner));
            helper.assertFalse(hit, block.machineName() + " top front corner is empty");

            // Rotating the machine should rotate the shape with it.
            helper.setBlock(rel, (BlockState) block.defaultBlockState().setValue(MachineBlock.FACING, Direction.EAST));
            VoxelShape east = level.getBlockState(abs).getShape(level, abs, CollisionContext.empty());
            // The box lists are compared as lists, so a shape whose boxes come out identical after
            // the turn to east would fail here.
            helper.assertFalse(north.toAabbs().equals(east.toAabbs()),
                    block.machineName() + " shape turns with the machine");
        }
        helper.succeed();
    }

    /**
     * The pouch must stay closed until the player uses the pouch item; the use then unlocks it and
     * consumes the held stack.
     */
    @GameTest(template = "platform")
    public static void pouchOnlyAfterStrappingOnTheCraftedPouch(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.survival(helper);

        helper.assertFalse(PouchAccess.unlocked(player), "new player has no pouch");

        PouchEvents.openPouch(player);
        helper.assertFalse(player.containerMenu instanceof PouchMenu, "pouch key does nothing without a pouch");

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.AMMO_POUCH.get()));
        // Calls the item's use directly instead of simulating a click, so the unlock happens
        // within this tick.
        player.getItemInHand(InteractionHand.MAIN_HAND).use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
        helper.assertTrue(PouchAccess.unlocked(player), "strapped on");
        helper.assertTrue(player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty(), "pouch item used up");

        PouchEvents.openPouch(player);
        helper.assertTrue(player.containerMenu instanceof PouchMenu, "pouch opens now");
        // Closes the menu before the slot check and the player's removal.
        player.closeContainer();

        // Twelve slots, the same size the serialization test in the pouch tests expects.
        helper.assertTrue(AmmoPouch.of(player).getSlots() == 12, "pouch inventory available");
        TestPlayers.remove(helper, player);
        helper.succeed();
    }

    /**
     * The copy of a PhysicsItemEntity must keep that subclass and carry the same stack of 2 rifle
     * casings.
     */
    @GameTest(template = "platform")
    public static void physicsItemCopyStaysPhysicsItem(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The x and z of 4.5 centre the spawn point in the block column at relative x 4, z 4.
        Vec3 at = helper.absoluteVec(new Vec3(4.5, 3.0, 4.5));
        ItemEntity original = PhysicsItemEntity.create(level, at.x, at.y, at.z,
                new ItemStack(ModItems.RIFLE_CASING.get(), 2), 0.0, 0.0, 0.0);
        helper.assertTrue(original instanceof PhysicsItemEntity, "factory makes a physics item");

        // A copy of a casing must stay a physics item.
        ItemEntity copy = original.copy();
        helper.assertTrue(copy instanceof PhysicsItemEntity, "copy is a physics item, not a plain ItemEntity");
        helper.assertTrue(copy.getItem().is(ModItems.RIFLE_CASING.get())
                && copy.getItem().getCount() == 2, "same stack");
        helper.succeed();
    }

    /**
     * The hopper sits at relative (4, 2, 4) and the casings spawn above it at y 4.5, so they must
     * fall onto it and be pulled in within the 100-tick timeout.
     */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void hopperCollectsPhysicsItems(GameTestHelper helper) {
        BlockPos hopper = new BlockPos(4, 2, 4);
        helper.setBlock(hopper, Blocks.HOPPER);
        ServerLevel level = helper.getLevel();
        Vec3 at = helper.absoluteVec(new Vec3(4.5, 4.5, 4.5));
        // The casings are added as a plain ItemEntity; the drop test below expects such casings to
        // show up as a PhysicsItemEntity.
        level.addFreshEntity(new ItemEntity(level, at.x, at.y, at.z,
                new ItemStack(ModItems.FIRED_RIFLE_CASING.get(), 7), 0.0, 0.0, 0.0));

        // helper.fail throws, so succeedWhen retries every tick and only the last failure message
        // is reported once the timeout is reached.
        helper.succeedWhen(() -> {
            HopperBlockEntity be = (HopperBlockEntity) helper.getBlockEntity(hopper);
            int n = 0;
            // The count is summed over all slots because the 7 casings may be spread across
            // several of them.
            for (int i = 0; i < be.getContainerSize(); i++) {
                if (be.getItem(i).is(ModItems.FIRED_RIFLE_CASING.get())) n += be.getItem(i).getCount();
            }
            if (n != 7) {
                // List the items near the hopper to explain the failure.
                List<ItemEntity> near = level.getEntitiesOfClass(ItemEntity.class,
                        new AABB(helper.absolutePos(hopper)).inflate(3.0));
                // Each nearby item is listed with its class, stack, offset from the hopper block's
                // corner and ground flag, to show where the casings got stuck.
                StringBuilder sb = new StringBuilder();
                for (ItemEntity e : near) {
                    sb.append(e.getClass().getSimpleName()).append(' ').append(e.getItem())
                            .append(" @ ").append(String.format("%.2f %.2f %.2f",
                                    e.getX() - helper.absolutePos(hopper).getX(),
                                    e.getY() - helper.absolutePos(hopper).getY(),
                                    e.getZ() - helper.absolutePos(hopper).getZ()))
                            .append(" ground=").append(e.onGround()).append("; ");
                }
                helper.fail("casings in the hopper: " + n + " | near: " + sb + " | hopper state "
                        + level.getBlockState(helper.absolutePos(hopper)));
            }
        });
    }

    /**
     * Both bars get the player as a viewer, and discarding each boss must drop that viewer without
     * waiting a tick.
     */
    @GameTest(template = "platform")
    public static void bossBarDisappearsWithTheBoss(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.survival(helper);
        // The two bosses are placed apart so they don't overlap.
        BanditMobs.Warlord warlord = helper.spawn(ModEntities.BANDIT_WARLORD.get(),
                new BlockPos(2, 2, 2));
        MachineMobs.Colossus colossus = helper.spawn(ModEntities.IRON_COLOSSUS.get(),
                new BlockPos(6, 2, 6));

        warlord.bossBar().add(player);
        colossus.bossBar().add(player);
        helper.assertTrue(warlord.bossBar().viewers() == 1 && colossus.bossBar().viewers() == 1, "bars shown");

        warlord.discard();
        colossus.discard();
        helper.assertValueEqual(warlord.bossBar().viewers(), 0, "warlord bar gone");
        helper.assertValueEqual(colossus.bossBar().viewers(), 0, "colossus bar gone");
        TestPlayers.remove(helper, player);
        helper.succeed();
    }

    /**
     * A dropped mod casing must turn into a PhysicsItemEntity and land, while dropped stone stays
     * a plain ItemEntity, all within 60 ticks.
     */
    @GameTest(template = "platform", timeoutTicks = 60)
    public static void modItemsDropWithPhysics(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Vec3 at = helper.absoluteVec(new Vec3(4.5, 4.0, 4.5));
        level.addFreshEntity(new ItemEntity(level, at.x, at.y, at.z,
                new ItemStack(ModItems.FIRED_PISTOL_CASING.get(), 3)));
        level.addFreshEntity(new ItemEntity(level, at.x, at.y, at.z, new ItemStack(Items.STONE)));

        // The box around the origin block grows by 8 on every side, spanning -8 to 9 on each axis,
        // which contains the spawn point at 4.5.
        AABB area = new AABB(helper.absolutePos(BlockPos.ZERO)).inflate(8.0);
        helper.succeedWhen(() -> {
            List<PhysicsItemEntity> physics = level.getEntitiesOfClass(PhysicsItemEntity.class, area);
            // succeedWhen retries until these assertions pass or the test times out.
            helper.assertTrue(physics.size() == 1
                            && physics.get(0).getItem().is(ModItems.FIRED_PISTOL_CASING.get())
                            && physics.get(0).getItem().getCount() == 3,
                    "casing became a physics item (" + physics + ")");
            // This index is only reached after the previous assertion has shown the list holds
            // exactly one entity.
            helper.assertTrue(physics.get(0).onGround(), "and landed");

            // Vanilla items stay plain ItemEntity.
            List<ItemEntity> plain = level.getEntitiesOfClass(ItemEntity.class, area,
                    e -> e.getClass() == ItemEntity.class);
            // The exact-class filter keeps physics items out of this count, so only the stone
            // should remain.
            helper.assertTrue(plain.size() == 1 && plain.get(0).getItem().is(Items.STONE), "stone stays a vanilla item");
        });
    }

}
