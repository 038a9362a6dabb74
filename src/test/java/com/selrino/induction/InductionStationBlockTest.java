/*
 * Exercises the induction station block in a live test level the way a player reaches it: placing
 * it, using items on it, opening its menu, rebuilding the client menu from the open-screen payload
 * and ticking whole station cycles. place and use are the shared helpers, and use keeps the game's
 * order of trying the held item first and then falling back to an empty-hand use. The tests cover
 * wireless charging of a nearby device, coupling of touching stations and the redstone button that
 * splits them, refusal of a stranger, and drops when the block is removed.
 */
package com.selrino.induction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.defense.DefenseRegistry;
import com.selrino.defense.DroneStationBlockEntity;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.payload.AdvancedOpenScreenPayload;

import org.junit.jupiter.api.Test;

/** The induction station placed, loaded, fuelled and ticked as in the game. */
class InductionStationBlockTest {

    /**
     * Sets the station block with flag 3 and casts the block entity created for it, so the cast
     * depends on the block creating an InductionStationBlockEntity.
     */
    private static InductionStationBlockEntity place(ServerLevel level, BlockPos pos) {
        level.setBlock(pos, InductionRegistry.STATION_BLOCK.get().defaultBlockState(), 3);
        return (InductionStationBlockEntity) level.getBlockEntity(pos);
    }

    /** Right-clicks the block with what the player holds, as the game's item use on a block does. */
    private static void use(ServerLevel level, ServerPlayer player, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        ItemStack held = player.getMainHandItem();
        // Falls back to useWithoutItem when the hand is empty or the item use did not consume the
        // action, so an empty-handed click still opens the menu.
        if (held.isEmpty() || !state.useItemOn(held, level, player, InteractionHand.MAIN_HAND, hit).consumesAction()) {
            state.useWithoutItem(level, player, hit);
        }
    }


