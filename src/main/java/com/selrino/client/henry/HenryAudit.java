/*
 * Drives an automated client run that builds a throwaway flat creative world from the title
 * screen, then plays a fixed timeline of scripted scenes and saves screenshots. onTitle deletes
 * any previous copy of the world and starts creating a new one. Once a player and the integrated
 * server exist, onTick counts client ticks, fills STEPS through build() on tick 1, and runs each
 * due step in list order. The at/end helpers place steps on a tick cursor that each scene moves
 * forward, so scenes play one after another and the final step stops the client. World changes are
 * queued onto the server thread through server()/withBoss(), which find the player, boss and dummy
 * target again by UUID each time.
 */
package com.selrino.client.henry;

import com.selrino.SelriNo;
import com.selrino.boss.henry.GigaHenry;
import com.selrino.boss.henry.HenryEntities;
import com.selrino.boss.henry.HenryMoves;
import com.selrino.defense.DefenseRegistry;
import com.selrino.defense.DroneStationBlockEntity;
import com.selrino.induction.CoreTier;
import com.selrino.induction.HenryThreshold;
import com.selrino.induction.InductionRegistry;
import com.selrino.induction.InductionStationBlockEntity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Scripted screenshot run for the Henry content: creates a fresh flat world
 * from the title screen and plays a fixed timeline of scenes. Enabled by the
 * JVM arg:
 *
 *   -Dselrino.henryAudit=scene[,scene]  (induction | gigahenry | look29)
 *
 * Omit it for a normal run.
 */
@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT)
public final class HenryAudit {
    /** Comma-separated scenes to review; blank disables the audit. */
    public static final String SCENES =
            System.getProperty("selrino.henryAudit", "");
    /**
     * Read once when the class loads; every handler returns early when it is false, so a normal
     * run is unaffected.
     */
    public static final boolean ACTIVE = !SCENES.isBlank();

    /**
     * tick is an absolute count of client ticks since the world loaded, not an offset.
     */
    private record Step(int tick, Runnable action) {}

    /**
     * Executed in insertion order, not sorted by tick: onTick stops at the first step that is not
     * yet due, so a step added with an earlier tick than the one before it waits until that one
     * has run.
     */
    private static final List<Step> STEPS = new ArrayList<>();
    /**
     * Starts at -1 so the first counted tick is 0 and build() runs on the next one.
     */
    private static int ticks = -1;
    /**
     * Index of the first step in STEPS that has not run yet.
     */
    private static int next;
    /**
     * Base tick for at(); the first step lands at tick 60, giving the new world time to settle
     * before anything happens.
     */
    private static int cursor = 60;
    /**
     * Title screen init fires every time that screen is shown; this flag keeps the world from
     * being created more than once per run.
     */
    private static boolean worldRequested;
    /**
     * Replaced by the player's spawn block in the first step; every scene position is an offset
     * from it.
     */
    private static BlockPos origin = BlockPos.ZERO;
    // The boss and target entities are looked up again by UUID for each step.
    private static volatile UUID bossId;
    private static volatile UUID targetId;

    private HenryAudit() {}

    /* ---------------------------------------------------------------- */
    /*  Main menu: create the flat test world, once                    */
    /* ---------------------------------------------------------------- */

    @SubscribeEvent
    public static void onTitle(ScreenEvent.Init.Post event) {
        // Continues only when the audit is on, no world has been requested yet and the screen
        // being set up is the title screen.
        if (!ACTIVE || worldRequested
                || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        // Set before the deferred task is queued, so another init during the same frame cannot
        // queue a second world.
        worldRequested = true;
        Minecraft mc = Minecraft.getInstance();
        String name = "tm_henry";
        // Deferred to the client thread so the world is created after the screen event has
        // finished.
        mc.execute(() -> {
            // Removes a leftover world of the same name so each run starts from a fresh spawn. If
            // the delete fails, the error is logged and world creation is still attempted.
            if (mc.getLevelSource().levelExists(name)) {
                try (LevelStorageSource.LevelStorageAccess access =
                             mc.getLevelSource().createAccess(name)) {
                    access.deleteLevel();
                } catch (Exception e) {
                    SelriNo.LOGGER.warn("HENRY AUDIT could not reset world: {}",
                            e.toString());
                }
            }
            GameRules rules = new GameRules();
            // Natural spawning is off so only the scripted boss and dummies appear in the shots.
            rules.getRule(GameRules.RULE_DOMOBSPAWNING).set(false, null);
            // Creative, not hardcore, normal difficulty, with commands allowed.
            LevelSettings settings = new LevelSettings(name, GameType.CREATIVE,
                    false, Difficulty.NORMAL, true, rules,
                    WorldDataConfiguration.DEFAULT);
            // Fixed seed, no structures and no bonus chest, so the dimensions come from the flat
            // preset and the layout is the same on every run.
            mc.createWorldOpenFlows().createFreshLevel(name, settings,
                    new WorldOptions(20261128L, false, false),
                    registries -> registries.registryOrThrow(Registries.WORLD_PRESET)
                            .getHolderOrThrow(WorldPresets.FLAT).value()
                            .createWorldDimensions(),
                    new TitleScreen());
        });
    }

    /* ---------------------------------------------------------------- */
    /*  Timeline                                                      */
    /* ---------------------------------------------------------------- */

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        if (!ACTIVE) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Ticks are not counted until a world is loaded, so step ticks are measured from the
        // moment the player is in the world.
        if (mc.player == null || mc.getSingleplayerServer() == null) {
            return;
        }
        // With ticks starting at -1, the first counted tick is 0, and the timeline is built on
        // tick 1, once player and server are both present.
        ticks++;
        if (ticks == 1) {
            build();
        }
        // Runs every step whose tick has passed, so a step that is overdue after a slow frame
        // still runs, just late.
        while (next < STEPS.size() && STEPS.get(next).tick() <= ticks) {
            try {
                // Whether or not the action throws, next is advanced below, so a failing step is
                // skipped rather than retried.
                STEPS.get(next).action().run();
            } catch (RuntimeException e) {
                // A bad step must never block the quit at the end.
                SelriNo.LOGGER.error("HENRY AUDIT step at tick {} failed",
                        ticks, e);
            }
            next++;
        }
    }

