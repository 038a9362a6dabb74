/*
 * Drives a group of magnetar-core induction stations through the Henry stages by ticking the
 * shared test level, after the BeforeEach method lowers the config thresholds and the AfterEach
 * method resets them. Stations are placed side by side so they couple, and each added station
 * raises the group's field. The group is looked up by the first station's position. The tests
 * check stage changes, the breakthrough clock in the level's HenryThreshold data, the weather,
 * boss spawning, burnt cores and the owner's advancement.
 */
package com.selrino.induction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.SelriNo;
import com.selrino.TestMod;
import com.selrino.boss.henry.GigaHenry;
import com.selrino.boss.henry.GigaHenryArrival;
import com.selrino.config.TmConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A coil group climbing through the Henry stages, driven by the level's own ticks. The
 * thresholds are lowered so one, two and three magnetar stations (1, 4 and 9 MH) are unstable,
 * dangerous and critical.
 */
class HenryThresholdTest {

    /**
     * Collects every Giga Henry that bossesNear finds, so restore can discard them and they do not
     * stay in the level that all tests share.
     */
    private final List<GigaHenry> bosses = new ArrayList<>();

    @BeforeEach
    void lowerTheThresholds() {
        // TestMod.load runs first so the level and config exist before they are changed.
        TestMod.load();
        // With bounds of 1, 4 and 9 MH and 1 MH per magnetar station, coupling as (sum of square
        // roots)^2 gives one station 1 MH (unstable), two (1+1)^2 = 4 MH (dangerous) and three
        // (1+1+1)^2 = 9 MH (critical).
        TmConfig.GIGA_HENRY_UNSTABLE.set(1.0e6);
        TmConfig.GIGA_HENRY_DANGER.set(4.0e6);
        TmConfig.GIGA_HENRY_THRESHOLD.set(9.0e6);
        // A one-second arm time and a five-second breakthrough keep each test to a handful of
        // second() calls: one second at the threshold starts the clock, and five more let it
        // finish.
        TmConfig.GIGA_HENRY_ARM_SECONDS.set(1);
        TmConfig.GIGA_HENRY_BREAKTHROUGH_SECONDS.set(5);
        // Clear weather with no rain or thunder, so the later rain check only passes if the
        // breakthrough started the rain.
        TestMod.level().setWeatherParameters(6000, 0, false, false);
    }

    @AfterEach
    void restore() {
        bosses.forEach(GigaHenry::discard);
        // Each lowered value goes back to its default so later tests in the same run see normal
        // thresholds.
        for (var value : List.of(TmConfig.GIGA_HENRY_UNSTABLE, TmConfig.GIGA_HENRY_DANGER, TmConfig.GIGA_HENRY_THRESHOLD)) {
            value.set(value.getDefault());
        }
        TmConfig.GIGA_HENRY_ARM_SECONDS.set(TmConfig.GIGA_HENRY_ARM_SECONDS.getDefault());
        TmConfig.GIGA_HENRY_BREAKTHROUGH_SECONDS.set(TmConfig.GIGA_HENRY_BREAKTHROUGH_SECONDS.getDefault());
        // Clears any rain a breakthrough left behind.
        TestMod.level().setWeatherParameters(6000, 0, false, false);
    }

    /**
     * Places a station, claims it for owner, puts a magnetar core in slot 0 and gives it 30,000
     * stored energy to run on; flag 3 on setBlock notifies neighbours and clients.
     */
    private static InductionStationBlockEntity magnetar(ServerLevel level, BlockPos pos, ServerPlayer owner) {
        level.setBlock(pos, InductionRegistry.STATION_BLOCK.get().defaultBlockState(), 3);
        InductionStationBlockEntity be = (InductionStationBlockEntity) level.getBlockEntity(pos);
        be.claim(owner);
        be.core().setStackInSlot(0, new ItemStack(InductionRegistry.MAGNETAR_CORE.get()));
        be.energy().setStoredForSync(30_000);
        return be;
    }

    /** One second of server time: one threshold sweep. */
    private static void second(ServerLevel level) {
        TestMod.tick(20);
    }

    private List<GigaHenry> bossesNear(ServerLevel level, BlockPos at) {
        // Searches a box around the key position, grown by 16 blocks on every side, so a boss
        // spawned near the group is found.
        List<GigaHenry> found = level.getEntitiesOfClass(GigaHenry.class, new AABB(at).inflate(16));
        bosses.addAll(found);
        return found;
    }

