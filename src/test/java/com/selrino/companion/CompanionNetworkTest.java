/*
 * Covers an owner's control of deployed units. It checks linking a drone to a controller, status
 * entries, and the follow, guard and unlink commands sent through the Command payload. It also
 * checks the rules that turn a command away, taming a weakened enemy drone with an override chip,
 * and an iron golem refusing a player's unit as a target. Drones come from the deploy helper in
 * UnitKitItemTest. Each test stands at its own coordinates, so one test's drones and mobs lie
 * outside another test's searches.
 */
package com.selrino.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.ammo.AmmoClass;
import com.selrino.mob.tactical.MachineMobs;
import com.selrino.registry.Companions;
import com.selrino.registry.ModEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

/** The drone controller, unit commands, chip taming and target protection. */
class CompanionNetworkTest {

    /**
     * Deploys a drone kit holding a pistol and 12 pistol rounds on the given floor;
     * assertInstanceOf fails unless the result is a PlayerDrone and also returns it cast.
     */
    static PlayerDrone drone(ServerPlayer owner, BlockPos floor) {
        return assertInstanceOf(PlayerDrone.class, UnitKitItemTest.deploy(owner, UnitKitItemTest.droneKit(
                TestMod.gun("glock_17", AmmoClass.PISTOL, 0), TestMod.rounds(AmmoClass.PISTOL, 12)), floor));
    }

    @Test
    void aControllerLinksAUnitAndCommandPayloadsSetFollowAndGuard() {
        ServerPlayer owner = TestMod.player(7600.5, 65, 598.5);
        PlayerDrone drone = drone(owner, new BlockPos(7600, 64, 600));
        ItemStack controller = new ItemStack(Companions.DRONE_CONTROLLER.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, controller);
        // Interacting with the drone while holding the controller links it.
        drone.interact(owner, InteractionHand.MAIN_HAND);
        assertEquals(List.of(drone.getUUID()), DroneControllerItem.links(owner.getMainHandItem()));
        // The first status entry is this drone: found in the level, carrying the 12 rounds, of
        // kind player_drone.
        CompanionNetwork.Entry entry = CompanionNetwork.status(owner, controller).get(0);
        assertTrue(entry.found() && entry.rounds() == 12 && entry.kind().equals("player_drone"), entry.toString());

        // deliver runs the payload as if the owner had sent it; the owner holds the linked
        // controller, so the command is accepted.
        PayloadRegistrar.deliver(new CompanionNetwork.Command(drone.getUUID(), CompanionNetwork.CMD_FOLLOW, true), owner);
        assertEquals(OwnedUnit.Mode.FOLLOW, drone.unitState().mode);
        // The drone is moved before the guard command, so the guard position is its new block.
        drone.teleportTo(7603.5, 67, 600.5);
        PayloadRegistrar.deliver(new CompanionNetwork.Command(drone.getUUID(), CompanionNetwork.CMD_GUARD, true), owner);
        assertEquals(OwnedUnit.Mode.GUARD, drone.unitState().mode);
        assertEquals(drone.blockPosition(), drone.unitState().guardPos, "guards where the command found it");
        // Unlink empties the controller's links.
        PayloadRegistrar.deliver(new CompanionNetwork.Command(drone.getUUID(), CompanionNetwork.CMD_UNLINK, true), owner);
        assertTrue(DroneControllerItem.links(controller).isEmpty());
    }

    @Test
    void commandsNeedTheOwnerAControllerInHandAndForHomeAStation() {
        ServerPlayer owner = TestMod.player(7610.5, 65, 598.5);
        ServerPlayer other = TestMod.player(7611.5, 65, 598.5);
        PlayerDrone drone = drone(owner, new BlockPos(7610, 64, 600));
        ItemStack controller = new ItemStack(Companions.DRONE_CONTROLLER.get());
        // Links directly through DroneControllerItem.link rather than by interacting.
        DroneControllerItem.link(controller, drone);

        // command returns whether the order was carried out; another player is refused even with a
        // copy of the linked controller.
        assertFalse(CompanionNetwork.command(other, drone.getUUID(), CompanionNetwork.CMD_FOLLOW, controller.copy()),
                "not the owner");
        owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // With an empty hand the payload does nothing, and the drone keeps GUARD, the mode it was
        // deployed in.
        PayloadRegistrar.deliver(new CompanionNetwork.Command(drone.getUUID(), CompanionNetwork.CMD_FOLLOW, true), owner);
        assertEquals(OwnedUnit.Mode.GUARD, drone.unitState().mode, "no controller in hand: nothing happens");
        // HOME is refused here because no station exists for the drone.
        assertFalse(CompanionNetwork.command(owner, drone.getUUID(), CompanionNetwork.CMD_HOME, controller),
                "no station to go home to");
    }

    @Test
    void anOverrideChipTamesAWeakenedEnemyDroneButNotAHealthyOne() {
        ServerLevel level = TestMod.level();
        ServerPlayer player = TestMod.player(7620.5, 65, 598.5);
        MachineMobs.Drone enemy = ModEntities.SCOUT_DRONE.get().create(level);
        enemy.moveTo(7620.5, 66, 600.5, 0, 0);
        level.addFreshEntity(enemy);
        ItemStack chip = new ItemStack(Companions.OVERRIDE_CHIP.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, chip);

        // The chip is tried through the interact event, the event a right-click on an entity
        // posts.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, enemy));
        assertTrue(enemy.isAlive() && chip.getCount() == 1, "a healthy drone resists");

        // At 30% of its maximum health the drone counts as weakened.
        enemy.setHealth(enemy.getMaxHealth() * 0.3f);
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, enemy));
        assertFalse(enemy.isAlive(), "the enemy is gone");
        assertTrue(chip.isEmpty(), "chip used up");
        // The enemy's last block position can still be read after removal, and the tamed drone is
        // found within one block of it.
        List<PlayerDrone> tamed = level.getEntitiesOfClass(PlayerDrone.class, new AABB(enemy.blockPosition()).inflate(1));
        assertEquals(1, tamed.size());
        assertTrue(tamed.get(0).isOwnedBy(player));
    }

    @Test
    void aGolemDoesNotTargetAPlayersUnit() {
        ServerLevel level = TestMod.level();
        ServerPlayer owner = TestMod.player(7630.5, 65, 598.5);
        PlayerDrone drone = drone(owner, new BlockPos(7630, 64, 600));
        // The golem stands two blocks from the drone and is told to target it directly.
        IronGolem golem = EntityType.IRON_GOLEM.create(level);
        golem.moveTo(7632.5, 65, 600.5, 0, 0);
        level.addFreshEntity(golem);
        golem.setTarget(drone);
        // The target was refused, so the golem has none.
        assertNull(golem.getTarget());
    }
}