    /**
     * The absolute tick is cursor + offset. For example, after the setup's end(30) the cursor is
     * 90, so induction's at(40) runs on tick 130.
     */
    private static void at(int offset, Runnable r) {
        STEPS.add(new Step(cursor + offset, r));
    }

    /**
     * Only moves the cursor. Steps already added keep their ticks, and the next scene's offsets
     * count from the new value.
     */
    private static void end(int length) {
        cursor += length;
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    /**
     * Reads the player UUID on the client thread, then queues the action on the integrated server
     * thread, where the matching ServerPlayer is looked up. If the player is gone, the action is
     * dropped without notice. The action runs later than the calling step, so client-side steps at
     * the same tick may come first.
     */
    private static void server(Consumer<ServerPlayer> action) {
        IntegratedServer server = mc().getSingleplayerServer();
        UUID uuid = mc().player.getUUID();
        server.execute(() -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
            if (sp != null) {
                action.accept(sp);
            }
        });
    }

    /**
     * Screenshot.grab writes under the game directory's screenshots folder, so the "henry/" prefix
     * needs this subfolder to exist first. The callback message is ignored and only the log line
     * marks the shot.
     */
    private static void shot(String name) {
        new File(mc().gameDirectory, "screenshots/henry").mkdirs();
        Screenshot.grab(mc().gameDirectory, "henry/" + name + ".png",
                mc().getMainRenderTarget(), msg -> { });
        SelriNo.LOGGER.info("HENRY AUDIT shot {}", name);
    }

    private static void hud(boolean visible) {
        // hideGui is the inverse of visible. Chat is cleared each time so command feedback never
        // shows up in a shot.
        mc().options.hideGui = !visible;
        mc().gui.getChat().clearMessages(false);
    }

