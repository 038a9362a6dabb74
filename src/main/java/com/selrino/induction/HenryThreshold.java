/*
 * Keeps a per-dimension registry of station positions and, once a second, gathers the loaded
 * stations into coil groups, maps each group's inductance to a stage, and advances that group's
 * clock. Thresholds and timings come from the server config, with fixed defaults while it is not
 * loaded. Clocks live in a per-dimension SavedData keyed by the group's packed key, so they
 * survive restarts. Calm groups get no clock, and idle clocks are removed. Each clock event
 * becomes messages, sounds, arcs, bolts or the arrival. Clocks of groups missing from a sweep are
 * dropped, announcing an abort if one was running.
 */
package com.selrino.induction;

import com.selrino.boss.SkyBolt;
import com.selrino.boss.henry.GigaHenryArrival;
import com.selrino.config.TmConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Watches coil groups as their inductance climbs through the {@link HenryStage}s.
 * Each group gets a {@link BreakthroughClock}; the stages bring warnings, harmless
 * strikes and arcs, and a finished run calls in the Giga Henry arrival.
 *
 * State is kept per coil group in one SavedData, keyed by the group's key.
 */
@EventBusSubscriber(modid = "selrino")
public final class HenryThreshold {

    /** Stations register here to be watched, so a sweep never scans the world. */
    private static final java.util.Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>,
            java.util.Set<BlockPos>> STATIONS = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Only server levels are tracked. The position is stored as an immutable copy, so a mutable
     * cursor passed in cannot change the stored entry later.
     */
    public static void track(net.minecraft.world.level.Level level, BlockPos pos) {
        if (level instanceof ServerLevel sl) {
            STATIONS.computeIfAbsent(sl.dimension(),
                    k -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(pos.immutable());
        }
    }

    /**
     * Does nothing for a dimension that never had a station. Removal matches by position equality,
     * so the caller may pass any equal position.
     */
    public static void untrack(net.minecraft.world.level.Level level, BlockPos pos) {
        if (level instanceof ServerLevel sl) {
            java.util.Set<BlockPos> set = STATIONS.get(sl.dimension());
            if (set != null) set.remove(pos);
        }
    }

    /** The level's stations, grouped — a handful of groups, not thousands of coils. */
    public static java.util.List<CoilGroup.Group> groups(ServerLevel level) {
        // Returns an empty list when the dimension has no stations, so a sweep on such a level
        // does nothing.
        java.util.Set<BlockPos> set = STATIONS.get(level.dimension());
        if (set == null || set.isEmpty()) return java.util.List.of();
        java.util.Map<BlockPos, CoilGroup.Group> byKey = new java.util.HashMap<>();
        java.util.Set<BlockPos> covered = new java.util.HashSet<>();
        // Iterates over a snapshot, so track or untrack calls made during the loop do not disturb
        // it.
        for (BlockPos pos : java.util.List.copyOf(set)) {
            // Once a group is found, all its members are marked covered. For example, with
            // stations A, B and C in one group, A builds the group and B and C are skipped, so
            // CoilGroup.get runs once per group.
            if (covered.contains(pos)) continue;
            if (!level.isLoaded(pos)) continue;  // only loaded stations count
            CoilGroup.Group g = CoilGroup.get(level, pos);
            if (g == null) continue;
            covered.addAll(g.members());
            // If two starting stations report the same key, the first group found is kept.
            byKey.putIfAbsent(g.key(), g);
        }
        // The order follows the HashMap, so groups are swept in no fixed order.
        return java.util.List.copyOf(byKey.values());
    }

    public static boolean enabled() {
        // Without a loaded config the feature counts as enabled; warnings() below follows the same
        // rule.
        return !TmConfig.SERVER_SPEC.isLoaded() || TmConfig.GIGA_HENRY_ENABLED.get();
    }

    public static double critical() {
        // Without a loaded config the defaults are 1E08 for unstable, 5E08 for danger and 1E09 for
        // critical, all in the same units as the group's henry value.
        return TmConfig.SERVER_SPEC.isLoaded() ? TmConfig.GIGA_HENRY_THRESHOLD.get() : 1E09;
    }

    public static double unstable() {
        return TmConfig.SERVER_SPEC.isLoaded() ? TmConfig.GIGA_HENRY_UNSTABLE.get() : 1E08;
    }

    public static double danger() {
        return TmConfig.SERVER_SPEC.isLoaded() ? TmConfig.GIGA_HENRY_DANGER.get() : 5E08;
    }

    public static int armTicks() {
        // Converts config seconds to ticks at 20 per second. The default of 10 seconds gives 200
        // ticks, and runTicks' default of 30 seconds gives 600.
        return (TmConfig.SERVER_SPEC.isLoaded() ? TmConfig.GIGA_HENRY_ARM_SECONDS.get() : 10) * 20;
    }

    public static int runTicks() {
        return (TmConfig.SERVER_SPEC.isLoaded() ? TmConfig.GIGA_HENRY_BREAKTHROUGH_SECONDS.get() : 30) * 20;
    }

    public static boolean warnings() {
        return !TmConfig.SERVER_SPEC.isLoaded() || TmConfig.GIGA_HENRY_WARNINGS.get();
    }

    /**
     * Reads the three thresholds afresh on each call, so config changes take effect on the next
     * sweep.
     */
    public static HenryStage stageOf(double henry) {
        return HenryStage.of(henry, unstable(), danger(), critical());
    }

    /** Warning lines, one picked at random on each WARN event. */
    private static final String[] WARNINGS = {
            "message.selrino.henry.warn1",
            "message.selrino.henry.warn2",
            "message.selrino.henry.warn3" };

    /**
     * Radii in blocks around a group's centre. WARN_RANGE covers stage warnings; ARRIVAL_RANGE
     * covers start, countdown and abort.
     */
    public static final double WARN_RANGE = 32.0;
    public static final double ARRIVAL_RANGE = 64.0;

    // --- The SavedData: one clock per coil group, surviving restarts ---------

    /**
     * A dimension's clocks, keyed by the group's key so a group's state survives
     * saves. Every mutation marks dirty.
     */
    public static final class Data extends SavedData {
        /**
         * Keys are BlockPos.asLong of the group key, which is also the form written to NBT.
         */
        final java.util.Map<Long, BreakthroughClock> clocks = new java.util.HashMap<>();

        public static Data get(ServerLevel level) {
            // Loads the "selrino_giga_henry" file on first access, or creates empty data; later
            // calls return the same instance.
            return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(
                    Data::new, Data::load, null), "selrino_giga_henry");
        }

        private static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data data = new Data();
            for (net.minecraft.nbt.Tag t : tag.getList("clocks", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
                CompoundTag c = (CompoundTag) t;
                // Each entry pairs the packed key with the clock's int-array state, which must
                // round-trip through state() and fromState.
                data.clocks.put(c.getLong("key"), BreakthroughClock.fromState(c.getIntArray("state")));
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (java.util.Map.Entry<Long, BreakthroughClock> e : clocks.entrySet()) {
                CompoundTag c = new CompoundTag();
                c.putLong("key", e.getKey());
                c.putIntArray("state", e.getValue().state());
                list.add(c);
            }
            tag.put("clocks", list);
            return tag;
        }

        /**
         * Packs the position the same way as tick does and returns null when the group has no
         * clock.
         */
        public BreakthroughClock clock(BlockPos key) { return clocks.get(key.asLong()); }
    }

    /** Drop static references between worlds. */
    @SubscribeEvent
    public static void onServerStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        // STATIONS is static and outlives a server in the same JVM, so positions from one world
        // must not leak into the next.
        STATIONS.clear();
    }