    @Test
    void aStationWithACoreBurnsFuelAndChargesADeviceInRange() {
        ServerLevel level = TestMod.level();
        BlockPos pos = new BlockPos(2000, 70, 2000);
        ServerPlayer owner = TestMod.player(2001.5, 70, 2002.5);
        InductionStationBlockEntity station = place(level, pos);
        BlockPos device = pos.east(3);
        level.setBlock(device, DefenseRegistry.DRONE_CHARGER_BLOCK.get().defaultBlockState(), 3);
        DroneStationBlockEntity charger = (DroneStationBlockEntity) level.getBlockEntity(device);
        // Emptying the charger first means any energy it holds later came from the station.
        charger.energy().setStoredForSync(0);

        // Loading a ferrite core claims the station; opening it shows the menu.
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(InductionRegistry.FERRITE_CORE.get(), 2));
        // Holding two cores shows that only one is inserted per use.
        use(level, owner, pos);
        assertEquals(1, owner.getMainHandItem().getCount(), "one core goes in");
        owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // With an empty hand the same use opens the station menu.
        use(level, owner, pos);
        InductionMenu menu = assertInstanceOf(InductionMenu.class, owner.containerMenu);
        // The client's menu is built from the open-screen payload: the position it carries finds the station.
        AdvancedOpenScreenPayload open = (AdvancedOpenScreenPayload) PacketDistributor.SENT.reversed().stream()
                .filter(s -> s.player() == owner && s.payload() instanceof AdvancedOpenScreenPayload)
                .findFirst().orElseThrow().payload();
        // Builds the menu as a client would, from the window id and the extra bytes wrapped in a
        // registry-aware buffer, then checks that it resolves to the same station.
        AbstractContainerMenu client = open.menuType().create(open.windowId(), owner.getInventory(),
                new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(open.additionalData()), level.registryAccess()));
        assertEquals(InductionRegistry.FERRITE_CORE.get(), client.getSlot(0).getItem().getItem(), "core at slot 0");
        // Shift-clicking coal from the inventory passes the core slot by and lands in the fuel slot.
        owner.getInventory().setItem(9, new ItemStack(Items.COAL, 8));
        menu.quickMoveStack(owner, menu.ownSlots());
        assertEquals(Items.COAL, station.fuel().getStackInSlot(0).getItem());

        // Two full station cycles give the station time to work out its core, field, burn and
        // charging values.
        TestMod.tick(2 * InductionStationBlockEntity.CYCLE);

        // The menu carries Henry values as log-scaled ints; a ferrite core alone gives 0.01 H, and
        // with no partner the field equals that own value.
        assertEquals(Henry.toLog1000(0.01), menu.value(InductionStationBlockEntity.D_OWN_LOG), "ferrite: 10 mH");
        assertEquals(Henry.toLog1000(0.01), menu.value(InductionStationBlockEntity.D_FIELD_LOG));
        BlockState state = level.getBlockState(pos);
        // The block state mirrors the core tier by its ordinal and shows that the station is
        // charging.
        assertEquals(CoreTier.FERRITE.ordinal(), state.getValue(InductionStationBlock.CORE));
        assertTrue(state.getValue(InductionStationBlock.CHARGING));
        assertTrue(station.fuel().getStackInSlot(0).getCount() < 8, "coal burns");
        assertTrue(menu.value(InductionStationBlockEntity.D_BURN) > 0);
        // Exactly one target: the charger three blocks east.
        assertEquals(1, menu.value(InductionStationBlockEntity.D_TARGETS));
        assertTrue(charger.energy().getEnergyStored() > 0, "the charger 3 blocks away receives FE without a cable");
    }

    @Test
    void touchingStationsCoupleAndTheRedstoneButtonSplitsThem() {
        ServerLevel level = TestMod.level();
        ServerPlayer owner = TestMod.player(2100.5, 70, 2103.5);
        BlockPos at = new BlockPos(2100, 70, 2100);
        InductionStationBlockEntity a = place(level, at);
        InductionStationBlockEntity b = place(level, at.east());
        // A ferrite core (0.01 H) and a transformer core (1 H) sit side by side; both stations get
        // the owner and 20,000 FE.
        a.core().setStackInSlot(0, new ItemStack(InductionRegistry.FERRITE_CORE.get()));
        b.core().setStackInSlot(0, new ItemStack(InductionRegistry.TRANSFORMER_CORE.get()));
        for (InductionStationBlockEntity be : List.of(a, b)) {
            be.claim(owner);
            be.energy().setStoredForSync(20_000);
        }
        TestMod.tick(2 * InductionStationBlockEntity.CYCLE);
        // (sqrt(0.01 H) + sqrt(1 H))^2 = 1.21 H, seen by both members.
        assertEquals(1.21, a.fieldHenry(), 0.01);
        assertEquals(1.21, b.fieldHenry(), 0.01);
        // groupSize counts both touching stations.
        assertEquals(2, a.groupSize());

        // Button 1 through the menu: "active with signal", and no signal reaches b.
        use(level, owner, b.getBlockPos());
        assertTrue(owner.containerMenu.clickMenuButton(owner, InductionStationBlockEntity.BUTTON_REDSTONE));
        // Two more cycles let b drop out and the group be rebuilt.
        TestMod.tick(2 * InductionStationBlockEntity.CYCLE);
        assertFalse(b.energized());
        // a is left with only its own 0.01 H.
        assertEquals(0.01, a.fieldHenry(), 0.001, "alone again");
        assertEquals(1, a.groupSize());
    }

    @Test
    void aStrangerCanNeitherLoadNorOpenAClaimedStation() {
        ServerLevel level = TestMod.level();
        BlockPos pos = new BlockPos(2200, 70, 2200);
        InductionStationBlockEntity station = place(level, pos);
        ServerPlayer owner = TestMod.player(2201.5, 70, 2200.5);
        ServerPlayer stranger = TestMod.player(2199.5, 70, 2200.5);
        // The owner's empty-hand use is expected to claim the unclaimed station before the
        // stranger tries; closing the menu leaves nothing open.
        owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        use(level, owner, pos);
        owner.closeContainer();

        stranger.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(InductionRegistry.MAGNETAR_CORE.get()));
        use(level, stranger, pos);
        // The core stays in the stranger's hand and the core slot stays empty, so the item use was
        // refused.
        assertEquals(1, stranger.getMainHandItem().getCount(), "the stranger keeps the core");
        assertTrue(station.core().getStackInSlot(0).isEmpty());
        // Checked by class because a player always has some containerMenu; it only has to not be
        // an InductionMenu.
        assertNotSame(InductionMenu.class, stranger.containerMenu.getClass(), "no menu for a stranger");
        // handleButton is called directly, bypassing the menu, and must refuse the stranger as
        // well.
        assertFalse(station.handleButton(stranger, InductionStationBlockEntity.BUTTON_REDSTONE));
    }

    @Test
    void breakingTheStationDropsItsCoreAndFuel() {
        ServerLevel level = TestMod.level();
        BlockPos pos = new BlockPos(2300, 70, 2300);
        InductionStationBlockEntity station = place(level, pos);
        station.core().setStackInSlot(0, new ItemStack(InductionRegistry.MAGNETAR_CORE.get()));
        station.fuel().setStackInSlot(0, new ItemStack(Items.COAL, 5));

        // Replacing the block with air through setBlock, not a player break, still has to drop the
        // contents.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);

        // Drops are searched within two blocks of the station; the coal must come out as one stack
        // of 5.
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2));
        assertTrue(drops.stream().anyMatch(d -> d.getItem().is(InductionRegistry.MAGNETAR_CORE.get())));
        assertTrue(drops.stream().anyMatch(d -> d.getItem().is(Items.COAL) && d.getItem().getCount() == 5));
    }
}
