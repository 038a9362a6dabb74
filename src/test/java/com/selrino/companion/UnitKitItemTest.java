/*
 * Tests that using a combat drone kit on a floor deploys an owned drone, and how that drone's
 * battery runs. deploy places stone, puts the kit in the main hand, uses it on the floor's top
 * face, then looks for an OwnedUnit mob in the block above. droneKit builds a kit whose container
 * component carries the given gun and rounds. The battery travels on the kit as a data component:
 * a set value becomes the drone's charge, no value gives a full battery, and zero deploys the
 * drone landed. Each test works at its own coordinates, apart from the others.
 */
package com.selrino.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.ammo.AmmoClass;
import com.selrino.defense.DefenseRegistry;
import com.selrino.defense.DroneBattery;
import com.selrino.defense.EmergencyBatteryItem;
import com.selrino.registry.Companions;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Unit kits deploy drones, and the drone battery's cycle. */
class UnitKitItemTest {

    /** The player uses {@code kit} on a stone floor; returns the unit it deployed. */
    static Mob deploy(ServerPlayer player, ItemStack kit, BlockPos floor) {
        ServerLevel level = TestMod.level();
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, kit);
        // The hit point sits on the top face of the floor block, facing up, as a click on the
        // floor's surface would.
        kit.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false)));
        // Only the one-block box right above the floor is searched, and only OwnedUnit mobs count;
        // orElseThrow fails the test when nothing was deployed there.
        return level.getEntitiesOfClass(Mob.class, new AABB(floor.above()), m -> m instanceof OwnedUnit)
                .stream().findFirst().orElseThrow();
    }

    static ItemStack droneKit(ItemStack... content) {
        ItemStack kit = new ItemStack(Companions.COMBAT_DRONE.get());
        // No battery component is set here, so a kit from this helper alone carries no battery
        // data.
        kit.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(content)));
        return kit;
    }


    @Test
    void aCombatDroneKitDeploysAnOwnedGuardingDroneWithTheKitsGunRoundsAndBattery() {
        ServerPlayer owner = TestMod.player(7500.5, 65, 498.5);
        ItemStack kit = droneKit(TestMod.gun("ak47", AmmoClass.RIFLE, 0), TestMod.rounds(AmmoClass.RIFLE, 30));
        // 1234 FE stored on the kit, for the drone to take over when it is deployed.
        kit.set(DefenseRegistry.DRONE_BATTERY.get(), 1234);

        PlayerDrone drone = assertInstanceOf(PlayerDrone.class, deploy(owner, kit, new BlockPos(7500, 64, 500)));

        assertTrue(drone.isOwnedBy(owner));
        assertEquals(OwnedUnit.Mode.GUARD, drone.unitState().mode, "a fresh drone guards its spot");
        assertEquals(1234, drone.battery());
        assertEquals(PlayerDrone.Power.FLYING, drone.power());
        // The 30 rifle rounds packed in the kit are what the drone reports as loaded.
        assertEquals(30, UnitLogic.rounds(drone));
        assertTrue(owner.getMainHandItem().isEmpty(), "kit used up");
        // kitOf rebuilds a kit from the drone, and its battery component must still read 1234.
        assertEquals(1234, UnitLogic.kitOf(drone).get(DefenseRegistry.DRONE_BATTERY.get()),
                "packed up again, the kit keeps the battery");
    }

    @Test
    void aKitWithoutBatteryDataDeploysFullAndAnEmptyOneLanded() {
        ServerPlayer owner = TestMod.player(7510.5, 65, 498.5);
        PlayerDrone full = assertInstanceOf(PlayerDrone.class,
                deploy(owner, droneKit(TestMod.gun("ak47", AmmoClass.RIFLE, 0)), new BlockPos(7510, 64, 500)));
        // With no battery data on the kit, the drone starts at DroneBattery.capacity().
        assertEquals(DroneBattery.capacity(), full.battery());

        ItemStack empty = droneKit(TestMod.gun("ak47", AmmoClass.RIFLE, 0));
        empty.set(DefenseRegistry.DRONE_BATTERY.get(), 0);
        PlayerDrone dead = assertInstanceOf(PlayerDrone.class, deploy(owner, empty, new BlockPos(7514, 64, 500)));
        assertEquals(PlayerDrone.Power.LANDED, dead.power());
    }

    @Test
    void aFlyingDroneDrainsItsBatteryAndLandsWhenItIsEmpty() {
        ServerPlayer owner = TestMod.player(7520.5, 65, 498.5);
        PlayerDrone drone = assertInstanceOf(PlayerDrone.class,
                deploy(owner, droneKit(TestMod.gun("ak47", AmmoClass.RIFLE, 0)), new BlockPos(7520, 64, 500)));
        // 120 ticks at 1 FE per 12 ticks drain exactly 10 FE.
        TestMod.tick(12 * 10);
        assertEquals(DroneBattery.capacity() - 10, drone.battery(), "1 FE every 12 ticks in flight");

        // The one FE left is used up by the next 12 ticks, taking the battery to 0 and the drone
        // to LANDED.
        drone.setBattery(1);
        TestMod.tick(12);
        assertEquals(0, drone.battery());
        assertEquals(PlayerDrone.Power.LANDED, drone.power());
        assertTrue(drone.isAlive(), "it waits where it landed");
    }

    @Test
    void theEmergencyBatteryGivesALandedDroneAQuarterAndLeavesAFullOneAlone() {
        ServerPlayer owner = TestMod.player(7530.5, 65, 498.5);
        ItemStack empty = droneKit(TestMod.gun("ak47", AmmoClass.RIFLE, 0));
        empty.set(DefenseRegistry.DRONE_BATTERY.get(), 0);
        PlayerDrone drone = assertInstanceOf(PlayerDrone.class, deploy(owner, empty, new BlockPos(7530, 64, 500)));

        // A stack of two lets the same stack be used on a landed drone and then on a nearly full
        // one.
        ItemStack pack = new ItemStack(DefenseRegistry.EMERGENCY_BATTERY.get(), 2);
        owner.setItemInHand(InteractionHand.MAIN_HAND, pack);
        pack.interactLivingEntity(owner, drone, InteractionHand.MAIN_HAND);
        // On an empty drone the battery jumps to EmergencyBatteryItem.charge(), and one battery is
        // taken from the stack.
        assertEquals(EmergencyBatteryItem.charge(), drone.battery());
        assertEquals(1, pack.getCount(), "one used");
        // Two ticks give the drone's own update time to see the new charge and switch back to
        // FLYING.
        TestMod.tick(2);
        assertEquals(PlayerDrone.Power.FLYING, drone.power(), "it takes off again");

        // At 100 FE short of full, the charge is capped at capacity, yet the last battery is still
        // used up.
        drone.setBattery(DroneBattery.capacity() - 100);
        pack.interactLivingEntity(owner, drone, InteractionHand.MAIN_HAND);
        assertEquals(DroneBattery.capacity(), drone.battery(), "never above the capacity");
        assertTrue(pack.isEmpty());

        ItemStack spare = new ItemStack(DefenseRegistry.EMERGENCY_BATTERY.get());
        // A drone already at capacity takes no battery from this single spare.
        spare.interactLivingEntity(owner, drone, InteractionHand.MAIN_HAND);
        assertEquals(1, spare.getCount(), "a full drone leaves the battery in hand");
    }
}