    // --- The driver: one 1 Hz sweep over the watched registry ----------------

    /** Runs the sweep once a second, on tick 5 of every 20. */
    @SubscribeEvent
    public static void onLevelTick(net.neoforged.neoforge.event.tick.LevelTickEvent.Post event) {
        // dt is 20 because the sweep runs once per 20 game ticks.
        if (event.getLevel() instanceof ServerLevel level && level.getGameTime() % 20 == 5) tick(level, 20);
    }

    /** The one sweep: stage each group, advance its clock and react to the resulting event. */
    public static void tick(ServerLevel level, int dt) {
        // The clock map is per dimension, because Data.get reads this level's storage.
        Data data = Data.get(level);
        java.util.Set<Long> seen = new java.util.HashSet<>();
        for (CoilGroup.Group g : groups(level)) {
            long key = g.key().asLong();
            seen.add(key);
            HenryStage stage = stageOf(g.henry());
            // Clamping to DANGER means the clock never sees CRITICAL, so a disabled server never
            // starts a run.
            if (!enabled() && stage == HenryStage.CRITICAL) stage = HenryStage.DANGER; // disabled: never reach critical
            BreakthroughClock clock = data.clocks.get(key);
            if (clock == null) {
                // A calm group with no clock gets none, so ordinary coils leave nothing in the
                // save.
                if (stage == HenryStage.CALM) continue;
                clock = new BreakthroughClock();
                data.clocks.put(key, clock);
            }
            // The clock turns the stage and elapsed ticks into at most one event, using the
            // current arm and run lengths.
            BreakthroughClock.Event ev = clock.advance(stage, dt, armTicks(), runTicks());
            react(level, g, clock, ev);
            // Removes a clock once it is idle, so a group that calms down stops taking space.
            if (clock.idle()) data.clocks.remove(key);
            data.setDirty();
        }
        // Groups that are gone drop their clock; a running one announces the abort.
        for (Long key : java.util.List.copyOf(data.clocks.keySet())) {
            if (seen.contains(key)) continue;
            BreakthroughClock clock = data.clocks.remove(key);
            data.setDirty();
            if (clock != null && clock.running()) {
                // The group no longer exists, so the abort message is centred on the block its key
                // encodes.
                BlockPos at = BlockPos.of(key);
                tell(level, net.minecraft.world.phys.Vec3.atCenterOf(at), ARRIVAL_RANGE,
                        Component.translatable("message.selrino.henry.abort")
                                .withStyle(ChatFormatting.GREEN));
            }
        }
    }