    @Test
    void aClimbingGroupPassesItsStagesStartsTheStormAndCallsGigaHenry() {
        ServerLevel level = TestMod.level();
        // Each test uses its own far-off x coordinate so groups from different tests cannot
        // couple.
        BlockPos key = new BlockPos(3000, 70, 3000);
        // The owner stands a few blocks from the group; the last test shows that an owner far away
        // gets no boss.
        ServerPlayer owner = TestMod.player(3001.5, 70, 3004.5);

        InductionStationBlockEntity first = magnetar(level, key, owner);
        // After one second a lone 1 MH station has reached the unstable bound.
        second(level);
        assertEquals(HenryStage.UNSTABLE, first.stage());
        // key.east() touches the first station, so the two couple to 4 MH and the first station's
        // stage rises too.
        magnetar(level, key.east(), owner);
        second(level);
        assertEquals(HenryStage.DANGER, first.stage());
        InductionStationBlockEntity third = magnetar(level, key.east(2), owner);
        second(level);
        assertEquals(HenryStage.CRITICAL, first.stage());
        // Three coupled stations give (1+1+1)^2 = 9 MH; the delta of 9.0e4 allows 1% either way.
        assertEquals(9.0e6, third.fieldHenry(), 9.0e4);
        // One more second at 9 MH satisfies the one-second arm time.
        second(level);
        BreakthroughClock clock = HenryThreshold.Data.get(level).clock(key);
        assertTrue(clock != null && clock.running(), "a second at the threshold starts the breakthrough");
        assertTrue(level.getLevelData().isRaining() && !level.getLevelData().isThundering(), "rain, no thunder");
        assertTrue(bossesNear(level, key).isEmpty(), "no boss during the countdown");

        // Five seconds match the lowered breakthrough time, so the countdown has ended after the
        // loop.
        for (int s = 0; s < 5; s++) {
            second(level);
        }
        assertEquals(1, bossesNear(level, key).size(), "one Giga Henry after the countdown");
        assertTrue(bossesNear(level, key).get(0).inIntro());
        // The test accepts either outcome of the burn: an empty core slot or the station block
        // turned to air.
        assertTrue(first.core().getStackInSlot(0).isEmpty() || level.getBlockState(key).isAir(), "the cores burn");
        // The boss arrival is expected to grant this advancement to the owner; assertNotNull first
        // confirms the advancement is loaded.
        AdvancementHolder fool = level.getServer().getAdvancements().get(SelriNo.id("tutorial/nur_dumme_machen_das"));
        assertNotNull(fool);
        assertTrue(owner.getAdvancements().getOrStartProgress(fool).isDone());
    }

    @Test
    void droppingBelowTheThresholdAbortsTheBreakthrough() {
        ServerLevel level = TestMod.level();
        BlockPos key = new BlockPos(3100, 70, 3000);
        ServerPlayer owner = TestMod.player(3101.5, 70, 3004.5);
        List<InductionStationBlockEntity> group = List.of(magnetar(level, key, owner),
                magnetar(level, key.east(), owner), magnetar(level, key.east(2), owner));
        // Two seconds: one to reach critical, and one at the threshold to start the clock.
        second(level);
        second(level);
        assertTrue(HenryThreshold.Data.get(level).clock(key).running());

        // Emptying the third station's energy drops it from the group, leaving two stations at 4
        // MH.
        group.get(2).energy().setStoredForSync(0);
        // Six seconds run past the five-second countdown, so a clock that had not aborted would
        // already have produced a boss.
        for (int s = 0; s < 6; s++) {
            second(level);
        }
        BreakthroughClock clock = HenryThreshold.Data.get(level).clock(key);
        assertFalse(clock != null && clock.running(), "two stations (4 MH) are below the threshold");
        assertTrue(bossesNear(level, key).isEmpty());
        assertFalse(group.get(0).core().getStackInSlot(0).isEmpty(), "cores survive an abort");
    }

    @Test
    void withoutItsOwnerNearTheGroupOnlyFizzles() {
        ServerLevel level = TestMod.level();
        BlockPos key = new BlockPos(3200, 70, 3000);
        // The owner stands 200 blocks south of the group.
        ServerPlayer owner = TestMod.player(3200.5, 70, 3200.5);
        List<InductionStationBlockEntity> group = List.of(magnetar(level, key, owner),
                magnetar(level, key.east(), owner), magnetar(level, key.east(2), owner));
        second(level);

        // arrive is called directly instead of waiting out the countdown; null means no boss came.
        assertNull(GigaHenryArrival.arrive(level, CoilGroup.get(level, key)), "the owner is 200 blocks away");
        assertTrue(bossesNear(level, key).isEmpty());
        for (InductionStationBlockEntity be : group) {
            // Even without a boss, every station must have lost its core or been removed.
            assertTrue(be.isRemoved() || be.core().getStackInSlot(0).isEmpty(), "the cores burn anyway");
        }
    }
}
