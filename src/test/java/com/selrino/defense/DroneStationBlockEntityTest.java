/*
 * Tests the drone charger and the guard station through the same calls the game uses. place sets
 * the station item on stone and fills its energy buffer to 30000. kit builds a combat drone kit
 * with a gun, optional rifle rounds and a battery value. use right-clicks the pad, trying the held
 * item first and the empty-hand action second. The tests then tick the level and check the drone's
 * power state, charging from the buffer, synced menu data, owner checks, drops and shift-click
 * routing.
 */
package com.selrino.defense;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrino.TestMod;
import com.selrino.ammo.AmmoClass;
import com.selrino.companion.PlayerDrone;
import com.selrino.registry.Companions;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The drone charger and the guard station, placed, used and ticked as in the game. */
class DroneStationBlockEntityTest {

    /**
     * The vanilla mineable/pickaxe block tag, built here so the test can check tag membership.
     */
    static final TagKey<net.minecraft.world.level.block.Block> PICKAXE =
            TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("mineable/pickaxe"));

    /** The player sets a station item on a stone floor; its buffer is filled. */
    static DroneStationBlockEntity place(ServerPlayer player, boolean guard, BlockPos floor) {
        ServerLevel level = TestMod.level();
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        ItemStack item = new ItemStack(guard ? DefenseRegistry.DRONE_GUARD_STATION.get() : DefenseRegistry.DRONE_CHARGER.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, item);
        item.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false)));
        // The station sits in the space above the floor; assertInstanceOf fails the test when no
        // station entity was placed there.
        DroneStationBlockEntity be = assertInstanceOf(DroneStationBlockEntity.class, level.getBlockEntity(floor.above()));
        // The buffer is set straight to 30000, so every charging figure later starts from that
        // amount.
        be.energy().setStoredForSync(30000);
        return be;
    }

    /** A combat drone kit with an AK and {@code rounds} rifle rounds, at {@code battery} FE. */
    static ItemStack kit(int rounds, int battery) {
        ItemStack kit = new ItemStack(Companions.COMBAT_DRONE.get());
        // With zero rounds the kit holds only the gun; otherwise a rifle round stack of the given
        // size follows it.
        kit.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(rounds > 0
                ? List.of(TestMod.gun("ak47", AmmoClass.RIFLE, 0), TestMod.rounds(AmmoClass.RIFLE, rounds))
                : List.of(TestMod.gun("ak47", AmmoClass.RIFLE, 0))));
        kit.set(DefenseRegistry.DRONE_BATTERY.get(), battery);
        return kit;
    }

    /** The player right-clicks the pad holding {@code held}, the block's own use path. */
    static void use(ServerPlayer player, DroneStationBlockEntity be, ItemStack held) {
        BlockPos pos = be.getBlockPos();
        ServerLevel level = TestMod.level();
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        // As in the game, the held item's use comes first, and the block's empty-hand use runs
        // only when the item use does not consume the action.
        if (!level.getBlockState(pos).useItemOn(held, level, player, InteractionHand.MAIN_HAND, hit).consumesAction()) {
            level.getBlockState(pos).useWithoutItem(level, player, hit);
        }
    }

    @Test
    void theChargerDocksTheDroneOfAHeldKitAndChargesItAndTheKitInItsSlotFromTheBuffer() {
        ServerPlayer owner = TestMod.player(7300.5, 65, 298.5);
        DroneStationBlockEntity be = place(owner, false, new BlockPos(7300, 64, 300));
        assertFalse(be.guard());
        // A kit at 100 FE is used on the charger, which deploys its drone docked on the pad.
        use(owner, be, kit(0, 100));
        PlayerDrone drone = be.drone();
        assertNotNull(drone, "the kit deployed a drone onto the pad");
        assertEquals(PlayerDrone.Power.DOCKED, drone.power());
        assertTrue(drone.isOwnedBy(owner));
        assertTrue(owner.getMainHandItem().isEmpty(), "kit used up");
        ItemStack spare = new ItemStack(Companions.COMBAT_DRONE.get());
        spare.set(DefenseRegistry.DRONE_BATTERY.get(), 0);
        // A second, empty kit goes into the kit slot, so the buffer feeds two loads at once.
        be.kit().setStackInSlot(0, spare);

        TestMod.tick(20);

        // Over 20 ticks, each load gains 20 times the configured per-tick rate, and the buffer
        // ends at 30000 minus both gains.
        int kit = DroneStationBlockEntity.kitBattery(be.kit().getStackInSlot(0));
        int gained = drone.battery() - 100;
        assertEquals(20 * DefenseConfig.chargePerTick(), kit, "the kit charges at the configured rate");
        assertEquals(20 * DefenseConfig.chargePerTick(), gained, "so does the docked drone");
        assertEquals(30000 - kit - gained, be.energy().getEnergyStored(), "every FE comes from the buffer");
        assertTrue(TestMod.level().getBlockState(be.getBlockPos()).getValue(DroneStationBlock.CHARGING));
        assertEquals(kit, be.data().get(DroneStationBlockEntity.D_KIT));
        // D_BATTERY carries the drone's charge in thousandths of capacity, rounded; a drone at
        // half capacity reads 500.
        assertEquals(Math.round(1000f * drone.battery() / DroneBattery.capacity()),
                be.data().get(DroneStationBlockEntity.D_BATTERY));
    }

    @Test
    void theGuardStationLaunchesItsDroneAndItsRadiusButtonsMoveTheRadius() {
        ServerPlayer owner = TestMod.player(7310.5, 65, 298.5);
        DroneStationBlockEntity be = place(owner, true, new BlockPos(7310, 64, 300));
        use(owner, be, ItemStack.EMPTY);
        DroneStationMenu menu = assertInstanceOf(DroneStationMenu.class, owner.containerMenu);
        assertTrue(menu.guard());
        int radius = be.radius();
        // The down button lowers the radius by one RADIUS_STEP, seen through the menu's synced
        // value; two presses of the up button then leave it one step above where it began.
        assertTrue(menu.clickMenuButton(owner, DroneStationBlockEntity.BUTTON_RADIUS_DOWN));
        assertEquals(radius - DroneStationBlockEntity.RADIUS_STEP, menu.value(DroneStationBlockEntity.D_RADIUS));
        menu.clickMenuButton(owner, DroneStationBlockEntity.BUTTON_RADIUS_UP);
        menu.clickMenuButton(owner, DroneStationBlockEntity.BUTTON_RADIUS_UP);
        assertEquals(radius + DroneStationBlockEntity.RADIUS_STEP, be.radius());

        // A full battery and 30 rounds: after two ticks the guard station, auto by default, has
        // the drone on patrol, counted as one flight.
        use(owner, be, kit(30, DroneBattery.capacity()));
        PlayerDrone drone = be.drone();
        assertTrue(be.auto(), "a guard station flies by itself");
        TestMod.tick(2);

        assertEquals(PlayerDrone.Power.PATROL, drone.power(), "charged and armed: on patrol");
        assertEquals(1, be.flights());
    }

    @Test
    void aGuardDroneShortOfRoundsWaitsDockedAndTheScheduleSaysSo() {
        ServerPlayer owner = TestMod.player(7320.5, 65, 298.5);
        DroneStationBlockEntity be = place(owner, true, new BlockPos(7320, 64, 300));
        // One round fewer than LAUNCH_ROUNDS keeps the drone docked, even with a full battery.
        use(owner, be, kit(DroneBattery.LAUNCH_ROUNDS - 1, DroneBattery.capacity()));
        TestMod.tick(5);
        assertEquals(PlayerDrone.Power.DOCKED, be.drone().power());
        // The schedule slot reports NEXT_AMMO as the reason, and D_FLAGS is a bit set with exactly
        // the auto and linked bits on.
        assertEquals(DroneStationBlockEntity.NEXT_AMMO, be.data().get(DroneStationBlockEntity.D_NEXT));
        assertEquals(DroneStationBlockEntity.FLAG_AUTO | DroneStationBlockEntity.FLAG_LINKED,
                be.data().get(DroneStationBlockEntity.D_FLAGS));
    }

    @Test
    void theChargerKeepsAFullDroneUntilAutoIsSwitchedOn() {
        ServerPlayer owner = TestMod.player(7330.5, 65, 298.5);
        DroneStationBlockEntity be = place(owner, false, new BlockPos(7330, 64, 300));
        // A charger starts with auto off, so even a full drone stays docked until the auto button
        // is pressed.
        use(owner, be, kit(0, DroneBattery.capacity()));
        PlayerDrone drone = be.drone();
        TestMod.tick(3);
        assertEquals(PlayerDrone.Power.DOCKED, drone.power(), "auto is off on a charger");
        // handleButton returns true when the owner's press is accepted.
        assertTrue(be.handleButton(owner, DroneStationBlockEntity.BUTTON_AUTO));
        TestMod.tick(2);
        assertEquals(PlayerDrone.Power.FLYING, drone.power(), "full: back to its task");
        assertEquals(1, be.flights());
    }

    @Test
    void aStrangerNeitherBreaksUsesNorPressesTheButtonsOfAClaimedPad() {
        ServerLevel level = TestMod.level();
        ServerPlayer owner = TestMod.player(7340.5, 65, 298.5);
        ServerPlayer stranger = TestMod.player(7341.5, 65, 298.5);
        DroneStationBlockEntity be = place(owner, true, new BlockPos(7340, 64, 300));
        BlockPos pos = be.getBlockPos();
        // The owner gets normal mining progress; the stranger gets 0, so they cannot break the
        // pad.
        assertTrue(level.getBlockState(pos).getDestroyProgress(owner, level, pos) > 0f);
        assertEquals(0f, level.getBlockState(pos).getDestroyProgress(stranger, level, pos));
        ItemStack kit = kit(0, 500);
        // A stranger's right-click with a kit takes nothing and links no drone.
        use(stranger, be, kit);
        assertEquals(1, kit.getCount(), "a stranger's kit is not taken");
        assertEquals(null, be.droneId());
        assertFalse(be.handleButton(stranger, DroneStationBlockEntity.BUTTON_RADIUS_UP));
        assertFalse(stranger.containerMenu instanceof DroneStationMenu, "no menu for strangers");
    }

    @Test
    void aBrokenPadDropsItsContentsAndItsLootTableDropsThePad() throws Exception {
        ServerLevel level = TestMod.level();
        ServerPlayer owner = TestMod.player(7350.5, 65, 298.5);
        DroneStationBlockEntity be = place(owner, true, new BlockPos(7350, 64, 300));
        BlockPos pos = be.getBlockPos();
        // The 50 rifle rounds in supply slot 4 and the 5 coal in the fuel slot must all drop as
        // items when the block is removed.
        be.supply().setStackInSlot(4, TestMod.rounds(AmmoClass.RIFLE, 50));
        be.fuel().setStackInSlot(0, new ItemStack(Items.COAL, 5));
        level.removeBlock(pos, false);
        // Drops are told apart by item: coal counts as fuel, and everything else counts as supply.
        List<ItemStack> dropped = TurretBlockTest.drops(pos).stream().map(ItemEntity::getItem).toList();
        assertEquals(50, dropped.stream().filter(s -> !s.is(Items.COAL)).mapToInt(ItemStack::getCount).sum(), "supply");
        assertEquals(5, dropped.stream().filter(s -> s.is(Items.COAL)).mapToInt(ItemStack::getCount).sum(), "fuel");

        for (var block : List.of(DefenseRegistry.DRONE_CHARGER_BLOCK, DefenseRegistry.DRONE_GUARD_STATION_BLOCK)) {
            String id = block.getId().getPath();
            // For both pad blocks, the first entry of the loot table's first pool must name the
            // block's own item.
            try (Reader r = new InputStreamReader(getClass().getResourceAsStream(
                    "/data/selrino/loot_table/blocks/" + id + ".json"), StandardCharsets.UTF_8)) {
                JsonObject entry = JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("pools").get(0)
                        .getAsJsonObject().getAsJsonArray("entries").get(0).getAsJsonObject();
                assertEquals(BuiltInRegistries.ITEM.getKey(block.get().asItem()).toString(), entry.get("name").getAsString());
            }
            assertTrue(block.get().defaultBlockState().is(PICKAXE), id + " is mined with a pickaxe");
        }
        assertTrue(DefenseRegistry.SENTRY_TURRET_BLOCK.get().defaultBlockState().is(PICKAXE));
    }

    @Test
    void shiftClickPutsAKitInTheKitSlotAndRoundsInTheGuardStationsSupply() {
        ServerPlayer owner = TestMod.player(7360.5, 65, 298.5);
        DroneStationBlockEntity be = place(owner, true, new BlockPos(7360, 64, 300));
        use(owner, be, ItemStack.EMPTY);
        DroneStationMenu menu = assertInstanceOf(DroneStationMenu.class, owner.containerMenu);
        // ownSlots() must equal SLOT_SUPPLY plus SUPPLY_SLOTS, so the supply slots are the
        // station's last.
        assertEquals(DroneStationMenu.SLOT_SUPPLY + DroneStationBlockEntity.SUPPLY_SLOTS, menu.ownSlots());
        owner.getInventory().setItem(9, new ItemStack(Companions.COMBAT_DRONE.get()));
        owner.getInventory().setItem(10, TestMod.rounds(AmmoClass.RIFLE, 40));
        // Player inventory slot 9 is the first slot after the station's own.
        menu.quickMoveStack(owner, menu.ownSlots());
        // Shift-clicking the first two player slots, which hold the kit and the rounds, sends the
        // kit to the kit slot and the 40 rounds to the first supply slot.
        menu.quickMoveStack(owner, menu.ownSlots() + 1);
        assertTrue(be.kit().getStackInSlot(0).is(Companions.COMBAT_DRONE.get()));
        assertEquals(40, be.supply().getStackInSlot(0).getCount());
    }
}