    private static void react(ServerLevel level, CoilGroup.Group g, BreakthroughClock clock,
                              BreakthroughClock.Event ev) {
        net.minecraft.world.phys.Vec3 c = g.center();
        // Events with no case fall to the empty default and produce no effect.
        switch (ev) {
            case UNSTABLE -> {
                if (warnings()) tell(level, c, WARN_RANGE,
                        Component.translatable("message.selrino.henry.unstable")
                                .withStyle(ChatFormatting.GRAY));
            }
            case DANGER -> {
                if (warnings()) tell(level, c, WARN_RANGE,
                        Component.translatable("message.selrino.henry.danger")
                                .withStyle(ChatFormatting.YELLOW));
            }
            case WARN -> { // a random warning line and a harmless strike nearby
                if (warnings()) tell(level, c, WARN_RANGE, Component.translatable(
                        WARNINGS[level.random.nextInt(WARNINGS.length)])
                        .withStyle(ChatFormatting.GOLD));
                // Offsets the strike by up to 6 blocks on x and z; harmlessBolt finds the ground
                // height.
                harmlessBolt(level, c.add((level.random.nextDouble() - 0.5) * 12, 0,
                        (level.random.nextDouble() - 0.5) * 12));
            }
            case ARMING -> {
                arcs(level, g, 2);
                level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_POWER_SELECT,
                        SoundSource.BLOCKS, 1.2f, 1.6f);
            }
            case START -> {
                tell(level, c, ARRIVAL_RANGE, Component.translatable("message.selrino.henry.start")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
                SkyBolt.storm(level, 6000);
                level.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_SONIC_CHARGE,
                        SoundSource.HOSTILE, 3.0f, 0.6f);
            }
            case RUNNING, COUNTDOWN -> {
                // With a 600-tick run and 21 seconds left, run is 9, giving 2 + 9/3 = 5 arcs and a
                // pitch of 0.5 + 1.5 × 9/30 = 0.95.
                int left = clock.secondsLeft(runTicks());
                int run = runTicks() / 20 - left;
                arcs(level, g, 2 + run / 3); // more arcs as the run goes on
                if (left > BreakthroughClock.COUNTDOWN_SECONDS) { // the hum stops for the last five seconds
                    // The max(1f, …) guard keeps a zero-length run from dividing by zero.
                    float pitch = 0.5f + 1.5f * run / Math.max(1f, runTicks() / 20f);
                    level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_AMBIENT,
                            SoundSource.BLOCKS, 2.5f, pitch);
                }
                if (ev == BreakthroughClock.Event.COUNTDOWN) {
                    tell(level, c, ARRIVAL_RANGE, Component.literal(String.valueOf(left))
                            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
                }
                // A bolt falls every fourth second of the run (0, 4, 8 …) within 10 blocks of the
                // centre.
                if (run % 4 == 0) harmlessBolt(level, c.add((level.random.nextDouble() - 0.5) * 20, 0,
                        (level.random.nextDouble() - 0.5) * 20));
            }
            case SPAWN -> GigaHenryArrival.arrive(level, g);
            case ABORT -> {
                tell(level, c, ARRIVAL_RANGE,
                        Component.translatable("message.selrino.henry.abort")
                                .withStyle(ChatFormatting.GREEN));
            }
            default -> {}
        }
    }

    /** Arcs between random members of the group. */
    private static void arcs(ServerLevel level, CoilGroup.Group g, int count) {
        // nextInt needs a positive bound, so the group must have at least one member. Both ends
        // may pick the same member, which gives a short vertical arc.
        java.util.List<BlockPos> m = g.members();
        for (int i = 0; i < count; i++) {
            net.minecraft.world.phys.Vec3 a = net.minecraft.world.phys.Vec3.atCenterOf(
                    m.get(level.random.nextInt(m.size()))).add(0, 0.4, 0);
            net.minecraft.world.phys.Vec3 b = net.minecraft.world.phys.Vec3.atCenterOf(
                    m.get(level.random.nextInt(m.size()))).add(0, 0.4 + level.random.nextDouble() * 2, 0);
            com.selrino.boss.henry.ArcEffects.arc(level, a, b, 0);
        }
    }

    /** A sky bolt on the ground below the given point, with sparks. */
    private static void harmlessBolt(ServerLevel level, net.minecraft.world.phys.Vec3 at) {
        // Only x and z of the point matter; the heightmap gives the first position above
        // motion-blocking blocks.
        BlockPos ground = level.getHeightmapPos(
                Heightmap.Types.MOTION_BLOCKING, BlockPos.containing(at));
        SkyBolt.strike(level, net.minecraft.world.phys.Vec3.atBottomCenterOf(ground));
        // Twenty spark particles spread 0.6 blocks sideways and 0.3 vertically around the strike
        // point.
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, ground.getX() + 0.5,
                ground.getY() + 0.2, ground.getZ() + 0.5, 20, 0.6, 0.3, 0.6, 0.2);
    }

    public static void tell(ServerLevel level, net.minecraft.world.phys.Vec3 center,
                             double range, Component text) {
        for (ServerPlayer p : level.players()) {
            // Compares squared distances to avoid a square root; a range of 32 allows up to 1024.
            if (p.position().distanceToSqr(center) <= range * range) {
                // Action-bar lines replace one another, so a new message hides the previous one.
                p.displayClientMessage(text, true); // action bar
            }
        }
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private HenryThreshold() {}
}
