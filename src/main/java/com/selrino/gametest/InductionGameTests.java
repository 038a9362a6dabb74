/*
 * Game tests for the induction station. Each test builds stations through the station helper,
 * which places the block, claims it for a player, optionally inserts a core and presets the
 * energy. It then schedules checks with runAfterDelay and ends by removing the test players and
 * calling clearStations before succeed. The checks cover wireless charging of a hovering drone, a
 * nearby drone charger and a kit in a player's inventory. They also cover the henry reading with
 * and without a core, coupling of two adjacent magnetar stations, and idle energy draw.
 */
package com.selrino.gametest;

import com.selrino.companion.PlayerDrone;
import com.selrino.defense.DefenseRegistry;
import com.selrino.defense.DroneStationBlockEntity;
import com.selrino.induction.CoreTier;
import com.selrino.induction.HenryStage;
import com.selrino.induction.InductionMath;
import com.selrino.induction.InductionRegistry;
import com.selrino.induction.InductionStationBlock;
import com.selrino.induction.InductionStationBlockEntity;
import com.selrino.registry.Companions;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * 感应站游戏测试——场强随铁芯变化、相邻站耦合、无线充电。
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class InductionGameTests {

    /** 站立好、确权好、按 tier 装好芯、灌好电的测试站。 */
    public static InductionStationBlockEntity station(GameTestHelper helper, ServerPlayer owner,
                                                      BlockPos rel, CoreTier tier, int energy) {
        BlockPos abs = helper.absolutePos(rel);
        // The block must be set before the block entity is fetched; the null assertion fails the
        // test early if placement did not create one.
        helper.getLevel().setBlockAndUpdate(abs, InductionRegistry.STATION_BLOCK.get().defaultBlockState());
        InductionStationBlockEntity be = (InductionStationBlockEntity) helper.getLevel().getBlockEntity(abs);
        helper.assertTrue(be != null, "station placed");
        be.claim(owner);
        // NONE is skipped because core(NONE) throws, so a NONE station is left with an empty core
        // slot.
        if (tier != CoreTier.NONE) {
            be.core().setStackInSlot(0, new ItemStack(core(tier)));
        }
        // Energy is written straight into the buffer instead of being charged in, so each test
        // starts from an exact FE figure.
        be.energy().setStoredForSync(energy);
        return be;
    }

    /** 清掉模板及其周围的测试站。 */
    public static void clearStations(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos o = helper.absolutePos(BlockPos.ZERO);
        // The scan box runs from 2 blocks below the template origin to 20 blocks past it on x and
        // z and 12 blocks above it, so it covers every position these tests place stations at.
        for (BlockPos p : BlockPos.betweenClosed(
            o.offset(-2, -2, -2), o.offset(20, 12, 20))) {
            if (level.getBlockEntity(p) instanceof InductionStationBlockEntity be) {
                // wipe runs while the block entity is still in the level, before setBlock replaces
                // it with air; flag 3 both updates neighbours and sends the change to clients.
                be.wipe();
                level.setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    static net.minecraft.world.item.Item core(CoreTier tier) {
        // IRON maps to TRANSFORMER_CORE and SUPERCONDUCTOR to SUPERCONDUCTING_COIL, so tier names
        // and item names differ.
        return switch (tier) {
            case FERRITE -> InductionRegistry.FERRITE_CORE.get();
            case IRON -> InductionRegistry.TRANSFORMER_CORE.get();
            case SUPERCONDUCTOR -> InductionRegistry.SUPERCONDUCTING_COIL.get();
            case MAGNETAR -> InductionRegistry.MAGNETAR_CORE.get();
            case HENRY -> InductionRegistry.HENRY_CORE.get();
            case NONE -> throw new IllegalArgumentException("no core item");
        };
    }

    static void assertHenry(GameTestHelper helper, double actual, double expected, String what) {
        // The tolerance is relative: an expected 1.0 accepts 0.97 to 1.03, while 0.0001 accepts
        // only ±0.000003, and an expected 0 would require an exact match.
        helper.assertTrue(Math.abs(actual - expected) <= expected * 0.03,
            what + ": expected " + expected + " H, was " + actual);
    }

    /** 场内飞行的无人机被无线充电，场外的不充。 */
    @GameTest(template = "platform_tall", timeoutTicks = 100, batch = "henry_station_drone")
    public static void chargesAFlyingDroneInRangeButNotOneOutside(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        // The station block sits at (1.5, 2.5, 1.5); the near drone is about 1.8 blocks from that
        // centre and the far one about 8.6 blocks away.
        station(helper, owner, new BlockPos(1, 2, 1), CoreTier.NONE, 30000);

        PlayerDrone near = StationGameTests.drone(helper, owner, new net.minecraft.world.phys.Vec3(2.5, 3.6, 2.5), 0);
        PlayerDrone far = StationGameTests.drone(helper, owner, new net.minecraft.world.phys.Vec3(7.5, 3.6, 7.5), 0);
        for (PlayerDrone d : new PlayerDrone[]{near, far}) {
            // With AI off, neither drone moves into or out of the field during the 35-tick wait.
            d.setNoAi(true); // 悬空不动
            d.setBattery(100);
        }

        // 2 格内的获充，8 格外的纹丝不动
        helper.runAfterDelay(35, () -> {
            // Both drones start at 100, so near must gain at least 150 while far must not gain
            // anything.
            helper.assertTrue(near.battery() >= 250, "drone 2 blocks away charged wirelessly in flight, now " + near.battery());
            helper.assertTrue(far.battery() <= 100, "drone 8 blocks away is outside the 3-block field, now " + far.battery());
            TestPlayers.remove(helper, owner);
            clearStations(helper);
            helper.succeed();
        });
    }

    /** 输出能力：站无需线缆为 3 格外的设备充 FE。 */
    @GameTest(template = "platform", timeoutTicks = 80, batch = "henry_station_device")
    public static void fillsTheBufferOfANearbyDevice(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        station(helper, owner, new BlockPos(1, 2, 1), CoreTier.FERRITE, 30000);
        // The charger sits 3 blocks along x from the station with no cable placed between them.
        DroneStationBlockEntity charger = StationGameTests.station(helper, owner, false, new BlockPos(4, 2, 1));
        // Zeroing the buffer means any positive reading after 30 ticks came from the station.
        charger.energy().setStoredForSync(0);

        helper.runAfterDelay(30, () -> {
            helper.assertTrue(charger.energy().getEnergyStored() > 0,
                "drone charger 3 blocks away receives FE without a cable");
            TestPlayers.remove(helper, owner);
            clearStations(helper);
            helper.succeed();
        });
    }

    /** 铁芯：装入铁芯 → 场强升高，方块状态随之变化。 */
    @GameTest(template = "platform", timeoutTicks = 80, batch = "henry_station_core")
    public static void aCoreRaisesTheInductanceAndShowsOnTheBlock(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        InductionStationBlockEntity be = station(helper, owner, new BlockPos(2, 2, 2), CoreTier.NONE, 30000);

        helper.runAfterDelay(12, () -> {
            // A bare coil is still expected to read 0.0001 H, not zero, which assertHenry checks
            // to within three percent.
            assertHenry(helper, be.fieldHenry(), 0.0001, "bare copper coil");
            // The core goes straight into slot 0 of the running station, and a second 12-tick wait
            // gives it time to pick up the change before the reading.
            be.core().setStackInSlot(0, new ItemStack(InductionRegistry.TRANSFORMER_CORE.get()));

            helper.runAfterDelay(12, () -> {
                assertHenry(helper, be.fieldHenry(), 1.0, "laminated iron core");
                // The block state stores the tier as its ordinal, so IRON is compared by ordinal()
                // rather than by value.
                helper.assertValueEqual(be.getBlockState().getValue(InductionStationBlock.CORE),
                    CoreTier.IRON.ordinal(), "block shows the core");
                helper.assertValueEqual(InductionMath.range(be.fieldHenry()), 9.0, "1 H reaches 9 blocks");
                TestPlayers.remove(helper, owner);
                clearStations(helper);
                helper.succeed();
            });
        });
    }

    /** 核心：两座有电的站面贴面 → 耦合，电感上升；一座掉电 → 耦合断开。 */
    @GameTest(template = "platform", timeoutTicks = 100, batch = "henry_station_couple")
    public static void touchingStationsWithPowerCoupleAndSplitWithout(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        InductionStationBlockEntity a = station(helper, owner, new BlockPos(2, 2, 2), CoreTier.MAGNETAR, 30000);
        // The stations are one block apart on x, so their faces touch.
        InductionStationBlockEntity b = station(helper, owner, new BlockPos(3, 2, 2), CoreTier.MAGNETAR, 30000);

        helper.runAfterDelay(25, () -> {
            // A lone magnetar reads 1,000,000 H, as the second check shows; the coupled pair reads
            // 4,000,000 H, four times that.
            assertHenry(helper, a.fieldHenry(), 4_000_000.0, "two magnetars couple to (2·√1 MH)²");
            helper.assertValueEqual(a.groupSize(), 2, "group of two");
            helper.assertValueEqual(b.groupSize(), 2, "both see the group");
            helper.assertValueEqual(a.stage(), HenryStage.CALM, "4 MH is calm");

            // Both the buffer and the fuel slot are cleared before the next wait, and the test
            // then expects b to report not energized.
            b.energy().setStoredForSync(0); // 断一座则耦合断
            b.fuel().setStackInSlot(0, net.minecraft.world.item.ItemStack.EMPTY);
            helper.runAfterDelay(25, () -> {
                // Once b drops out, a falls back to its single-station value and a group size of
                // 1.
                assertHenry(helper, a.fieldHenry(), 1_000_000.0, "without power the neighbour no longer couples");
                helper.assertValueEqual(a.groupSize(), 1, "alone again");
                helper.assertTrue(!b.energized(), "the drained station is off");
                TestPlayers.remove(helper, owner);
                clearStations(helper);
                helper.succeed();
            });
        });
    }

    /** 便携：持有者背包里的己方 kit 获充；他人的不受影响。 */
    @GameTest(template = "platform", timeoutTicks = 80, batch = "henry_station_kits")
    public static void chargesTheOwnersKitButNotAStrangers(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        ServerPlayer stranger = TestPlayers.survival(helper);
        // The station is claimed by owner only, which is what the two kits are compared against.
        station(helper, owner, new BlockPos(2, 2, 4), CoreTier.NONE, 30000);
        // 两人都站到站旁（绝对坐标）
        net.minecraft.world.phys.Vec3 o = helper.absoluteVec(new net.minecraft.world.phys.Vec3(4.0, 2.0, 4.5));
        // Positions are converted with absoluteVec because moveTo takes world coordinates.
        net.minecraft.world.phys.Vec3 s = helper.absoluteVec(new net.minecraft.world.phys.Vec3(3.5, 2.0, 3.0));
        owner.moveTo(o.x, o.y, o.z);
        stranger.moveTo(s.x, s.y, s.z);

        net.minecraft.world.item.ItemStack mine =
            new net.minecraft.world.item.ItemStack(Companions.COMBAT_DRONE.get());
        mine.set(DefenseRegistry.DRONE_BATTERY.get(), 0);
        // The copy gives the stranger a separate stack that also starts at battery 0, so the two
        // kits begin identical.
        net.minecraft.world.item.ItemStack theirs = mine.copy();
        owner.getInventory().setItem(3, mine);
        stranger.getInventory().setItem(3, theirs);

        helper.runAfterDelay(30, () -> {
            int ownKit = DroneStationBlockEntity.kitBattery(owner.getInventory().getItem(3));
            int strangerKit = DroneStationBlockEntity.kitBattery(stranger.getInventory().getItem(3));
            // The owner's kit must have gained charge but cannot exceed the battery capacity.
            helper.assertTrue(ownKit > 0 && ownKit <= com.selrino.defense.DroneBattery.capacity(),
                "the owner's kit charges in the inventory, now " + ownKit);
            helper.assertValueEqual(strangerKit, 0, "a stranger's kit stays empty");
            TestPlayers.remove(helper, owner);
            TestPlayers.remove(helper, stranger);
            clearStations(helper);
            helper.succeed();
        });
    }

    /** 磁星站待机每 tick 耗 5 FE——100 tick 约减 500。 */
    @GameTest(template = "platform", timeoutTicks = 140, batch = "henry_station_idle")
    public static void aMagnetarStationDrawsIdleCurrent(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        InductionStationBlockEntity be = station(helper, owner, new BlockPos(2, 2, 2), CoreTier.MAGNETAR, 2000);
        // Removing the owner at once leaves no kits or drones for the station to charge, so the
        // only drain is idle current.
        TestPlayers.remove(helper, owner); // 移除持有者，读数只剩待机耗电
        helper.runAfterDelay(100, () -> {
            int left = be.energy().getEnergyStored();
            // 2000 minus 5 FE × 100 ticks gives 1500; the ±25 window allows about five ticks of
            // timing slack either way.
            helper.assertTrue(left <= 1525 && left >= 1475, "5 FE per tick idle current, left " + left);
            clearStations(helper);
            helper.succeed();
        });
    }
}