    private static void look(ServerPlayer sp, Vec3 from, Vec3 target) {
        // Flying keeps the teleported player hovering at the camera point instead of falling.
        // onUpdateAbilities sends the change to the client.
        sp.getAbilities().flying = true;
        sp.onUpdateAbilities();
        // Aim from eye height; the teleport itself takes the feet position.
        Vec3 eye = from.add(0, sp.getEyeHeight(), 0);
        Vec3 d = target.subtract(eye);
        // Yaw 0 faces +Z. A target straight east, d=(1,0,0), gives atan2(-1,0) = -90°, which faces
        // +X. A target above the eye gives a negative pitch, which looks up.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.y,
                Math.sqrt(d.x * d.x + d.z * d.z)));
        // The yaw and pitch were computed from the eye, but the teleport takes the feet position,
        // so the view lines up with the target.
        sp.connection.teleport(from.x, from.y, from.z, yaw, pitch);
    }

    /** origin + offset, as a position vector. */
    private static Vec3 o(double x, double y, double z) {
        // The offsets are doubles, so .5 values aim at block centers.
        return new Vec3(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
    }

    /**
     * Replaces the block at pos with a station, claims it for the player, inserts the core item
     * for the tier and sets its stored energy. Returns null, doing nothing beyond placing the
     * block, if the block entity there is not a station.
     */
    private static InductionStationBlockEntity station(ServerPlayer sp,
                                                       BlockPos pos,
                                                       CoreTier tier) {
        ServerLevel level = sp.serverLevel();
        level.setBlockAndUpdate(pos,
                InductionRegistry.STATION_BLOCK.get().defaultBlockState());
        if (level.getBlockEntity(pos) instanceof InductionStationBlockEntity be) {
            be.claim(sp);
            // Any tier not listed here gets no core, and slot 0 is left as it is.
            Item core = switch (tier) {
                case FERRITE -> InductionRegistry.FERRITE_CORE.get();
                case IRON -> InductionRegistry.TRANSFORMER_CORE.get();
                case SUPERCONDUCTOR -> InductionRegistry.SUPERCONDUCTING_COIL.get();
                case MAGNETAR -> InductionRegistry.MAGNETAR_CORE.get();
                case HENRY -> InductionRegistry.HENRY_CORE.get();
                default -> null;
            };
            if (core != null) {
                be.core().setStackInSlot(0, new ItemStack(core));
            }
            // Preload energy for the shots.
            be.energy().setStoredForSync(30000);
            return be;
        }
        return null;
    }

    private static GigaHenry boss(ServerLevel level) {
        // Null when no boss has been recorded, or when the entity with that UUID is not found in
        // this level or is not a GigaHenry.
        return bossId != null && level.getEntity(bossId) instanceof GigaHenry b
                ? b : null;
    }

    /* ---------------------------------------------------------------- */
    /*  Scene builder                                                 */
    /* ---------------------------------------------------------------- */

    private static void build() {
        // The setup step runs at tick 60. It freezes the time of day and weather so every shot has
        // the same light, and runs the commands with the server's own command source.
        at(0, () -> server(sp -> {
            MinecraftServer server = sp.getServer();
            for (String c : List.of("gamerule doDaylightCycle false",
                    "gamerule doWeatherCycle false",
                    "gamerule mobGriefing true",
                    "time set 6000", "weather clear")) {
                server.getCommands().performPrefixedCommand(
                        server.createCommandSourceStack(), c);
            }
            sp.setGameMode(GameType.CREATIVE);
            // Read on the server thread by every later scene step; all of those are placed at
            // least 30 ticks later, so origin is set by then.
            origin = sp.blockPosition();
            // Caps the client frame rate for the rest of the run.
            mc().options.framerateLimit().set(30);
        }));
        // Leaves 30 ticks between the setup and the first scene.
        end(30);

        // Scenes are appended in the order given in the property; a repeated name is scheduled
        // twice. The boss scenes reuse a boss recorded by an earlier induction scene and spawn
        // their own otherwise.
        for (String s : SCENES.split(",")) {
            switch (s.trim()) {
                case "induction" -> induction();
                case "gigahenry" -> gigaHenry();
                // Fixed-angle views of the frozen boss, by day and night.
                case "look29" -> frozenBossViews();
                // An unknown name is only logged; it adds no steps and does not move the cursor.
                default -> SelriNo.LOGGER.warn(
                        "HENRY AUDIT unknown scene {}", s);
            }
        }

        // Placed at the final cursor, so it runs only after every scene's span has passed.
        at(0, () -> {
            SelriNo.LOGGER.info("HENRY AUDIT done");
            mc().stop();
        });
    }

    /* ---------------------------------------------------------------- */
    /*  Scene 1: the induction stations, up to the Henry threshold      */
    /* ---------------------------------------------------------------- */

    private static void induction() {
        // The tier order from CoreTier.values() sets each station's place in the row.
        CoreTier[] tiers = CoreTier.values();

        // A station for every tier in a row, each with a drone charger
        // placed beside it.
        at(0, () -> server(sp -> {
            // Station i sits at x = i*4-10, z = -8 from origin: i=0 at x -10, i=4 at x 6, i=5 at x
            // 10.
            for (int i = 0; i < tiers.length; i++) {
                BlockPos p = origin.offset(i * 4 - 10, 0, -8);
                station(sp, p, tiers[i]);
                // The charger goes one block east and two north of its station.
                BlockPos q = p.offset(1, 0, -2);
                sp.serverLevel().setBlockAndUpdate(q,
                        DefenseRegistry.DRONE_CHARGER_BLOCK.get()
                                .defaultBlockState());
                if (sp.serverLevel().getBlockEntity(q) instanceof DroneStationBlockEntity d) {
                    d.claim(sp);
                }
            }
            // Camera hovers 6.5 blocks south of the row, looking down at it.
            look(sp, o(0.5, 2.2, -1.5), o(0.5, 0.4, -8.5));
        }));
        at(2, () -> hud(false));
        at(40, () -> shot("01_stations_row"));

        // x 10 is row index i=5, so this frames that station close up.
        at(42, () -> server(sp ->
                look(sp, o(9.5, 1.2, -5.5), o(10.5, 0.5, -8.5))));
        at(60, () -> shot("02_station_henry_core_close"));

        // x 6 is row index i=4.
        at(62, () -> server(sp ->
                look(sp, o(5.5, 1.2, -5.8), o(6.5, 0.5, -8.5))));
        at(80, () -> shot("03_station_magnetar_close"));

        // Place a magnetar station next to one of the row, then open the
        // row station's menu.
        at(82, () -> server(sp -> {
            // p is the row station at index 4; the extra magnetar station is placed directly east
            // of it. The block position is written into the menu buffer so the client can open the
            // matching menu.
            BlockPos p = origin.offset(6, 0, -8);
            station(sp, p.east(), CoreTier.MAGNETAR);
            if (sp.serverLevel().getBlockEntity(p) instanceof InductionStationBlockEntity be) {
                sp.openMenu(be, buf -> buf.writeBlockPos(p));
            }
        }));
        // Larger GUI scale for the menu shot.
        at(86, () -> {
            hud(true);
            mc().options.guiScale().set(3);
            // The new GUI scale takes effect only after the display is resized.
            mc().resizeDisplay();
        });
        at(110, () -> shot("04_station_menu_group"));
        at(112, () -> {
            // Closes the open menu so the following shots show the world.
            if (mc().player != null) {
                mc().player.closeContainer();
            }
        });

        // The tower: a 4x4 block of magnetar stations, two layers high.
        at(114, () -> server(sp -> {
            // 4 x 4 x 2 = 32 magnetar stations, filling x 18..21, y 0..1, z -18..-15 from origin.
            BlockPos base = origin.offset(18, 0, -18);
            for (int y = 0; y < 2; y++) {
                for (int x = 0; x < 4; x++) {
                    for (int z = 0; z < 4; z++) {
                        station(sp, base.offset(x, y, z), CoreTier.MAGNETAR);
                    }
                }
            }
            look(sp, o(14.5, 2.5, -10.5), o(20.5, 1.0, -16.5));
        }));
        at(116, () -> hud(false));
        at(150, () -> shot("05_tower_critical"));
        // Then the menu of a station in the tower's upper layer.
        at(152, () -> server(sp -> {
            // Corner station of the tower's upper layer (y 1).
            BlockPos p = origin.offset(18, 1, -18);
            look(sp, o(16.5, 1.0, -15.5), o(18.5, 1.5, -17.5));
            if (sp.serverLevel().getBlockEntity(p) instanceof InductionStationBlockEntity be) {
                sp.openMenu(be, buf -> buf.writeBlockPos(p));
            }
        }));
        at(154, () -> hud(true));
        at(170, () -> shot("06_tower_menu_glitch"));
        at(172, () -> {
            if (mc().player != null) {
                mc().player.closeContainer();
            }
            // Puts the GUI scale back to 2 after the menu shot.
            mc().options.guiScale().set(2);
            mc().resizeDisplay();
        });

        // Advance the Henry threshold past its arming time.
        at(174, () -> server(sp -> {
            // Calls the threshold tick with armTicks() as its tick count, on the player's level.
            HenryThreshold.tick(sp.serverLevel(), HenryThreshold.armTicks());
            look(sp, o(12.5, 2.5, -8.5), o(20.5, 1.0, -16.5));
        }));
        at(178, () -> hud(true));
        at(186, () -> shot("07_breakthrough_start"));
        // Skip ahead to 60 ticks before the end of the run.
        at(188, () -> server(sp ->
                HenryThreshold.tick(sp.serverLevel(),
                        HenryThreshold.runTicks() - 60)));
        at(212, () -> shot("08_breakthrough_countdown"));

        // Narrower field of view for the intro shots.
        at(213, () -> {
            hud(true);
            // The field of view is not restored afterwards, so later scenes use it too.
            mc().options.fov().set(55);
        });
        at(214, () -> server(sp -> {
            look(sp, o(15, 1.5, -1), o(20, 3.8, -16));
            // Run out the remaining ticks of the threshold.
            HenryThreshold.tick(sp.serverLevel(), 60);
            // Remember the boss for later scenes.
            List<GigaHenry> found = sp.serverLevel().getEntitiesOfClass(
                    GigaHenry.class, sp.getBoundingBox().inflate(64));
            if (!found.isEmpty()) {
                bossId = found.get(0).getUUID();
            }
        }));
        // (tick offset, name) pairs for the intro shots.
        int s = 214;
        // The offsets are counted from s, the tick of the step that runs out the threshold, so
        // each shot lands a fixed time after it. For example, the "3" entry is shot at cursor +
        // 217.
        String[][] intro = {{"3", "09_intro_tower_discharge"},
                {"8", "10_intro_spark"}, {"16", "11_intro_grow"},
                {"38", "12_intro_formed"}, {"58", "13_intro_hover"},
                {"84", "14_intro_charge"}, {"103", "15_intro_dive"},
                {"108", "16_intro_slam"},
                {"116", "17_intro_landing"}, {"134", "18_intro_roar"},
                {"146", "19_intro_roar_late"}, {"162", "19b_intro_speaks"},
                {"184", "19c_intro_speaks_close"}};
        for (String[] i : intro) {
            // Each lambda captures its own array row, so every shot keeps its name.
            at(s + Integer.parseInt(i[0]), () -> shot(i[1]));
        }
        // The boss bar while it charges, then full.
        at(s + 204, () -> shot("20_bossbar_charging"));
        at(s + 214, () -> shot("20b_bossbar_charging_late"));
        at(s + 236, () -> shot("20c_bossbar_full"));
        at(s + 238, () -> hud(false));
        // s + 242 = 456 ticks, so the next scene starts 4 ticks after the last step here at offset
        // 452.
        end(s + 242);
    }

    /* ---------------------------------------------------------------- */
    /*  Scene: the frozen boss from fixed angles, day and night          */
    /* ---------------------------------------------------------------- */

    /**
     * Freezes the boss's AI and shoots it from six angles by day, then a few
     * actions by night.
     */
    private static void frozenBossViews() {
        // Reuses the recorded boss, or spawns one at origin + (20.5, 0, -16.5). Health is set
        // after the entity is added, so it starts full at the maximum set by setSpecHealth.
        at(0, () -> server(sp -> {
            ServerLevel level = sp.serverLevel();
            GigaHenry b = boss(level);
            if (b == null) {
                b = HenryEntities.GIGA_HENRY.get().create(level);
                b.moveTo(origin.getX() + 20.5, origin.getY(),
                        origin.getZ() - 16.5, 0, 0);
                b.setSpecHealth(6000);
                level.addFreshEntity(b);
                b.setHealth(b.getMaxHealth());
                bossId = b.getUUID();
            }
            // With AI off, the boss holds still for the fixed camera angles.
            b.setNoAi(true);
            // Reset the "intro" value through the saved data.
            CompoundTag tag = new CompoundTag();
            // The boss's state is written to a tag, only "intro" is changed, and the tag is read
            // back, so every other saved value keeps what it had.
            b.addAdditionalSaveData(tag);
            tag.putInt("intro", 0);
            b.readAdditionalSaveData(tag);
            front(sp, b, 7, 0, 0, b.getBbHeight() * 0.6);
        }));
        at(2, () -> hud(false));

        // {dist, dy, side, lookY} per view; lookY is a fraction of the boss
        // height.
        double[][] views = {
                {7, 0, 0, .60}, {3.4, 2.2, 0, .88}, {5.5, 1.2, 4.2, .60},
                {0.6, .80, 6.5, .60}, {-6.5, 1, 0, .60}, {2.4, 6.5, 0.5, .85}};
        // Indexed in parallel with views.
        String[] names = {"front", "face", "diag", "side", "back", "top"};
        // Each view takes 12 ticks: the camera moves at t and the shot is taken at t+10. Six views
        // end with t = 82, which becomes the start of the night part.
        int t = 10;
        for (int i = 0; i < views.length; i++) {
            double[] v = views[i];
            String name = names[i];
            at(t, () -> withBoss((sp, b) ->
                    front(sp, b, v[0], v[1], v[2], b.getBbHeight() * v[3])));
            // Give the new view a few ticks to render before the capture.
            at(t + 10, () -> shot("29_day_" + name));
            t += 12;
        }

        // Night: a calm view, then forced actions.
        int night = t;
        // 18000 is midnight in game time.
        at(night, () -> server(sp -> sp.getServer().getCommands()
                .performPrefixedCommand(sp.getServer().createCommandSourceStack(),
                        "time set 18000")));
        // Reframes the boss after the clock change; the steps after it force actions on the
        // still-frozen boss.
        at(night + 1, () -> withBoss((sp, b) ->
                front(sp, b, 5.5, .80, 2.5, b.getBbHeight() * .62)));
        at(night + 12, () -> shot("29_night_calm"));
        at(night + 13, () -> withBoss((sp, b) ->
                b.setAction(3, GigaHenry.actionLength(3)))); // EMP
        at(night + 20, () -> shot("29_night_emp"));
        at(night + 40, () -> withBoss((sp, b) ->
                b.setAction(6, GigaHenry.actionLength(6)))); // SURGE
        at(night + 48, () -> shot("29_night_surge"));
        at(night + 49, () -> withBoss((sp, b) ->
                front(sp, b, 3.2, 1.6, 2.2, b.getBbHeight() * .62)));
        at(night + 56, () -> shot("29_night_surge_close"));

        // Daytime is restored so a scene that follows starts in daylight.
        at(night + 80, () -> server(sp -> sp.getServer().getCommands()
                .performPrefixedCommand(sp.getServer().createCommandSourceStack(),
                        "time set 6000")));
        // night + 90 = 172 ticks in all, so the stop or next scene starts 10 ticks after the
        // daylight reset.
        end(night + 90);
    }

    /* ---------------------------------------------------------------- */
    /*  Scene 2: the giga henry: the boss, then its attacks             */
    /* ---------------------------------------------------------------- */

    private static void gigaHenry() {
        // Spawn the boss without AI and frame it.
        at(0, () -> server(sp -> {
            // Same reuse-or-spawn as the frozen views, at the same spot.
            ServerLevel level = sp.serverLevel();
            GigaHenry b = boss(level);
            if (b == null) {
                b = HenryEntities.GIGA_HENRY.get().create(level);
                b.moveTo(origin.getX() + 20.5, origin.getY(),
                        origin.getZ() - 16.5, 0, 0);
                b.setSpecHealth(6000);
                level.addFreshEntity(b);
                b.setHealth(b.getMaxHealth());
                bossId = b.getUUID();
            }
            b.setNoAi(true);
            // AI stays off for the still portraits.
            front(sp, b, 9, 0, 0, b.getBbHeight() * 0.7);
        }));
        // The HUD is shown again 4 ticks before each HUD shot, and hidden again shortly after.
        at(2, () -> hud(false));
        at(22, () -> hud(true));
        at(26, () -> shot("21_boss_front"));
        at(27, () -> {
            hud(false);
            // Higher view toward the crown.
            withBoss((sp, b) -> front(sp, b, 5.5, 3.5, -3.5,
                    b.getBbHeight() * 0.9));
        });
        at(40, () -> shot("22_boss_crown_face"));
        at(41, () -> withBoss((sp, b) -> front(sp, b, 4.5, 1.5, 5.5,
                b.getBbHeight() * 0.75)));
        at(49, () -> shot("22c_boss_side"));
        // Three dummies at (-9,0,9), (-7.5,0,10) and (-6,0,11) from the boss; only the first
        // becomes its target.
        at(50, () -> withBoss((sp, b) -> {
            // Release the AI and give it dummy targets.
            b.setNoAi(false);
            ServerLevel level = sp.serverLevel();
            Mob first = null;
            for (int i = 0; i < 3; i++) {
                Mob z = dummy(level, b.position().add(-9 + i * 1.5, 0, 9 + i));
                if (first == null) {
                    first = z;
                }
            }
            b.setTarget(first);
            // Stored so force() reuses this dummy instead of spawning another.
            targetId = first.getUUID();
            look(sp, b.position().add(6, 3, 16), b.position().add(-3, 2, 4));
        }));
        at(51, () -> hud(true));
        // Knock a chunk off the boss bar.
        at(56, () -> withBoss((sp, b) ->
                b.hurt(sp.serverLevel().damageSources().fellOutOfWorld(), 400f)));
        at(60, () -> shot("22b_bossbar_hit"));
        at(61, () -> hud(false));

        // Six shots of the boss fighting on its own.
        for (int i = 0; i < 6; i++) {
            // A separate copy of the loop counter for the lambda; this gives names 23_attack_00 to
            // 23_attack_05, taken at offsets 70, 80, ..., 120.
            int k = i;
            at(70 + i * 10, () -> shot(String.format(Locale.ROOT,
                    "23_attack_%02d", k)));
        }

        // WAVE.
        at(130, () -> withBoss((sp, b) -> {
            // Each forced move interrupts whatever the boss is doing and starts the named attack
            // against the dummy target. The shots that follow are timed from this step.
            force(b, sp.serverLevel(), HenryMoves.Move.WAVE);
            front(sp, b, 13, 9, 3, 0);
        }));
        at(136, () -> shot("24_wave_fists_up"));
        at(141, () -> shot("25_wave_slam"));
        at(146, () -> shot("26_wave_ring"));
        at(153, () -> shot("27_wave_ring_far"));

        // DEBRIS: the orbit, the throw, the impacts.
        at(170, () -> withBoss((sp, b) -> {
            force(b, sp.serverLevel(), HenryMoves.Move.DEBRIS);
            front(sp, b, 13, 4, 4, 3);
        }));
        at(176, () -> shot("28_debris_tear_out"));
        at(190, () -> shot("29_debris_orbit"));
        at(203, () -> shot("30_debris_throw"));
        at(212, () -> shot("31_debris_volley"));
        at(224, () -> shot("32_debris_impacts"));

        // Surge after dropping to 65% health.
        at(250, () -> withBoss((sp, b) -> {
            // Health is set directly, with no damage event. calm() then pushes back every
            // cooldown, so no other attack starts during the surge shots.
            b.setHealth(b.getMaxHealth() * .65f);
            calm(b);
            front(sp, b, 14.5, 1.5, 3, 3.5);
        }));
        at(258, () -> hud(true));
        at(262, () -> shot("33_surge"));
        at(264, () -> hud(false));
        at(276, () -> shot("34_surge_peak"));

        // ORBS: charged, launched, hunting.
        at(300, () -> withBoss((sp, b) -> {
            force(b, sp.serverLevel(), HenryMoves.Move.ORBS);
            front(sp, b, 10, 2, -4, 3);
        }));
        at(308, () -> shot("35_orbs_charge"));
        at(318, () -> shot("36_orbs_release"));
        at(326, () -> shot("37_orbs_spread"));
        at(340, () -> withBoss((sp, b) -> look(sp, b.position()
                .add(4, 3, 18), b.position().add(-6, 2, 8))));
        at(348, () -> shot("38_orbs_hunt"));
        at(366, () -> shot("39_orbs_close"));
        at(371, () -> shot("39b_orbs_explode"));

        // COILGUN.
        at(372, () -> withBoss((sp, b) -> {
            force(b, sp.serverLevel(), HenryMoves.Move.COILGUN);
            front(sp, b, 8, 2, 8, 3);
        }));
        at(386, () -> shot("40_gauss_rings"));
        at(402, () -> shot("41_gauss_rings_full"));
        at(414, () -> shot("42_gauss_fire"));

        // Phase 3 at 35% health: sweep and EMP.
        at(425, () -> withBoss((sp, b) -> {
            // Drops health to 35% and calms the boss in the same way before the phase shots.
            b.setHealth(b.getMaxHealth() * .35f);
            calm(b);
            front(sp, b, 17, 5, 0, 1.5);
        }));
        at(440, () -> shot("43_phase3_surge"));
        at(462, () -> hud(true));
        at(466, () -> shot("44_phase3_pylons"));
        at(468, () -> hud(false));
        at(475, () -> withBoss((sp, b) -> {
            force(b, sp.serverLevel(), HenryMoves.Move.SWEEP);
            front(sp, b, 15, 8, -5, 1);
        }));
        at(484, () -> shot("45_sweep_charge"));
        at(496, () -> shot("46_sweep_start"));
        at(505, () -> shot("47_sweep_mid"));
        at(514, () -> shot("48_sweep_late"));
        at(530, () -> withBoss((sp, b) -> {
            force(b, sp.serverLevel(), HenryMoves.Move.EMP);
            front(sp, b, 11, 1.5, -3, 3);
        }));
        at(538, () -> shot("49_emp_charge"));
        at(554, () -> shot("50_emp_discharge"));

        // Another wave, then down to 9% health.
        at(570, () -> withBoss((sp, b) -> {
            force(b, sp.serverLevel(), HenryMoves.Move.WAVE);
            front(sp, b, 14, 10, 0, 0);
        }));
        at(590, () -> shot("51_double_wave"));
        at(600, () -> shot("52_double_wave_late"));
        at(615, () -> withBoss((sp, b) -> {
            // Drops health to 9% without calling calm().
            b.setHealth(b.getMaxHealth() * .09f);
            front(sp, b, 14.5, 1.5, 0, 3);
        }));
        at(623, () -> shot("53_phase4_rage"));

        at(651, () -> hud(true));
        at(655, () -> shot("54_quench_bossbar"));
        at(657, () -> hud(false));
        at(720, () -> shot("55_quench_glow"));

        at(806, () -> shot("56_quench_last"));
        at(819, () -> shot("57_quench_blast"));
        at(841, () -> hud(true));
        at(845, () -> shot("58_powerless"));
        at(847, () -> hud(false));

        // Death sequence, framed head-on.
        int d0 = 860;
        // Two ticks before the kill, the body is turned to match the head, so front() places the
        // camera where the boss is looking.
        at(d0 - 2, () -> withBoss((sp, b) -> {
            b.yBodyRot = b.getYHeadRot();
            front(sp, b, 17.5, 2, 0, 5);
        }));
        // Damage of Float.MAX_VALUE from the kill source brings the boss's health to zero and
        // starts the death sequence.
        at(d0, () -> withBoss((sp, b) -> b.hurt(
                sp.serverLevel().damageSources().genericKill(),
                Float.MAX_VALUE)));
        // Death shots, with offsets counted from the kill tick d0.
        String[][] death = {{"6", "59_death_overload"},
                {"40", "60_death_rise"}, {"64", "61_death_ascended"},
                {"78", "62_death_implode"}, {"101", "63_death_detonation"},
                {"112", "64_death_core_flies"},
                {"132", "65_death_pillar"}};
        for (String[] d : death) {
            at(d0 + Integer.parseInt(d[0]), () -> shot(d[1]));
        }
        at(d0 + 166, () -> hud(true));
        at(d0 + 178, () -> shot("66_defeated_core"));
        // d0 + 190 = 1050, leaving 12 ticks after the final shot at d0 + 178.
        end(d0 + 190);
    }

    /**
     * Runs on the server thread; the action is skipped when the boss can no longer be found.
     */
    private static void withBoss(BiConsumer<ServerPlayer, GigaHenry> action) {
        server(sp -> {
            GigaHenry b = boss(sp.serverLevel());
            if (b != null) {
                action.accept(sp, b);
            }
        });
    }

    /**
     * Places the camera relative to the boss's body facing and aims it at
     * lookY above the boss's feet.
     */
    private static void front(ServerPlayer sp, GigaHenry b, double dist,
                              double dy, double side, double lookY) {
        // A horizontal unit vector along the body yaw. right is that vector turned toward the
        // boss's right: at yaw 0, f=(0,0,1) and right=(-1,0,0).
        Vec3 f = Vec3.directionFromRotation(0, b.yBodyRot);
        Vec3 right = new Vec3(-f.z, 0, f.x);
        // dist 9, side 0, dy 0 at yaw 0 puts the camera at boss + (0,0,9). A negative dist, as in
        // the back view, puts it behind the boss.
        look(sp, b.position().add(f.scale(dist)).add(right.scale(side))
                .add(0, dy, 0), b.position().add(0, lookY, 0));
    }

    /**
     * Spawns a zombie that cannot move, cannot be killed and is never despawned, facing yaw 180.
     * It is a fixed target for the boss's attacks.
     */
    private static Mob dummy(ServerLevel level, Vec3 at) {
        Mob z = EntityType.ZOMBIE.create(level);
        z.moveTo(at.x, at.y, at.z, 180, 0);
        z.setNoAi(true);
        z.setInvulnerable(true);
        z.setPersistenceRequired();
        // Finalized as a command spawn before being added to the level.
        z.finalizeSpawn(level, level.getCurrentDifficultyAt(z.blockPosition()),
                MobSpawnType.COMMAND, null);
        level.addFreshEntity(z);
        return z;
    }

    /**
     * Null when no dummy has been recorded or it is no longer found in the level.
     */
    private static Mob target(ServerLevel level) {
        return targetId != null && level.getEntity(targetId) instanceof Mob m
                ? m : null;
    }

    /** Pushes all attack cooldowns far out so only forced moves happen. */
    private static void calm(GigaHenry b) {
        try {
            Object attacks = field(b, GigaHenry.class, "attacks");
            HenryMoves moves = (HenryMoves) field(attacks, attacks.getClass(),
                    "moves");
            for (HenryMoves.Move m : HenryMoves.Move.values()) {
                moves.setCooldown(m, 2000);
            }
            moves.setGap(2000);
            for (String cd : List.of("arcCd", "jumpCd", "minionCd", "boltCd")) {
                java.lang.reflect.Field f = attacks.getClass()
                        .getDeclaredField(cd);
                f.setAccessible(true);
                f.setInt(attacks, 2000);
            }
        } catch (ReflectiveOperationException e) {
            SelriNo.LOGGER.warn("HENRY AUDIT calm: {}", e.toString());
        }
    }

    /** Starts one move immediately against the target dummy. */
    private static void force(GigaHenry b, ServerLevel level,
                              HenryMoves.Move move) {
        // A missing target gets a new dummy at (-8,0,10) from the boss, which is also recorded for
        // later calls.
        Mob t = target(level);
        if (t == null) {
            t = dummy(level, b.position().add(-8, 0, 10));
            targetId = t.getUUID();
        }
        b.setTarget(t);
        // calm() runs before the move starts, so once the forced move ends no other attack starts
        // on its own.
        calm(b);
        try {
            Object attacks = field(b, GigaHenry.class, "attacks");
            // interrupt is called before start, so a move already in progress is stopped and the
            // forced one can begin.
            Method interrupt = attacks.getClass().getDeclaredMethod(
                    "interrupt", ServerLevel.class);
            interrupt.setAccessible(true);
            interrupt.invoke(attacks, level);
            Method start = attacks.getClass().getDeclaredMethod("start",
                    ServerLevel.class, HenryMoves.Move.class,
                    LivingEntity.class);
            start.setAccessible(true);
            start.invoke(attacks, level, move, t);
        } catch (ReflectiveOperationException e) {
            SelriNo.LOGGER.warn("HENRY AUDIT force {}: {}", move,
                    e.toString());
        }
    }

    /**
     * Reads a field declared directly on type, which may be private. A field inherited from a
     * superclass is not found and throws NoSuchFieldException.
     */
    private static Object field(Object owner, Class<?> type, String name)
            throws ReflectiveOperationException {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
