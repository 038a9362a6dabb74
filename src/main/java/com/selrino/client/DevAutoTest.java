/*
 * Runs a scripted test of the mod inside a singleplayer world, taking screenshots and writing
 * "AUTOTEST check <name> ok/FAIL" lines to the log. When the title screen first appears, onTitle
 * opens or creates a flat world. After that, onTick counts client ticks and fires steps in one of
 * two ways. Normal mode uses a fixed switch keyed on tick numbers. Gallery mode builds a list of
 * 30-tick steps at tick 60 and runs them from tick 100. World changes go through server(), which
 * queues them on the integrated server thread, while screens, screenshots and posted Windows input
 * stay on the client thread. Static fields such as ticks, origin and the reload, drone and scroll
 * fields carry state from a setup step to the later checks, so steps depend on the ones before
 * them.
 */
package com.selrino.client;

import com.mojang.blaze3d.platform.Window;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.builder.AmmoItemBuilder;
import com.selrino.SelriNo;
import com.selrino.ammo.AmmoClass;
import com.selrino.ammo.AmmoVariant;
import com.selrino.ammo.AmmoVariants;
import com.selrino.client.companion.ControllerScreen;
import com.selrino.client.companion.DroneCamera;
import com.selrino.client.henry.HenryAudit;
import com.selrino.client.machine.MachineScreen;
import com.selrino.compat.jei.JeiAutoTest;
import com.selrino.machine.AmmoPressBlockEntity;
import com.selrino.machine.CaseTumblerBlockEntity;
import com.selrino.machine.ChipFabBlockEntity;
import com.selrino.machine.MachineBlockEntity;
import com.selrino.machine.MagazineLoaderBlockEntity;
import com.selrino.machine.MaterialWorksBlockEntity;
import com.selrino.magazine.MagazineContents;
import com.selrino.magazine.MagazineItem;
import com.selrino.pouch.AmmoPouch;
import com.selrino.pouch.PouchAccess;
import com.selrino.pouch.PouchEvents;
import com.selrino.pouch.PouchView;
import com.selrino.registry.ModAttachments;
import com.selrino.registry.ModBlocks;
import com.selrino.registry.ModEntities;
import com.selrino.registry.ModItems;
import com.selrino.registry.ZombieVariants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

import org.lwjgl.glfw.GLFWNativeWin32;
import org.lwjgl.system.windows.User32;

/**
 * Dev-only test driver, enabled with {@code -Dselrino.autotest=true} (gallery mode with
 * {@code -Dselrino.gallery=true}). Runs a singleplayer world through timed steps, takes
 * screenshots and writes {@code ok/FAIL} check lines to the log.
 */
@EventBusSubscriber(modid = "selrino",
        value = Dist.CLIENT)
public final class DevAutoTest {

    /**
     * Read once when the class loads. Boolean.getBoolean is true only when the system property is
     * set to "true", ignoring case, so any other value leaves both handlers doing nothing.
     */
    private static final boolean ENABLED = Boolean.getBoolean("selrino.autotest");

    /**
     * Starts at -1 and is incremented before each dispatch, so the first counted tick is 0. It
     * only advances once a player and an integrated server exist and HenryAudit.ACTIVE is false.
     * Every schedule number therefore counts ticks spent in the world, not ticks since launch.
     */
    private static int ticks = -1;
    /**
     * The player's block position, captured by setup or by the gallery's tick-60 task. Every
     * stage, camera spot and machine position is an offset from it. It stays ZERO until one of
     * those tasks has run on the server thread.
     */
    private static BlockPos origin = BlockPos.ZERO;
    /**
     * Latches after the first title screen. The title screen is initialised again on resize and
     * when a world fails to open, and without this each init would queue another world open.
     */
    private static boolean worldRequested;

    private DevAutoTest() {}

    /**
     * Builds an id in the TACZ namespace, for example tacz("glock_17") gives tacz:glock_17.
     */
    private static ResourceLocation tacz(String path) {
        return ResourceLocation.fromNamespaceAndPath("tacz", path);
    }

    /** The mod's ammo id for a TACZ calibre, or the TACZ id itself when there is none. */
    static ResourceLocation classAmmo(String caliber) {
        // Maps a TACZ calibre to the mod's class ammo id. AmmoClass.legacy looks up
        // tacz:<caliber>; if it returns an empty Optional, the plain TACZ id is used instead. For
        // example, classAmmo("9mm") is the matching class's ammo id, or tacz:9mm when no class
        // claims that calibre.
        return AmmoClass.legacy(tacz(caliber)).map(AmmoClass::ammoId).orElse(tacz(caliber));
    }

    /**
     * Fires after a screen's init has built its widgets. Only a TitleScreen counts, and only once
     * per run.
     */
    @SubscribeEvent
    public static void onTitle(ScreenEvent.Init.Post event) {
        if (!ENABLED || worldRequested || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        // Set before the task is queued, so a second Init that arrives before the queued task runs
        // cannot queue another one.
        worldRequested = true;
        Minecraft mc = Minecraft.getInstance();
        String name = GALLERY ? "tm_gallery" : "autotest";
        // Deferred to the client's task queue so the world is opened outside the screen-init
        // event. Gallery runs use their own world name, so they never touch the reused autotest
        // world.
        mc.execute(() -> {
            // Gallery runs start from a fresh world.
            if (GALLERY && mc.getLevelSource().levelExists(name)) {
                // The try-with-resources block releases the level's storage lock even if deletion
                // throws. On failure only a warning is logged, and the level-exists check below
                // then reopens the old gallery world.
                try (LevelStorageSource.LevelStorageAccess access =
                        mc.getLevelSource().createAccess(name)) {
                    access.deleteLevel();
                } catch (Exception e) {
                    SelriNo.LOGGER.warn("AUTOTEST could not reset gallery world: {}",
                            e.toString());
                }
            }
            // An existing world is reopened with its saved state. If opening fails, the callback
            // returns to a new TitleScreen, and worldRequested stops that screen from trying
            // again.
            if (mc.getLevelSource().levelExists(name)) {
                mc.createWorldOpenFlows().openWorld(name, () -> mc.setScreen(new TitleScreen()));
                return;
            }
            // Fresh default rules. Only the gallery changes one before the world exists; normal
            // mode turns spawning off later by command in setup.
            GameRules rules = new GameRules();
            // No mob spawning in the gallery world.
            if (GALLERY) {
                // The server argument is null because no server exists yet when the level is
                // created.
                rules.getRule(GameRules.RULE_DOMOBSPAWNING)
                        .set(false, null);
            }
            // Creative mode, not hardcore, normal difficulty, commands allowed, and the default
            // data packs. Both runs switch the player to survival in their tick-60 setup.
            LevelSettings settings = new LevelSettings(name, GameType.CREATIVE,
                    false, Difficulty.NORMAL, true, rules, WorldDataConfiguration.DEFAULT);
            // A fixed seed, no structures and no bonus chest, on the flat preset, so the ground
            // under every origin-relative stage is level and the same on each fresh run. The final
            // TitleScreen is where the flow returns if creation is cancelled.
            mc.createWorldOpenFlows().createFreshLevel(name, settings,
                    new WorldOptions(20261123L, false, false),
                    registries -> registries.registryOrThrow(Registries.WORLD_PRESET)
                            .getHolderOrThrow(WorldPresets.FLAT).value()
                            .createWorldDimensions(),
                    new TitleScreen());
        });
    }

    /**
     * Runs once per client tick after the tick has been processed. Gallery mode hands over to
     * gallery() and skips the fixed schedule entirely.
     */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        // While HenryAudit is active, ticks doesn't advance, so the schedule pauses and picks up
        // where it left off.
        if (!ENABLED || HenryAudit.ACTIVE) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Returns until a world is loaded and integrated. The counter has not advanced at this
        // point, so the schedule only starts counting once the player exists.
        if (mc.player == null || mc.getSingleplayerServer() == null) {
            return;
        }
        ticks++;
        if (GALLERY) {
            gallery(mc);
            return;
        }
        // Each case fires on exactly one tick value. Gaps between a server action and the
        // screenshot after it give the server time to apply the change and the client time to
        // receive and render it. For example, the press menu opens at 100 and is shot at 130.
        switch (ticks) {
            // Must come first: every later case relies on origin, the kit, the press and the
            // machines that setup places.
            case 60 -> server(mc, DevAutoTest::setup);
            // Opens the press that setup placed three blocks north of origin. The cast assumes
            // that block entity is an AmmoPressBlockEntity; any RuntimeException thrown here is
            // caught and logged as a failed step by server().
            case 100 -> server(mc, sp -> sp.openMenu(
                    (AmmoPressBlockEntity) sp.serverLevel().getBlockEntity(
                            origin.north(3)), origin.north(3)));
            case 130 -> shot(mc, "press_gui");
            // Closes the client screen between shots so the next menu opens over the world, not
            // over the old one.
            case 140 -> mc.setScreen(null);
            case 150 -> server(mc, PouchEvents::openPouch);
            case 175 -> shot(mc, "pouch_gui");
            case 185 -> mc.setScreen(null);
            // Turns the player to face a point half a block east and two and a half blocks north
            // of origin, which is toward the press standing north of origin, pitched down 25
            // degrees.
            case 190 -> server(mc, sp -> look(sp, origin.getX() + 0.5, origin.getZ() - 2.5, 25.0F));
            case 215 -> shot(mc, "press_world");
            // Reloads the Glock that setup placed in the main hand and drew. The loaded magazine
            // needed for this is in inventory slot 1 and in the pouch.
            case 220 -> server(mc, sp -> IGunOperator.fromLivingEntity(sp).reload());
            // Five shots six ticks apart, using pitch 0 and the current yaw. They scatter the
            // ejected casings that the 345 screenshot looks at.
            case 300, 306, 312, 318, 324 -> server(mc, sp -> IGunOperator.fromLivingEntity(sp).shoot(
                    () -> 0.0F, () -> sp.getYRot()));
            // Turns 70 degrees to the side and looks down 55 degrees, so the casings on the ground
            // fill the frame.
            case 330 -> server(mc, sp -> sp.connection.teleport(sp.getX(), sp.getY(), sp.getZ(), sp.getYRot() + 70.0F, 55.0F));
            case 345 -> shot(mc, "casings_ground");
            // Spawns four gunners aimed at a villager. Shots 70, 120 and 190 ticks later catch the
            // fight at three different moments.
            case 350 -> server(mc, DevAutoTest::spawnFight);
            case 420 -> shot(mc, "gunners_aiming");
            case 470 -> shot(mc, "gunners_firing");
            case 540 -> shot(mc, "gunners_late");
            case 560 -> server(mc, DevAutoTest::closeUp);
            case 585 -> shot(mc, "gunner_closeup");
            // These offsets match setupMachines: works two blocks east of the press, tumbler four
            // east, loader two west. Each open is followed by a shot and a close 30 to 40 ticks
            // later.
            case 600 -> server(mc, sp -> openMachine(sp, origin.north(3).east(2)));
            case 630 -> shot(mc, "works_gui");
            case 635 -> mc.setScreen(null);
            case 640 -> server(mc, sp -> openMachine(sp, origin.north(3).east(4)));
            case 670 -> shot(mc, "tumbler_gui");
            case 675 -> mc.setScreen(null);
            case 680 -> server(mc, sp -> openMachine(sp, origin.north(3).west(2)));
            case 720 -> shot(mc, "loader_gui");
            case 725 -> mc.setScreen(null);
            case 730 -> server(mc, sp -> sp.connection.teleport(
                    origin.getX() + 1.5, origin.getY() + 1, origin.getZ() + 2.5, 180.0F, 30.0F));
            // Besides the screenshot, logs every entity within six blocks of the player, so stray
            // entities in the machines shot can be identified from the log.
            case 760 -> {
                shot(mc, "machines_world");
                server(mc, sp -> sp.serverLevel().getEntities(sp, sp.getBoundingBox().inflate(6.0))
                        .forEach(e -> SelriNo.LOGGER.info("AUTOTEST near player: {} at {}",
                                e.getType(), e.position())));
            }
            // lineup clears the mobs and leaves the player facing the rows' left part. 805 then
            // moves the player 12 blocks east for the right part.
            case 770 -> server(mc, DevAutoTest::lineup);
            case 800 -> shot(mc, "lineup_left");
            case 805 -> server(mc, sp -> sp.connection.teleport(
                    origin.getX() + 16.5, origin.getY() + 1, origin.getZ() + 26.5, 180.0F, 12.0F));
            case 830 -> shot(mc, "lineup_right");
            case 835 -> server(mc, DevAutoTest::closeupMachines);
            case 860 -> shot(mc, "machines_closeup");
            case 865 -> server(mc, DevAutoTest::battle);
            case 940 -> shot(mc, "battle_1");
            case 1000 -> shot(mc, "battle_2");
            case 1010 -> {
                // The chapter is chosen through a static call before the screen is built. Cases
                // 1032 and 1052 repeat this with chapters 7 and 6.
                FieldManualScreen.showChapter(1);
                mc.setScreen(new FieldManualScreen());
            }
            case 1030 -> shot(mc, "manual_first_ammo");
            case 1032 -> {
                FieldManualScreen.showChapter(7);
                mc.setScreen(new FieldManualScreen());
            }
            case 1034 -> shot(mc, "manual_automation_a");
            case 1050 -> shot(mc, "manual_automation_b");
            case 1052 -> {
                FieldManualScreen.showChapter(6);
                mc.setScreen(new FieldManualScreen());
            }
            case 1068 -> shot(mc, "manual_casings");
            case 1069 -> mc.setScreen(null);
            // Fills the inventory with the showcase items on the server. The inventory screen
            // opens 20 ticks later so the synced items are visible.
            case 1070 -> server(mc, DevAutoTest::showcaseItems);
            case 1090 -> mc.setScreen(new InventoryScreen(mc.player));
            case 1110 -> shot(mc, "inventory_items");
            case 1115 -> mc.setScreen(null);
            case 1120 -> server(mc, DevAutoTest::dropShowcase);
            case 1150 -> shot(mc, "ground_items");
            // The selected slot is changed on the server, where slot 1 holds the first showcase
            // item. The player then looks up to pitch 10 so the held item shows.
            case 1155 -> server(mc, sp -> {
                sp.getInventory().selected = 1;
                sp.connection.teleport(sp.getX(), sp.getY(), sp.getZ(), sp.getYRot(), 10.0F);
            });
            case 1175 -> shot(mc, "hand_item");
            case 1185 -> {
                // Builds the Mekanism power scene only when Mekanism is loaded. The check at 1240
                // reads the works position that this scene stores in mekanismWorks.
                if (net.neoforged.fml.ModList.get().isLoaded("mekanism")) {
                    server(mc, DevAutoTest::mekanismScene);
                }
            }
            case 1240 -> {
                if (net.neoforged.fml.ModList.get().isLoaded("mekanism")) {
                    shot(mc, "mekanism_power");
                    server(mc, DevAutoTest::mekanismCheck);
                }
            }
            case 1250, 1280, 1310 -> {
                if (net.neoforged.fml.ModList.get().isLoaded("jei")) {
                    // The page index comes from the tick: 1250 gives 0, 1280 gives 1 and 1310
                    // gives 2. Page 3 follows at 1340.
                    JeiAutoTest.show((ticks - 1250) / 30);
                }
            }
            // shotIf takes the screenshot only when the named mod is loaded, so these steps pass
            // silently without JEI, EMI or Create.
            case 1270 -> shotIf(mc, "jei", "jei_pressing");
            case 1300 -> shotIf(mc, "jei", "jei_processing");
            case 1330 -> shotIf(mc, "jei", "jei_tumbling");
            case 1340 -> {
                if (net.neoforged.fml.ModList.get().isLoaded("jei")) {
                    JeiAutoTest.show(3);
                }
            }
            case 1360 -> shotIf(mc, "jei", "jei_magazine_guide");
            case 1365 -> {
                if (net.neoforged.fml.ModList.get().isLoaded("emi")) {
                    emiShow(mc);
                }
            }
            case 1395 -> shotIf(mc, "emi", "emi_press");
            case 1400 -> mc.setScreen(null);
            case 1405 -> {
                if (net.neoforged.fml.ModList.get().isLoaded("create")) {
                    server(mc, DevAutoTest::createGogglesScene);
                }
            }
            case 1440 -> shotIf(mc, "create", "create_goggles");
            // Takes the goggles off the head slot again, so the 1470 shot shows the same press
            // without the goggles.
            case 1445 -> {
                if (net.neoforged.fml.ModList.get().isLoaded("create")) {
                    server(mc, sp -> sp.setItemSlot(
                            net.minecraft.world.entity.EquipmentSlot.HEAD,
                            net.minecraft.world.item.ItemStack.EMPTY));
                }
            }
            case 1470 -> shotIf(mc, "create", "create_no_goggles");
            case 1480 -> {
                SelriNo.LOGGER.info("AUTOTEST done");
                // Requests a client shutdown. No step is scheduled after 1480.
                mc.stop();
            }
            default -> {
            }
        }
    }

    /**
     * Runs a step on the server thread against the ServerPlayer that matches the client player. A
     * RuntimeException is logged as a failed step instead of escaping, so one failing step does
     * not stop the schedule. The logged tick is read when the task runs, and may be later than the
     * tick that queued it.
     */
    private static void server(Minecraft mc, Consumer<ServerPlayer> action) {
        IntegratedServer server = mc.getSingleplayerServer();
        // Read here on the client thread, because mc.player is client state and may change before
        // the queued task runs.
        java.util.UUID uuid = mc.player.getUUID();
        // Queued, not run immediately. A client step a few ticks later sees the result only after
        // the server has processed the task and synced the change.
        server.execute(() -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
            // No matching player, for example while leaving the world, means the action is dropped
            // without any log line.
            if (sp == null) {
                return;
            }
            try {
                action.accept(sp);
                SelriNo.LOGGER.info("AUTOTEST step at tick {} ok", ticks);
            } catch (RuntimeException e) {
                SelriNo.LOGGER.error("AUTOTEST step at tick {} failed", ticks, e);
            }
        });
    }

    /** The pouch pickup switch, pressed off and on, with casings dropped at the player's feet. */
    private static void pickupSwitchProbe(Minecraft mc, int phase) {
        // Runs inside one 30-tick gallery step in two rounds. Phases 2 to 16 press the switch once
        // and check that casings go to the inventory. Phases 18 to 28 press it again and check
        // that they go to the pouch.
        if (mc.player == null) {
            return;
        }
        // Toasts are cleared on every phase, so none cover the switch in the screenshots.
        mc.getToasts().clear();
        if (phase == 2) {
            server(mc, sp -> {
                // Starts from an unlocked, empty pouch, an empty inventory and auto-pickup on. The
                // first press should therefore turn pickup off and the second turn it back on.
                PouchAccess.unlock(sp);
                sp.getInventory().clearContent();
                AmmoPouch pouch = AmmoPouch.of(sp);
                for (int i = 0; i < pouch.getSlots(); i++) {
                    pouch.setStackInSlot(i, net.minecraft.world.item.ItemStack.EMPTY);
                }
                sp.setData(ModAttachments.POUCH_AUTO_PICKUP, true);
                // Tell the client the first hotbar slot is selected.
                sp.connection.send(new net.minecraft.network.protocol.game
                        .ClientboundSetCarriedItemPacket(0));
            });
        }
        if (phase == 4 || phase == 18) {
            // Opens the inventory on its crafting view. The pouch view is switched in one tick
            // later by toggle().
            PouchView.clientShowPouch = false;
            mc.setScreen(new InventoryScreen(mc.player));
        }
        if (phase == 5 || phase == 19) {
            PouchInventoryView.toggle();
        }
        // Presses every PickupSwitch among the screen's widgets. If the pouch view shows no
        // switch, nothing is pressed and the check at phase 16 or 28 logs FAIL.
        if ((phase == 7 || phase == 21) && mc.screen instanceof InventoryScreen inv) {
            for (var child : inv.children()) {
                if (child instanceof PouchInventoryView.PickupSwitch sw) {
                    // Press the switch the way a click would, and log the setting around it.
                    boolean before = mc.player.getData(ModAttachments.POUCH_AUTO_PICKUP);
                    sw.onPress();
                    SelriNo.LOGGER.info("AUTOTEST pickupswitch pressed {} -> {}", before,
                            mc.player.getData(ModAttachments.POUCH_AUTO_PICKUP));
                }
            }
        }
        if (phase == 9) {
            shot(mc, "gallery_pickupswitch_off");
        }
        if (phase == 23) {
            shot(mc, "gallery_pickupswitch_on");
        }
        // Six casings at the player's feet, to be picked up at once.
        if (phase == 10 || phase == 24) {
            // Closes the screen first, so the casings are collected by walking over them rather
            // than while a menu is open.
            mc.setScreen(null);
            server(mc, sp -> {
                net.minecraft.world.entity.item.ItemEntity e =
                        new net.minecraft.world.entity.item.ItemEntity(sp.serverLevel(),
                                sp.getX(), sp.getY(), sp.getZ(),
                                new net.minecraft.world.item.ItemStack(ModItems.PISTOL_CASING.get(), 6),
                                0.0, 0.0, 0.0);
                // No pickup delay, so the six casings spawned at the player's position are
                // collected on the next touch.
                e.setNoPickUpDelay();
                sp.serverLevel().addFreshEntity(e);
            });
        }
        if (phase == 16 || phase == 28) {
            // Phase 16 checks the round with pickup off, and phase 28 the round with pickup on.
            boolean expectPouch = phase == 28;
            server(mc, sp -> {
                boolean setting = sp.getData(ModAttachments.POUCH_AUTO_PICKUP);
                int inInv = sp.getInventory().countItem(ModItems.PISTOL_CASING.get());
                int inPouch = 0;
                AmmoPouch pouch = AmmoPouch.of(sp);
                for (int i = 0; i < pouch.getSlots(); i++) {
                    if (pouch.getStackInSlot(i).is(ModItems.PISTOL_CASING.get())) {
                        inPouch += pouch.getStackInSlot(i).getCount();
                    }
                }
                // With pickup on, all six casings must be in the pouch and none in the inventory.
                // With pickup off it is the reverse. For example, setting=false, inventory=6,
                // pouch=0 logs "pickup_switch_off ok".
                boolean ok = expectPouch
                        ? setting && inPouch == 6 && inInv == 0
                        : !setting && inInv == 6 && inPouch == 0;
                SelriNo.LOGGER.info("AUTOTEST check pickup_switch_{} {} "
                        + "serverSetting={} inventory={} pouch={}",
                        expectPouch ? "on" : "off", ok ? "ok" : "FAIL",
                        setting, inInv, inPouch);
                // Clear the casings before the second round.
                if (!expectPouch) {
                    // Empties the inventory so the second round starts from zero casings there.
                    // The pouch is left alone because the off round put nothing into it.
                    sp.getInventory().clearContent();
                }
            });
        }
    }

    /** The machine energy tooltip on a press holding 7400 FE, hovered through the game mouse. */
    private static void energyTipProbe(Minecraft mc, int phase) {
        // Runs inside one gallery step. Phase 2 places and opens a charged press, phase 8 hovers
        // the energy bar, phase 12 checks, and phase 14 resets.
        if (mc.player == null) {
            return;
        }
        mc.getToasts().clear();
        if (phase == 2) {
            server(mc, sp -> {
                // The press goes on the stage spot that phase 0 of each gallery step clears to
                // air.
                BlockPos at = origin.north(4);
                sp.serverLevel().setBlock(at, ModBlocks.AMMO_PRESS.get().defaultBlockState(), Block.UPDATE_ALL);
                if (sp.serverLevel().getBlockEntity(at) instanceof MachineBlockEntity be) {
                    // Adds 7400 FE to the machine's store before the menu opens, so the tooltip
                    // has a known value to show.
                    be.energy().generate(7400);
                    sp.openMenu(be, at);
                }
            });
        }
        // Move the mouse over the energy bar.
        if (phase == 8 && mc.screen instanceof net.minecraft.client.gui.screens.inventory
                .AbstractContainerScreen<?> cs) {
            // Screen coordinates are in scaled GUI units, while the mouse handler holds window
            // pixels. For example, at scale 2 with guiLeft 100, gx = 113 becomes x = 226.
            double scale = mc.getWindow().getGuiScale();
            double gx = cs.getGuiLeft() + 8 + 5.0;
            double gy = cs.getGuiTop() + 18 + 26.0;
            setGameMouse(mc, gx * scale, gy * scale);
        }
        if (phase == 12) {
            // The formatted arguments are the values the check expects on screen, passed to the
            // same translation key.
            shot(mc, "gallery_energytip");
            // The raw tooltip text, so a wrong rendering can be told from a wrong key.
            String text = net.minecraft.client.resources.language.I18n.get(
                    "gui.selrino.machine.energy", "7,400", "20,000");
            boolean explains = net.minecraft.client.resources.language.I18n.exists(
                    "gui.selrino.machine.energy_hint");
            // ok needs a MachineScreen still open and the hint key to be absent from the loaded
            // language.
            SelriNo.LOGGER.info("AUTOTEST check energy_tooltip {} screen={} text='{}' "
                    + "hintKeyInLang={}",
                    mc.screen instanceof MachineScreen && !explains ? "ok" : "FAIL",
                    mc.screen == null ? "none" : mc.screen.getClass().getSimpleName(), text, explains);
        }
        if (phase == 14) {
            // Moves the mouse back to the corner so no tooltip carries over, then closes the menu.
            setGameMouse(mc, 0.0, 0.0);
            mc.setScreen(null);
        }
    }

    /** Move the game mouse by setting the mouse handler's private position fields. */
    private static void setGameMouse(Minecraft mc, double x, double y) {
        // Sets MouseHandler's fields directly by name, so screens that read the handler's position
        // see the mouse at (x, y) without the OS cursor moving. If the field names differ at
        // runtime, lookup throws and only a warning is logged.
        try {
            java.lang.reflect.Field fx = net.minecraft.client.MouseHandler.class
                    .getDeclaredField("xpos");
            java.lang.reflect.Field fy = net.minecraft.client.MouseHandler.class
                    .getDeclaredField("ypos");
            fx.setAccessible(true);
            fy.setAccessible(true);
            fx.setDouble(mc.mouseHandler, x);
            fy.setDouble(mc.mouseHandler, y);
        } catch (ReflectiveOperationException e) {
            SelriNo.LOGGER.warn("AUTOTEST setGameMouse failed: {}", e.toString());
        }
    }

    /**
     * Counts successful client-side shots across the minigun and minigunfire steps. It is reset at
     * phase 0 of the minigun step.
     */
    private static int minigunShots;

    /**
     * The minigun test: shoots from the client every tick of the firing phases, then checks
     * that the belt was drawn from, the loose rounds were left alone and TACZ Shells blocked hits.
     */
    private static void minigunProbe(Minecraft mc, String step, int phase) {
        if (mc.player == null) {
            return;
        }
        // Firing covers phases 22 to 29 of the minigun step and phases 0 to 20 of the minigunfire
        // step, so fire continues across the step boundary. The server skips phase-0 setup for
        // minigunfire, so the stage and inventory stay as the minigun step left them.
        boolean firing = step.equals("minigun") ? phase >= 22 : phase <= 20;
        if (step.equals("minigun") && phase == 0) {
            minigunShots = 0;
        }
        if (firing) {
            // Shoots through the local player's client gun operator, the same path a held trigger
            // takes. The operator decides whether the shot happens, and only SUCCESS is counted.
            com.tacz.guns.api.entity.ShootResult result = com.tacz.guns.api.client.gameplay
                    .IClientPlayerGunOperator.fromLocalPlayer(mc.player).shoot();
            if (result == com.tacz.guns.api.entity.ShootResult.SUCCESS) {
                minigunShots++;
            }
            // Log only at two phases instead of every tick.
            if (phase == 22 || phase == 10) {
                // Phase 22 is the first firing tick and phase 10 falls in the middle of the
                // minigunfire step, giving one log line for each step.
                SelriNo.LOGGER.info("AUTOTEST minigun shoot {} at {} {}", result, step, phase);
            }
        }
        if (step.equals("minigunfire") && phase == 12) {
            shot(mc, "gallery_minigun_firing");
        }
        if (step.equals("minigunfire") && phase == 28) {
            // Slot 9 held a 60-round belt and slot 10 held 64 loose rounds. Contents that cannot
            // be read give -1 and fail the check.
            int belt = com.selrino.magazine.MagazineItem.contents(mc.player.getInventory().getItem(9))
                    .map(com.selrino.magazine.MagazineContents::rounds).orElse(-1);
            int loose = mc.player.getInventory().getItem(10).getCount();
            // The belt must have been drawn from, so it ends between 0 and 59, while the loose
            // stack stays at 64. For example, shots=40, belt=20, loose=64 is ok, and belt=60
            // fails.
            boolean ok = minigunShots > 0 && belt >= 0 && belt < 60 && loose == 64;
            SelriNo.LOGGER.info("AUTOTEST check minigun_belt {} shots={} belt={} loose={}",
                    ok ? "ok" : "FAIL", minigunShots, belt, loose);
            // TaczShells.blocked must have counted at least one blocked hit during the same
            // firing.
            SelriNo.LOGGER.info("AUTOTEST check minigun_taczshells {} blocked={} shots={}",
                    TaczShells.blocked > 0 && minigunShots > 0
                            ? "ok" : "FAIL",
                    TaczShells.blocked, minigunShots);
        }
    }

    /** Set at the first GUI-scale shot, restored after the last one. */
    private static int savedGuiScale = -1;

    /**
     * The survival inventory's tabs: the crafting grid, the recipe book, the pouch, and back.
     */
    private static void tabsProbe(Minecraft mc, int phase) {
        // The survival-inventory tabs walk-through, inside one gallery step: crafting at phase 9,
        // recipe book at 15, pouch at 21, and the crafting view again at 26.
        if (mc.player == null) {
            return;
        }
        mc.getToasts().clear();
        switch (phase) {
            case 4 -> {
                // Clearing the flag first makes the inventory open on the crafting view, not the
                // pouch.
                PouchView.clientShowPouch = false;
                mc.setScreen(new InventoryScreen(mc.player));
            }
            case 9 -> shot(mc, "gallery_tabs_crafting");
            // Press the recipe book button.
            case 10 -> {
                // The recipe book button is found by its 20x18 size among the image buttons. Every
                // image button with that size is pressed.
                if (mc.screen instanceof InventoryScreen inv) {
                    for (var child : inv.children()) {
                        if (child instanceof net.minecraft.client.gui.components.ImageButton b
                                && b.getWidth() == 20 && b.getHeight() == 18) {
                            b.onPress();
                        }
                    }
                }
            }
            case 15 -> shot(mc, "gallery_tabs_recipebook");
            // Press the recipe book button again, then switch to the pouch.
            case 16 -> {
                // The second press closes the recipe book again before the pouch view is switched
                // in, so the pouch shot does not include the book.
                if (mc.screen instanceof InventoryScreen inv) {
                    for (var child : inv.children()) {
                        if (child instanceof net.minecraft.client.gui.components.ImageButton b
                                && b.getWidth() == 20 && b.getHeight() == 18) {
                            b.onPress();
                        }
                    }
                    PouchInventoryView.toggle();
                }
            }
            case 21 -> shot(mc, "gallery_tabs_pouch");
            // Toggles back from the pouch to the crafting view for the last screenshot.
            case 22 -> PouchInventoryView.toggle();
            case 26 -> shot(mc, "gallery_tabs_back");
            case 28 -> mc.setScreen(null);
            default -> {
            }
        }
    }

    /**
     * Gallery mode, read once at class load like ENABLED. GALLERY_STEPS holds its steps as Object
     * arrays: index 0 is the kind string, index 1 is a registry holder, supplier, mode string,
     * scale or null, and some kinds carry more entries (active flag, screenshot label, side,
     * block).
     */
    private static final boolean GALLERY = Boolean.getBoolean("selrino.gallery");

    /** Ordered steps of the gallery run; each takes 30 ticks. */
    private static final java.util.List<Object[]> GALLERY_STEPS = new java.util.ArrayList<>();

    /** The gallery run: builds the step list at tick 60, then runs one step per 30 ticks. */
    private static void gallery(Minecraft mc) {
        // Tick 60 does two things. It queues the world setup on the server, and it builds the step
        // list on the client. The list does not depend on origin, so building it before the server
        // task runs is harmless.
        if (ticks == 60) {
            server(mc, sp -> {
                net.minecraft.commands.CommandSourceStack commands =
                        sp.server.createCommandSourceStack();
                // Run through the server's own command source. performPrefixedCommand accepts the
                // commands without a leading slash.
                for (String c : List.of("gamerule doDaylightCycle false",
                        "gamerule doMobSpawning false", "time set 6000", "weather clear")) {
                    sp.server.getCommands().performPrefixedCommand(commands, c);
                }
                sp.setGameMode(GameType.SURVIVAL);
                // Resistance at amplifier 4 (level V) for 100000 ticks, with particles and icon
                // hidden. Each level removes 20% of damage, so level V stops it entirely while the
                // player is in survival.
                sp.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100000, 4, false, false));
                // Later steps offset everything from this spot. It is assigned on the server
                // thread.
                origin = sp.blockPosition();
                sp.serverLevel().getEntitiesOfClass(Mob.class,
                        sp.getBoundingBox().inflate(64.0)).forEach(net.minecraft.world.entity.Entity::discard);
                sp.getInventory().clearContent();
            });
            // Tactical mobs, zombie variants and companions each get a front and a side step. The
            // four gunners get only a front step.
            for (var h : ModEntities.tactical()) {
                GALLERY_STEPS.add(new Object[]{"mob", h});
                GALLERY_STEPS.add(new Object[]{"mobside", h});
            }
            for (var h : List.of(ModEntities.GUNNER_ZOMBIE, ModEntities.GUNNER_HUSK,
                    ModEntities.GUNNER_SKELETON, ModEntities.GUNNER_PILLAGER)) {
                GALLERY_STEPS.add(new Object[]{"mob", h});
            }
            for (var h : ZombieVariants.all()) {
                GALLERY_STEPS.add(new Object[]{"mob", h});
                GALLERY_STEPS.add(new Object[]{"mobside", h});
            }
            for (var h : com.selrino.registry.Companions.all()) {
                GALLERY_STEPS.add(new Object[]{"mob", h});
                GALLERY_STEPS.add(new Object[]{"mobside", h});
            }
            // Every machine idle, active, and active from behind.
            for (var b : List.of(ModBlocks.AMMO_PRESS, ModBlocks.MATERIAL_WORKS, ModBlocks.CHIP_FAB,
                    ModBlocks.CASE_TUMBLER, ModBlocks.MAGAZINE_LOADER)) {
                // Each machine is shown idle, then active, then active from behind. The boolean at
                // index 2 becomes the ACTIVE block state.
                GALLERY_STEPS.add(new Object[]{"block", b, false});
                GALLERY_STEPS.add(new Object[]{"block", b, true});
                GALLERY_STEPS.add(new Object[]{"blockback", b, true});
            }
            for (var item : SHOWCASE) {
                GALLERY_STEPS.add(new Object[]{"hand", item});
            }
            // Full magazines of each size in hand.
            for (Object[] m : List.of(
                    new Object[]{"9mm", 15, "magazine_pistol"},
                    new Object[]{"9mm", 30, "magazine_smg"},
                    new Object[]{"556x45", 30, "magazine_rifle"},
                    new Object[]{"556x45", 75, "magazine_box"},
                    new Object[]{"338", 5, "magazine_marksman"},
                    new Object[]{"12g", 8, "magazine_shotgun"})) {
                // A supplier, not a stack, so every run of the step puts a freshly built stack
                // into slot 0.
                java.util.function.Supplier<net.minecraft.world.item.ItemStack> mag = () ->
                        com.selrino.magazine.MagazineItem.create(
                                new com.selrino.magazine.MagazineContents(classAmmo((String) m[0]),
                                        (int) m[1], (int) m[1]));
                GALLERY_STEPS.add(new Object[]{"stack", mag, m[2]});
            }
            // Steps with null at index 1 are driven by their kind alone.
            GALLERY_STEPS.add(new Object[]{"eggs", null});
            GALLERY_STEPS.add(new Object[]{"inv", null});
            GALLERY_STEPS.add(new Object[]{"drop", null});
            GALLERY_STEPS.add(new Object[]{"items", null});
            GALLERY_STEPS.add(new Object[]{"dropitems", null});
            // The pouch pickup switch, off then on.
            GALLERY_STEPS.add(new Object[]{"pickupswitch", null});
            // The machine energy tooltip.
            GALLERY_STEPS.add(new Object[]{"energytip", null});
            // A machine above the player, seen from below.
            GALLERY_STEPS.add(new Object[]{"blockunder", null});
            // A rifle ammo belt holding 250 rounds, shown in hand under the label "ammo_belt".
            GALLERY_STEPS.add(new Object[]{"stack", (java.util.function.Supplier<net.minecraft.world.item.ItemStack>)
                    () -> com.selrino.magazine.AmmoBeltItem.create(
                            com.selrino.ammo.AmmoClass.RIFLE.ammoId(), 250), "ammo_belt"});
            GALLERY_STEPS.add(new Object[]{"pouchinv", null});
            // The manual on the ammo belt's chapter, scrolled down and back.
            GALLERY_STEPS.add(new Object[]{"manual", null});
            // The manual's scene, zoomed in.
            GALLERY_STEPS.add(new Object[]{"manualzoom", null});
            // First-person drone view: controller screen, enter, fly, exit.
            GALLERY_STEPS.add(new Object[]{"dronecam", null});
            GALLERY_STEPS.add(new Object[]{"overlay", ModBlocks.AMMO_PRESS, true});
            GALLERY_STEPS.add(new Object[]{"blockside", ModBlocks.AMMO_PRESS, true, "west"});
            GALLERY_STEPS.add(new Object[]{"blockside", ModBlocks.AMMO_PRESS, true, "east"});
            // Four press screens at GUI scales 1 to 4. The chip fab entries carry the block at
            // index 2, which both picks the block and changes the screenshot suffix.
            for (int scale : List.of(1, 2, 3, 4)) {
                GALLERY_STEPS.add(new Object[]{"guiscale", scale});
            }
            // The chip fab's screen at two of the scales as well.
            GALLERY_STEPS.add(new Object[]{"guiscale", 2, ModBlocks.CHIP_FAB});
            GALLERY_STEPS.add(new Object[]{"guiscale", 3, ModBlocks.CHIP_FAB});
            GALLERY_STEPS.add(new Object[]{"dropammo", null});
            for (var b : List.of(ModBlocks.AMMO_PRESS, ModBlocks.MATERIAL_WORKS, ModBlocks.CHIP_FAB,
                    ModBlocks.CASE_TUMBLER, ModBlocks.MAGAZINE_LOADER)) {
                // animprep places the active machine and the close camera. The anim step that
                // follows skips phase-0 setup, so the same running machine is filmed.
                GALLERY_STEPS.add(new Object[]{"animprep", b, true});
                // Eight frames of the running machine.
                GALLERY_STEPS.add(new Object[]{"anim", b, true});
            }
            // Holding and tapping a key over an inventory slot.
            GALLERY_STEPS.add(new Object[]{"hold", null});
            GALLERY_STEPS.add(new Object[]{"tap", null});
            // Reload paths, each checked at the end of its two waiting steps.
            for (String mode : List.of("speedloader", "creative", "inventory", "pouch", "ak")) {
                // Each mode takes three steps, 90 ticks: setup and the R press in "reload", then
                // two wait steps. reloadProbe only checks on the last tick of reloadwait2.
                GALLERY_STEPS.add(new Object[]{"reload", mode});
                GALLERY_STEPS.add(new Object[]{"reloadwait", mode});
                GALLERY_STEPS.add(new Object[]{"reloadwait2", mode});
            }
            // The minigun: an empty gun, a rifle belt and loose rifle rounds.
            GALLERY_STEPS.add(new Object[]{"minigun", null});
            GALLERY_STEPS.add(new Object[]{"minigunfire", null});
            // The recipe book and pouch tabs on a survival inventory.
            GALLERY_STEPS.add(new Object[]{"tabs", null});
            // A comma-separated list of kinds to keep. For example, -Dselrino.galleryOnly=mob,tabs
            // runs only the front mob shots and the tabs step. Matching is exact, without
            // trimming, and a kind kept without its partner steps (such as reload without
            // reloadwait2) never reaches its check.
            String only = System.getProperty("selrino.galleryOnly", "");
            if (!only.isBlank()) {
                java.util.Set<String> keep = new java.util.HashSet<>(List.of(only.split(",")));
                GALLERY_STEPS.removeIf(s -> !keep.contains((String) s[0]));
            }
            // Returns so that tick 60 does not also run step logic.
            return;
        }
        // Ticks 61 to 99 only give the server setup time to apply.
        if (ticks < 100) {
            return;
        }
        // Step index and phase within the step. For example, tick 175 gives step 2, phase 15.
        int step = (ticks - 100) / 30;
        int phase = (ticks - 100) % 30;
        if (step >= GALLERY_STEPS.size()) {
            // Once every step has run, the client stops at phase 0 of the first step past the end.
            if (phase == 0) {
                SelriNo.LOGGER.info("AUTOTEST gallery done");
                mc.stop();
            }
            return;
        }
        Object[] s = GALLERY_STEPS.get(step);
        // The holder's id path for screenshot names. Machine blocks and entities give their path;
        // any index 1 that is not a DeferredHolder, such as a string, null or a plain supplier,
        // gives "?".
        String name = s[1] instanceof DeferredHolder<?, ?> h ? h.getId().getPath() : "?";
        if (phase == 0) {
            // Phase 0 builds each step's scene on the server. Later phases run on the client
            // below.
            server(mc, sp -> {
                // These steps keep the stage the step before them set up.
                if (s[0].equals("anim") || s[0].equals("reloadwait") || s[0].equals("reloadwait2")
                        || s[0].equals("minigunfire")) {
                    return;
                }
                ServerLevel level = sp.serverLevel();
                // Clears mobs, the stage block at four north and dropped items within 32 blocks.
                // Slot 0 is emptied and selected, so each step starts from the same bare scene.
                level.getEntitiesOfClass(Mob.class, sp.getBoundingBox().inflate(32.0))
                        .forEach(net.minecraft.world.entity.Entity::discard);
                BlockPos stage = origin.north(4);
                level.setBlock(stage, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                        sp.getBoundingBox().inflate(32.0)).forEach(net.minecraft.world.entity.Entity::discard);
                sp.getInventory().setItem(0, net.minecraft.world.item.ItemStack.EMPTY);
                // Changing the selected slot on the server does not sync by itself, hence the
                // packet below.
                sp.getInventory().selected = 0;
                // Tell the client the first hotbar slot is selected.
                sp.connection.send(new net.minecraft.network.protocol.game
                        .ClientboundSetCarriedItemPacket(0));
                switch ((String) s[0]) {
                    case "mob", "mobside" -> {
                        DeferredHolder<net.minecraft.world.entity.EntityType<?>,
                                ? extends net.minecraft.world.entity.EntityType<? extends Mob>> h =
                                (DeferredHolder) s[1];
                        // Created unspawned, so it can be placed, initialised and frozen before it
                        // joins the level.
                        Mob mob = h.get().create(level);
                        // The big machines stand further back.
                        boolean big = h == ModEntities.IRON_COLOSSUS || h == ModEntities.COMBAT_WALKER;
                        // Regular mobs stand four blocks north of origin, and the two big machines
                        // seven.
                        BlockPos at = origin.north(big ? 7 : 4);
                        if (mob instanceof com.selrino.mob.tactical.MachineMobs.Drone) {
                            at = at.above(2);
                        }
                        // Zombies are shown at night, everything else by day.
                        level.setDayTime(mob instanceof net.minecraft.world.entity.monster.Zombie
                                ? 18000L : 6000L);
                        // Yaw 0 faces south, toward the player at origin.
                        mob.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0F, 0.0F);
                        // Runs the type's spawn initialisation (for vanilla mobs this picks
                        // equipment) with COMMAND as the spawn reason, before the AI is switched
                        // off.
                        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at),
                                net.minecraft.world.entity.MobSpawnType.COMMAND, null);
                        // Without AI the mob keeps the yaw set here. Head and body rotation are
                        // set as well, since a mob renders those separately from its yaw.
                        mob.setNoAi(true);
                        mob.setYHeadRot(0.0F);
                        mob.yBodyRot = 0.0F;
                        // Owned units other than FPV drones get a gun mounted.
                        if (mob instanceof com.selrino.companion.OwnedUnit
                                && !(mob instanceof com.selrino.companion.FpvDrone)) {
                            // Mounts a TACZ gun: m249 on player turrets, uzi on other owned units.
                            com.selrino.companion.UnitLogic.mountGun(mob,
                                    com.tacz.guns.api.item.builder.GunItemBuilder.create()
                                            .setId(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                                                    "tacz", mob instanceof com.selrino.companion
                                                            .PlayerTurret ? "m249" : "uzi")).build());
                        }
                        // Added first, then every mob in range that still has AI is removed, such
                        // as any that appeared during initialisation. The posed mob survives
                        // because its AI is off.
                        level.addFreshEntity(mob);
                        // Remove anything that still has AI, so only the posed mob is in the shot.
                        level.getEntitiesOfClass(Mob.class, sp.getBoundingBox().inflate(32.0),
                                m -> !m.isNoAi()).forEach(net.minecraft.world.entity.Entity::discard);
                        if (s[0].equals("mobside")) {
                            // The side view stands east of the mob and faces west (yaw 90). Big
                            // machines get 5.5 blocks of distance, a 0.6-block raise and a level
                            // view; other mobs get 2.6 blocks and a pitch of 12.
                            double dx = big ? 5.5 : 2.6;
                            sp.connection.teleport(at.getX() + 0.5 + dx,
                                    origin.getY() + (big ? 0.6 : 0), at.getZ() + 0.5, 90.0F, big ? 0.0F : 12.0F);
                        } else {
                            // The front view stands at origin facing north (yaw 180). The big
                            // machines get a negative pitch so the camera looks up at them.
                            sp.connection.teleport(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5, 180.0F,
                                    big ? -8.0F : 5.0F);
                        }
                    }
                    case "block", "blockback", "animprep" -> {
                        // The block comes from the holder at index 1, and index 2 holds the ACTIVE
                        // flag.
                        DeferredBlock<?> h = (DeferredBlock) s[1];
                        net.minecraft.world.level.block.state.properties.DirectionProperty face =
                                net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;
                        // The machine faces south, toward the player. UPDATE_ALL updates
                        // neighbours and sends the change to clients.
                        level.setBlock(stage, h.get().defaultBlockState().setValue(face, Direction.SOUTH)
                                .setValue(com.selrino.machine.MachineBlock.ACTIVE, (boolean) s[2]), Block.UPDATE_ALL);
                        // Only active machines are stocked, so they have inputs to show while
                        // running.
                        if ((boolean) s[2]) {
                            fillForWork(level.getBlockEntity(stage));
                        }
                        if (s[0].equals("animprep")) {
                            // animprep stands close, east of the stage and facing north-west.
                            // blockback stands north of the machine, behind its south-facing
                            // front, looking south-east. The default spot is south-east of the
                            // stage looking north-west.
                            sp.connection.teleport(origin.getX() + 1.25, origin.getY() + 0.15,
                                    origin.getZ() - 2.25, 145.0F, 34.0F);
                        } else if (s[0].equals("blockback")) {
                            sp.connection.teleport(origin.getX() - 0.4, origin.getY() + 0.2,
                                    origin.getZ() - 5.4, -35.0F, 30.0F);
                        } else {
                            sp.connection.teleport(origin.getX() + 1.7, origin.getY() + 0.6,
                                    origin.getZ() - 1.6, 150.0F, 28.0F);
                        }
                    }
                    case "stack" -> {
                        java.util.function.Supplier<net.minecraft.world.item.ItemStack> stack =
                                (java.util.function.Supplier) s[1];
                        // The supplier builds a new stack each time, placed in the already
                        // selected slot 0.
                        sp.getInventory().setItem(0, stack.get());
                        sp.connection.teleport(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5, 180.0F, 20.0F);
                    }
                    case "eggs" -> {
                        // Every spawn egg of the mod, from the first inventory slot on.
                        int slot = 9;
                        for (var entry : ModItems.ITEMS.getEntries()) {
                            if (entry.get() instanceof net.minecraft.world.item.SpawnEggItem) {
                                sp.getInventory().setItem(slot++,
                                        new net.minecraft.world.item.ItemStack(entry.get()));
                            }
                        }
                    }
                    case "inv" -> {
                        // Starts from 30 cartridges of every AmmoVariant for each of three
                        // calibres, then adds magazines and items after them.
                        sp.getInventory().clearContent();
                        // Every variant of three calibres.
                        int slot = 9;
                        for (String cal : List.of("9mm", "556x45", "12g")) {
                            for (AmmoVariant v : AmmoVariant.values()) {
                                sp.getInventory().setItem(slot++,
                                        AmmoVariants.cartridges(classAmmo(cal), v, 30));
                            }
                        }
                        // Half-filled magazines of each size.
                        for (Object[] spec : List.of(new Object[]{"9mm", 15}, new Object[]{"45acp", 15},
                                new Object[]{"9mm", 30}, new Object[]{"556x45", 30}, new Object[]{"762x39", 30},
                                new Object[]{"556x45", 75}, new Object[]{"338", 5}, new Object[]{"12g", 8})) {
                            // Half capacity by integer division. For example, a 15-round magazine
                            // gets 7 rounds and a 75-round box gets 37.
                            sp.getInventory().setItem(slot++, com.selrino.magazine.MagazineItem.create(
                                    new com.selrino.magazine.MagazineContents(classAmmo((String) spec[0]),
                                            (int) spec[1], ((int) spec[1]) / 2)));
                        }
                        // Three empty magazines in one stack.
                        sp.getInventory().setItem(slot++, com.selrino.magazine
                                .MagazineItem.create(com.selrino.magazine.MagazineItem
                                        .neutralIfEmpty(new com.selrino.magazine.MagazineContents(
                                                com.selrino.ammo.AmmoClass.PISTOL.ammoId(), 15, 0))).copyWithCount(3));
                        // An extended magazine.
                        sp.getInventory().setItem(slot++, com.selrino.magazine.MagazineItem.create(
                                new com.selrino.magazine.MagazineContents(
                                        com.selrino.ammo.AmmoClass.PISTOL.ammoId(), 15, 15)
                                        .extended().withRounds(24)));
                        // Machine blocks, the pouch and the manual follow the magazines.
                        for (var item : List.of(ModItems.AMMO_PRESS, ModItems.MATERIAL_WORKS,
                                ModItems.CASE_TUMBLER, ModItems.MAGAZINE_LOADER, ModItems.AMMO_POUCH,
                                ModItems.FIELD_MANUAL)) {
                            sp.getInventory().setItem(slot++, new net.minecraft.world.item.ItemStack(item.get()));
                        }
                        for (Item it : List.of(
                                ModItems.SPRING.get(), ModItems.SNIPER_CASING.get(),
                                com.selrino.registry.Companions.COMBAT_DRONE.get(),
                                com.selrino.registry.Companions.SENTRY_TURRET_KIT.get(),
                                com.selrino.registry.Companions.DRONE_CONTROLLER.get())) {
                            // The last items are only placed while slots remain below
                            // Inventory.INVENTORY_SIZE (36). Items that do not fit are skipped.
                            if (slot < Inventory.INVENTORY_SIZE) {
                                sp.getInventory().setItem(slot++, new net.minecraft.world.item.ItemStack(it));
                            }
                        }
                    }
                    case "reload" -> {
                        // Each mode ends with its gun in slot 0, selected and synced, and the
                        // player at origin facing north. The R key is pressed later, in
                        // reloadProbe at phase 16.
                        String mode = (String) s[1];
                        sp.setGameMode(GameType.SURVIVAL);
                        sp.getInventory().clearContent();
                        AmmoPouch pouch = AmmoPouch.of(sp);
                        // Both the inventory and the pouch start empty, so each mode's check sees
                        // only the items placed here.
                        for (int i = 0; i < pouch.getSlots(); i++) {
                            pouch.setStackInSlot(i, net.minecraft.world.item.ItemStack.EMPTY);
                        }
                        net.minecraft.world.item.ItemStack gun;
                        if (mode.equals("creative")) {
                            // An empty Glock in creative mode with no magazine anywhere. The check
                            // expects the reload to fill it anyway.
                            sp.setGameMode(GameType.CREATIVE);
                            gun = com.tacz.guns.api.item.builder.GunItemBuilder.create()
                                    .setId(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("tacz", "glock_17"))
                                    .setAmmoCount(0).build();
                        } else if (mode.equals("speedloader")) {
                            // An empty revolver, a full speedloader and loose rounds.
                            gun = com.tacz.guns.api.item.builder.GunItemBuilder.create()
                                    .setId(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("tacz", "taurus943"))
                                    .setAmmoCount(0).build();
                            // The check expects the revolver to end with 8 rounds, the speedloader
                            // with 0, and the 30 loose rounds untouched.
                            sp.getInventory().setItem(9, com.selrino.magazine.SpeedloaderItem.create(
                                    new com.selrino.magazine.MagazineContents(
                                            com.selrino.ammo.AmmoClass.PISTOL.ammoId(), 8, 8)));
                            sp.getInventory().setItem(10, AmmoVariants.cartridges(
                                    com.selrino.ammo.AmmoClass.PISTOL.ammoId(),
                                    com.selrino.ammo.AmmoVariant.STANDARD, 30));
                        } else if (mode.equals("ak")) {
                            // An empty rifle and a full magazine of the size it takes.
                            gun = com.tacz.guns.api.item.builder.GunItemBuilder.create()
                                    .setId(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("tacz", "ak47"))
                                    .setAmmoCount(0).build();
                            // The magazine is built at the size MagazineSizes gives for the rifle
                            // class, full. The check expects the rifle to end with 30.
                            int size = com.selrino.magazine.MagazineSizes.sizeFor(
                                    com.selrino.ammo.AmmoClass.RIFLE.ammoId(), 30);
                            sp.getInventory().setItem(9, com.selrino.magazine.MagazineItem.create(
                                    new com.selrino.magazine.MagazineContents(
                                            com.selrino.ammo.AmmoClass.RIFLE.ammoId(), size, size)));
                        } else {
                            // The Glock holds 5 rounds and has an inserted 15-round magazine
                            // record. After reloading, the check expects 16 or 17 counted rounds
                            // and a returned magazine holding 5.
                            gun = com.tacz.guns.api.item.builder.GunItemBuilder.create()
                                    .setId(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("tacz", "glock_17"))
                                    .setAmmoCount(5).build();
                            com.selrino.magazine.InsertedMagazine.set(gun,
                                    new com.selrino.magazine.MagazineContents(
                                            com.selrino.ammo.AmmoClass.PISTOL.ammoId(), 15, 0));
                            net.minecraft.world.item.ItemStack full = com.selrino.magazine.MagazineItem.create(
                                    new com.selrino.magazine.MagazineContents(
                                            com.selrino.ammo.AmmoClass.PISTOL.ammoId(), 15, 15));
                            if (mode.equals("pouch")) {
                                // The pouch mode unlocks the pouch and puts the full magazine in
                                // pouch slot 0; the inventory mode puts it in slot 9. The slot
                                // check later requires that source slot to be empty.
                                PouchAccess.unlock(sp);
                                pouch.setStackInSlot(0, full);
                            } else {
                                sp.getInventory().setItem(9, full);
                            }
                        }
                        sp.getInventory().setItem(0, gun);
                        sp.getInventory().selected = 0;
                        sp.connection.send(new net.minecraft.network.protocol.game
                                .ClientboundSetCarriedItemPacket(0));
                        sp.connection.teleport(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5, 180.0F, 10.0F);
                    }
                    case "drop" -> {
                        sp.getInventory().clearContent();
                        // Eight mixed stacks thrown from 2.2 blocks up, north of the player, so
                        // they fall and settle under item physics.
                        List<net.minecraft.world.item.ItemStack> drops = List.of(
                                new net.minecraft.world.item.ItemStack(ModItems.FIRED_PISTOL_CASING.get(), 5),
                                new net.minecraft.world.item.ItemStack(ModItems.RIFLE_CASING.get(), 3),
                                com.selrino.magazine.MagazineItem.create(
                                        new com.selrino.magazine.MagazineContents(
                                                com.selrino.ammo.AmmoClass.RIFLE.ammoId(), 30, 30)),
                                AmmoVariants.cartridges(com.selrino.ammo.AmmoClass.PISTOL.ammoId(),
                                        com.selrino.ammo.AmmoVariant.ARMOR_PIERCING, 20),
                                new net.minecraft.world.item.ItemStack(ModItems.BRASS_INGOT.get(), 4),
                                new net.minecraft.world.item.ItemStack(ModItems.AMMO_PRESS.get()),
                                new net.minecraft.world.item.ItemStack(ModItems.FIELD_MANUAL.get()),
                                new net.minecraft.world.item.ItemStack(ModItems.SHOTGUN_HULL.get(), 6));
                        for (int k = 0; k < drops.size(); k++) {
                            // Four columns and two rows. For k = 5, ox = 0.55 - 0.8 = -0.25 and oz
                            // = 0.7 - 0.3 = 0.4. The sideways velocity cycles -0.05, 0, 0.05 with
                            // k.
                            double ox = (k % 4) * 0.55 - 0.8;
                            double oz = (k / 4) * 0.7 - 0.3;
                            level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level,
                                    origin.getX() + 0.5 + ox, origin.getY() + 2.2, origin.getZ() - 2.5 + oz,
                                    drops.get(k), (k % 3 - 1) * 0.05, 0.1, 0.02));
                        }
                        sp.connection.teleport(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.6, 180.0F, 38.0F);
                    }
                    case "items" -> {
                        showcaseItems(sp);
                        sp.connection.teleport(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5, 180.0F, 20.0F);
                    }
                    // Twelve items in rows of four, 0.6 apart, each row further north. For
                    // example, k = 5 lands at x - 0.3 and z - 2.0 relative to origin.
                    case "dropitems" -> {
                        // Casings, parts and brass on the ground in rows of four.
                        sp.getInventory().clearContent();
                        List<DeferredItem<? extends Item>> ground = List.of(
                                ModItems.PISTOL_CASING, ModItems.RIFLE_CASING, ModItems.SNIPER_CASING,
                                ModItems.SHOTGUN_HULL, ModItems.FIRED_PISTOL_CASING, ModItems.FIRED_RIFLE_CASING,
                                ModItems.FIRED_SNIPER_CASING, ModItems.FIRED_SHOTGUN_HULL,
                                ModItems.SPRING, ModItems.BRASS_INGOT, ModItems.BRASS_SHEET,
                                ModItems.CASING_SCRAP);
                        for (int k = 0; k < ground.size(); k++) {
                            net.minecraft.world.entity.item.ItemEntity e =
                                    new net.minecraft.world.entity.item.ItemEntity(level,
                                            origin.getX() - 0.9 + (k % 4) * 0.6, origin.getY() + 0.05,
                                            origin.getZ() - 1.4 - (k / 4) * 0.6,
                                            new net.minecraft.world.item.ItemStack(ground.get(k).get()), 0, 0, 0);
                            // The items can never be picked up, so the player standing nearby
                            // cannot collect them before the screenshot.
                            e.setNeverPickUp();
                            level.addFreshEntity(e);
                        }
                        sp.connection.teleport(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.4, 180.0F, 50.0F);
                    }
                    case "hold", "tap" -> {
                        sp.getInventory().clearContent();
                        // Slot 9 maps to menu slot 9 of the player inventory screen, which
                        // realInput hovers before posting the key.
                        sp.getInventory().setItem(9, new net.minecraft.world.item.ItemStack(
                                ModItems.PISTOL_CASING.get(), 32));
                        sp.getInventory().setItem(10, new net.minecraft.world.item.ItemStack(
                                ModItems.AMMO_PRESS.get()));
                    }
                    case "pouchinv" -> {
                        sp.getInventory().clearContent();
                        PouchAccess.unlock(sp);
                        // Five pouch slots get a full and a partly loaded magazine, a belt, loose
                        // rounds and fired casings, so the pouch view has a varied grid.
                        AmmoPouch pouch = AmmoPouch.of(sp);
                        pouch.setStackInSlot(0, com.selrino.magazine.MagazineItem.create(
                                new com.selrino.magazine.MagazineContents(
                                        com.selrino.ammo.AmmoClass.PISTOL.ammoId(), 15, 15)));
                        pouch.setStackInSlot(1, com.selrino.magazine.MagazineItem.create(
                                new com.selrino.magazine.MagazineContents(
                                        com.selrino.ammo.AmmoClass.RIFLE.ammoId(), 30, 12)));
                        pouch.setStackInSlot(2, com.selrino.magazine.AmmoBeltItem.create(
                                com.selrino.ammo.AmmoClass.RIFLE.ammoId(), 180));
                        pouch.setStackInSlot(3, AmmoVariants.cartridges(
                                com.selrino.ammo.AmmoClass.PISTOL.ammoId(),
                                com.selrino.ammo.AmmoVariant.STANDARD, 48));
                        pouch.setStackInSlot(4, new net.minecraft.world.item.ItemStack(
                                ModItems.FIRED_PISTOL_CASING.get(), 23));
                        sp.getInventory().setItem(9, new net.minecraft.world.item.ItemStack(
                                ModItems.AMMO_PRESS.get()));
                        sp.getInventory().setItem(10, new net.minecraft.world.item.ItemStack(
                                ModItems.FIELD_MANUAL.get()));
                    }
                    case "minigun" -> {
                        // An empty minigun, with a belt and loose rifle rounds in the inventory.
                        sp.setGameMode(GameType.SURVIVAL);
                        // Clears both the inventory and the pouch, so the belt in slot 9 and the
                        // 64 rounds in slot 10 are the only ammo the minigun can draw.
                        sp.getInventory().clearContent();
                        AmmoPouch pouch = AmmoPouch.of(sp);
                        for (int i = 0; i < pouch.getSlots(); i++) {
                            pouch.setStackInSlot(i, net.minecraft.world.item.ItemStack.EMPTY);
                        }
                        sp.getInventory().setItem(0, com.tacz.guns.api.item.builder.GunItemBuilder.create()
                                .setId(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("tacz", "minigun"))
                                .setAmmoCount(0).build());
                        sp.getInventory().setItem(9, com.selrino.magazine.AmmoBeltItem.create(
                                com.selrino.ammo.AmmoClass.RIFLE.ammoId(), 60));
                        sp.getInventory().setItem(10, com.selrino.ammo.AmmoVariants.cartridges(
                                com.selrino.ammo.AmmoClass.RIFLE.ammoId(),
                                com.selrino.ammo.AmmoVariant.STANDARD, 64));
                        // The gun stays in slot 0, selected and synced, since minigunProbe shoots
                        // from the client's held item.
                        sp.getInventory().selected = 0;
                        sp.connection.send(new net.minecraft.network.protocol.game
                                .ClientboundSetCarriedItemPacket(0));
                        sp.connection.teleport(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5,
                                180.0F, 0.0F);
                    }
                    case "dronecam" -> {
                        sp.setGameMode(GameType.SURVIVAL);
                        sp.getInventory().clearContent();
                        // A drone owned by the player, guarding its spot with a gun mounted.
                        com.selrino.companion.PlayerDrone drone =
                                com.selrino.registry.Companions.PLAYER_DRONE.get().create(level);
                        // The drone hovers two blocks above the stage spot, in front of the
                        // player.
                        BlockPos at = origin.north(4).above(2);
                        drone.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 180.0F, 0.0F);
                        // Owner, guard mode and guard position are set on the unit state directly,
                        // before the drone is added.
                        drone.unitState().owner = sp.getUUID();
                        drone.unitState().mode = com.selrino.companion.OwnedUnit.Mode.GUARD;
                        drone.unitState().guardPos = at;
                        com.selrino.companion.UnitLogic.mountGun(drone,
                                com.tacz.guns.api.item.builder.GunItemBuilder.create()
                                        .setId(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("tacz", "uzi")).build());
                        level.addFreshEntity(drone);
                        // Written on the server thread and read by droneCamProbe on the client
                        // thread to find the drone again by UUID.
                        droneCamId = drone.getUUID();
                        // And a controller linked to it in hand, for the screen step.
                        net.minecraft.world.item.ItemStack controller =
                                new net.minecraft.world.item.ItemStack(
                                        com.selrino.registry.Companions.DRONE_CONTROLLER.get());
                        // Linked so the controller screen has exactly one entry, which the
                        // phase-14 check expects.
                        com.selrino.companion.DroneControllerItem.link(controller, drone);
                        sp.getInventory().setItem(0, controller);
                        sp.getInventory().selected = 0;
                        sp.connection.teleport(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5, 180.0F, 10.0F);
                    }
                    case "tabs" -> {
                        // A survival inventory with something to craft and something in the pouch view.
                        sp.setGameMode(GameType.SURVIVAL);
                        sp.getInventory().clearContent();
                        PouchAccess.unlock(sp);
                        // Planks in the inventory give the crafting view and the recipe book
                        // something to show.
                        sp.getInventory().setItem(9, new net.minecraft.world.item.ItemStack(
                                net.minecraft.world.item.Items.OAK_PLANKS, 8));
                        sp.getInventory().setItem(10, new net.minecraft.world.item.ItemStack(
                                ModItems.AMMO_PRESS.get()));
                    }
                    case "dropammo" -> {
                        sp.getInventory().clearContent();
                        // Seven cartridge stacks of different classes, variants and counts, for
                        // the cartridge model and count shot.
                        List<net.minecraft.world.item.ItemStack> drops = List.of(
                                AmmoVariants.cartridges(com.selrino.ammo.AmmoClass.PISTOL.ammoId(),
                                        com.selrino.ammo.AmmoVariant.STANDARD, 3),
                                AmmoVariants.cartridges(com.selrino.ammo.AmmoClass.RIFLE.ammoId(),
                                        com.selrino.ammo.AmmoVariant.ARMOR_PIERCING, 12),
                                AmmoVariants.cartridges(com.selrino.ammo.AmmoClass.SHOTGUN.ammoId(),
                                        com.selrino.ammo.AmmoVariant.INCENDIARY, 30),
                                AmmoVariants.cartridges(com.selrino.ammo.AmmoClass.RIFLE.ammoId(),
                                        com.selrino.ammo.AmmoVariant.MATCH, 1),
                                AmmoVariants.cartridges(com.selrino.ammo.AmmoClass.PISTOL.ammoId(),
                                        com.selrino.ammo.AmmoVariant.STANDARD, 40),
                                AmmoVariants.cartridges(com.selrino.ammo.AmmoClass.RIFLE.ammoId(),
                                        com.selrino.ammo.AmmoVariant.INCENDIARY, 8),
                                AmmoVariants.cartridges(com.selrino.ammo.AmmoClass.PISTOL.ammoId(),
                                        com.selrino.ammo.AmmoVariant.BLANK, 30));
                        // Three per row in front of the player.
                        for (int k = 0; k < drops.size(); k++) {
                            // Three per row, 0.45 apart. For example, k = 4 gives ox = 0 and oz =
                            // 0.25. A small upward velocity lets each stack drop onto the ground.
                            double ox = (k % 3) * 0.45 - 0.45;
                            double oz = (k / 3) * 0.5 - 0.25;
                            level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level,
                                    origin.getX() + 0.5 + ox, origin.getY() + 0.6,
                                    origin.getZ() - 1.6 + oz, drops.get(k), 0, 0.05, 0));
                        }
                        sp.connection.teleport(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.2,
                                180.0F, 52.0F);
                    }
                    case "overlay", "guiscale" -> {
                        net.minecraft.world.level.block.state.properties.DirectionProperty face =
                                net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;
                        // The block is chosen from index 2 if it is a block (chip fab guiscale
                        // steps), else from index 1 if it is a block (overlay), else the press
                        // (plain guiscale, whose index 1 is the scale number).
                        DeferredBlock<? extends net.minecraft.world.level.block.Block> guiBlock =
                                s.length > 2 && s[2] instanceof DeferredBlock ? (DeferredBlock) s[2]
                                        : s[1] instanceof DeferredBlock ? (DeferredBlock) s[1]
                                        : ModBlocks.AMMO_PRESS;
                        level.setBlock(stage, guiBlock.get().defaultBlockState()
                                .setValue(face, Direction.SOUTH)
                                .setValue(com.selrino.machine.MachineBlock.ACTIVE, true), Block.UPDATE_ALL);
                        // Stocked so the machine is running when its screen or overlay is shown.
                        fillForWork(level.getBlockEntity(stage));
                        sp.connection.teleport(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5, 180.0F, 17.5F);
                    }
                    case "manual", "manualzoom" -> {
                        // The manual steps only need the player in place; the screens open on the
                        // client in screenProbe.
                        sp.connection.teleport(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5, 180.0F, 10.0F);
                    }
                    case "blockside" -> {
                        net.minecraft.world.level.block.state.properties.DirectionProperty face =
                                net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;
                        level.setBlock(stage, ModBlocks.AMMO_PRESS.get().defaultBlockState()
                                .setValue(face, Direction.SOUTH)
                                .setValue(com.selrino.machine.MachineBlock.ACTIVE, true), Block.UPDATE_ALL);
                        fillForWork(level.getBlockEntity(stage));
                        // Stand beside the press on the given side and look down at it.
                        boolean west = s[3].equals("west");
                        // On the west side the player stands 1.6 blocks west and faces east (yaw
                        // -90); on the east side, 1.6 east facing west (yaw 90).
                        sp.connection.teleport(stage.getX() + 0.5 + (west ? -1.6 : 1.6),
                                stage.getY() - 0.1, stage.getZ() + 0.5, west ? -90.0F : 90.0F, 40.0F);
                    }
                    default -> {
                        // Used by the hand steps, whose index 1 is an item supplier. A fresh
                        // single stack goes into slot 0.
                        java.util.function.Supplier<? extends net.minecraft.world.item.Item> item =
                                (java.util.function.Supplier) s[1];
                        sp.getInventory().setItem(0, new net.minecraft.world.item.ItemStack(item.get()));
                        sp.connection.teleport(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5, 180.0F, 20.0F);
                    }
                }
            });
        } else if (s[0].equals("anim")) {
            // Eight frames, one every third tick.
            if (phase >= 2 && phase <= 23 && (phase - 2) % 3 == 0) {
                // Frames are shot at phases 2, 5, 8 and so on up to 23, numbered 0 to 7 by (phase
                // - 2) / 3.
                shot(mc, "gallery_anim_" + name + "_" + ((phase - 2) / 3));
            }
        } else if (s[0].equals("hold") || s[0].equals("tap")) {
            realInput(mc, (String) s[0], phase);
        } else if (s[0].equals("reload") || s[0].equals("reloadwait") || s[0].equals("reloadwait2")) {
            // Receives the kind as well as the mode, because timing and key presses happen in
            // "reload" and the checks in "reloadwait2".
            reloadProbe(mc, (String) s[0], (String) s[1], phase);
        } else if (s[0].equals("pickupswitch")) {
            pickupSwitchProbe(mc, phase);
        } else if (s[0].equals("energytip")) {
            energyTipProbe(mc, phase);
        } else if (s[0].equals("blockunder")) {
            // A press three blocks up, with the player looking up at it.
            if (phase == 2) {
                // The press sits three blocks up, outside the stage spot that phase 0 clears, so
                // it is removed here at phase 26.
                server(mc, sp -> {
                    BlockPos at = origin.north(3).above(3);
                    sp.serverLevel().setBlock(at, ModBlocks.AMMO_PRESS.get().defaultBlockState(), Block.UPDATE_ALL);
                    sp.getInventory().clearContent();
                    sp.connection.teleport(origin.getX() + 0.5, origin.getY(), origin.getZ() - 0.6,
                            180.0F, -42.0F);
                });
            }
            if (phase == 20) {
                shot(mc, "gallery_blockunder_ammo_press");
            }
            if (phase == 26) {
                server(mc, sp -> sp.serverLevel().setBlock(
                        origin.north(3).above(3), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL));
            }
        } else if (s[0].equals("tabs")) {
            tabsProbe(mc, phase);
        } else if (s[0].equals("dronecam")) {
            droneCamProbe(mc, phase);
        } else if (s[0].equals("minigun") || s[0].equals("minigunfire")) {
            minigunProbe(mc, (String) s[0], phase);
        } else if (s[0].equals("pouchinv") || s[0].equals("manual") || s[0].equals("manualzoom")
                || s[0].equals("overlay") || s[0].equals("guiscale") || s[0].equals("blockside")) {
            screenProbe(mc, s, phase);
        } else if (phase == 8 && (s[0].equals("eggs") || s[0].equals("inv") || s[0].equals("items"))) {
            // eggs, inv and items open the inventory at phase 8. The shot comes from the phase-24
            // branch below, and the screen closes at phase 28.
            mc.setScreen(new InventoryScreen(mc.player));
        } else if (phase == 12 && s[0].equals("inv") && mc.screen instanceof InventoryScreen inv) {
            // Calls LookupKey.preview on menu slot 13 of the open inventory with a value of 0.62;
            // phase 28 clears it with null and 0.
            LookupKey.preview(inv.getMenu().getSlot(13), 0.62F);
        } else if (phase == 24 && !s[0].equals("animprep")) {
            // Only active block and blockback steps get the _active suffix. For example, an active
            // press from the front becomes "gallery_block_<path>_active".
            String suffix = (s[0].equals("block") || s[0].equals("blockback")) && (boolean) s[2] ? "_active" : "";
            String id = switch ((String) s[0]) {
                case "stack" -> (String) s[2];
                case "eggs" -> "spawn_eggs";
                case "inv" -> "inventory_ammo";
                case "drop" -> "item_physics";
                case "items" -> "showcase";
                case "dropitems" -> "showcase_ground";
                case "dropammo" -> "cartridges";
                // Hand steps are named by the held item's registry path.
                case "hand" -> net.minecraft.core.registries.BuiltInRegistries.ITEM
                        .getKey(((java.util.function.Supplier<Item>) s[1]).get()).getPath();
                // mob, mobside and block steps use the holder path computed above.
                default -> name;
            };
            shot(mc, "gallery_" + s[0] + "_" + id + suffix);
        } else if (phase == 28 && (s[0].equals("eggs") || s[0].equals("inv") || s[0].equals("items"))) {
            LookupKey.preview(null, 0.0F);
            mc.setScreen(null);
        }
    }

    /** Posts real Windows input (W key, mouse move over slot 9) and checks what the screen does. */
    private static void realInput(Minecraft mc, String mode, int phase) {
        // Only Windows is handled, because the input is posted as Win32 messages to the game
        // window. On other platforms this step does nothing and logs no check.
        if (Util.getPlatform() != Util.OS.WINDOWS) {
            return;
        }
        switch (phase) {
            case 8 -> mc.setScreen(new InventoryScreen(mc.player));
            case 10 -> {
                if (mc.screen instanceof InventoryScreen inv) {
                    Slot slot = inv.getMenu().getSlot(9);
                    Window w = mc.getWindow();
                    // The slot centre in scaled GUI units: slots are 16 pixels wide, so +8 gives
                    // the centre. It is then converted to window pixels. For example, guiLeft 100
                    // with slot.x 8 gives gx = 116, which is 232 pixels at scale 2.
                    double gx = inv.getGuiLeft() + slot.x + 8;
                    double gy = inv.getGuiTop() + slot.y + 8;
                    int px = (int) (gx * w.getScreenWidth() / w.getGuiScaledWidth());
                    // A mouse-move message packs y into the high 16 bits of lParam and x into the
                    // low 16 bits. For example, px = 232 and py = 300 give (300 << 16) | 232.
                    int py = (int) (gy * w.getScreenHeight() / w.getGuiScaledHeight());
                    // WM_MOUSEMOVE to the slot's centre.
                    post(mc, User32.WM_MOUSEMOVE, 0L, (long) py << 16 | px & 0xffff);
                }
            }
            // WM_KEYDOWN for W.
            case 11 -> post(mc, User32.WM_KEYDOWN, 87L, 1114113L);
            default -> {
            }
        }
        if (mode.equals("hold")) {
            // In hold mode W stays down until phase 28. The screenshot at 18 shows the hold in
            // progress, and the check at 28 expects the manual to have opened.
            if (phase == 18) {
                shot(mc, "gallery_hold_progress");
            }
            if (phase == 28) {
                boolean opened = mc.screen instanceof FieldManualScreen;
                SelriNo.LOGGER.info("AUTOTEST check lookup_hold {} screen={}", opened ? "ok" : "FAIL",
                        mc.screen == null ? "none" : mc.screen.getClass().getSimpleName());
                shot(mc, "gallery_hold_opened");
            }
            if (phase == 28) {
                // Released after the check and screenshot, so the key stays held for the whole
                // measured hold.
                post(mc, User32.WM_KEYUP, 87L, 3222339585L);
            }
        } else {
            // In tap mode W is released four ticks after going down. The inventory must still be
            // open at phase 28.
            if (phase == 15) {
                post(mc, User32.WM_KEYUP, 87L, 3222339585L);
            }
            if (phase == 17) {
                shot(mc, "gallery_tap_released");
            }
            if (phase == 28) {
                boolean stayed = mc.screen instanceof InventoryScreen;
                SelriNo.LOGGER.info("AUTOTEST check lookup_tap {} screen={}", stayed ? "ok" : "FAIL",
                        mc.screen == null ? "none" : mc.screen.getClass().getSimpleName());
            }
        }
        if (phase == 29) {
            // Closes whatever screen remains, ready for the next step's phase 0.
            mc.setScreen(null);
        }
    }

    /**
     * Millisecond timestamp of the R press, or -1 while no reload is being timed. It gates the
     * timing checks on every tick of the three reload steps.
     */
    private static long reloadStart = -1L;
    /**
     * Time from the R press until the counted ammo first rose above reloadAmmoBefore; -1 until
     * then.
     */
    private static long reloadMs = -1L;
    /**
     * Time from the R press until the speedloader revolver held 8 rounds; -1 until then.
     */
    private static long reloadFullMs = -1L;
    /**
     * Counted ammo captured just before R is pressed, the baseline for detecting that the reload
     * has started filling.
     */
    private static int reloadAmmoBefore;
    private static UUID droneCamId;
    /**
     * The drone's position when W goes down, used to measure how far the drone camera flew.
     */
    private static Vec3 droneCamStart;

    /** Presses R for real, times the reload and checks where the rounds and magazines ended up. */
    private static void reloadProbe(Minecraft mc, String step, String mode, int phase) {
        // Called on every tick of the reload, reloadwait and reloadwait2 steps. Phase 16 presses
        // R, each later tick watches the held gun's ammo, and reloadwait2's phase 29 runs the
        // checks.
        if (Util.getPlatform() != Util.OS.WINDOWS || mc.player == null) {
            return;
        }
        ItemStack gun = mc.player.getMainHandItem();
        // Rounds in the gun plus one if a round is chambered, or -1 when the held item is not a
        // gun. For example, 15 in the magazine plus a chambered round counts as 16.
        int ammo = gun.getItem() instanceof IGun g ? g.getCurrentAmmoCount(gun) + (g.hasBulletInBarrel(gun) ? 1 : 0)
                : -1;
        if (step.equals("reload") && phase == 16) {
            reloadAmmoBefore = ammo;
            reloadMs = -1L;
            reloadFullMs = -1L;
            // Phase 16 leaves time after the phase-0 setup for the gun and items to sync to the
            // client before R goes down.
            reloadStart = Util.getMillis();
            post(mc, User32.WM_KEYDOWN, 82L, 1245185L);
        }
        if (step.equals("reload") && phase == 17) {
            // R goes up one tick later, making a short tap.
            post(mc, User32.WM_KEYUP, 82L, 3222470657L);
        }
        if (reloadStart > 0L && reloadMs < 0L && ammo > reloadAmmoBefore) {
            // Timing is only as fine as the tick, so values come in steps of about 50 ms. The
            // window runs from phase 16 of the reload step to the end of reloadwait2, 74 ticks.
            reloadMs = Util.getMillis() - reloadStart;
        }
        if (reloadStart > 0L && reloadFullMs < 0L && mode.equals("speedloader") && ammo >= 8) {
            reloadFullMs = Util.getMillis() - reloadStart;
        }
        if (!step.equals("reloadwait2") || phase != 29) {
            return;
        }
        // The fullest partly loaded magazine left in inventory or pouch.
        int returned = -1;
        // A copy of the 36 main inventory stacks, with the pouch slots appended, so both places
        // are searched together.
        ArrayList<ItemStack> inv = new ArrayList<>(mc.player.getInventory().items);
        AmmoPouch pouch = AmmoPouch.of(mc.player);
        for (int i = 0; i < pouch.getSlots(); i++) {
            inv.add(pouch.getStackInSlot(i));
        }
        for (ItemStack st : inv) {
            Optional<MagazineContents> c = MagazineItem.contents(st);
            // Full magazines are skipped, so the search finds the magazine taken out of the gun.
            // For example, magazines at 5/15 and 15/15 give returned = 5; no partly loaded
            // magazine gives -1.
            if (c.isPresent() && c.get().rounds() < c.get().capacity()) {
                returned = Math.max(returned, c.get().rounds());
            }
        }
        if (mode.equals("creative")) {
            int mags = 0;
            for (ItemStack st : inv) {
                if (st.getItem() instanceof MagazineItem) {
                    mags++;
                }
            }
            // Creative reloading must fill the gun to at least 17 without any magazine left in
            // inventory or pouch.
            boolean ok = reloadMs > 0L && ammo >= 17 && mags == 0;
            SelriNo.LOGGER.info("AUTOTEST check reload_creative {} ms={} ammo={} magazines={}",
                    ok ? "ok" : "FAIL", reloadMs, ammo, mags);
            reloadStart = -1L;
            return;
        }
        if (mode.equals("speedloader")) {
            // Slot 9 held the speedloader and slot 10 the 30 loose rounds; both are read after the
            // reload.
            int left = MagazineItem.contents(mc.player.getInventory().getItem(9))
                    .map(MagazineContents::rounds).orElse(-1);
            int loose = mc.player.getInventory().getItem(10).getCount();
            boolean ok = reloadFullMs > 0L && ammo == 8 && left == 0 && loose == 30;
            SelriNo.LOGGER.info("AUTOTEST check reload_speedloader {} full_ms={} ammo={} speedloader_left={} loose={}",
                    ok ? "ok" : "FAIL", reloadFullMs, ammo, left, loose);
            reloadStart = -1L;
            return;
        }
        // The AK must end at exactly 30. The pistol modes must end at 16 or 17 and return the old
        // magazine with its 5 rounds.
        boolean ok = reloadMs > 0L
                && (mode.equals("ak") ? ammo == 30 : ammo >= 16 && ammo <= 17 && returned == 5);
        SelriNo.LOGGER.info("AUTOTEST check reload_{} {} ms={} ammo={} returned={}",
                mode, ok ? "ok" : "FAIL", reloadMs, ammo, returned);
        // The old magazine must land somewhere else than the slot the new one came from.
        if (mode.equals("pouch") || mode.equals("inventory")) {
            ItemStack newSlot = mode.equals("pouch") ? pouch.getStackInSlot(0)
                    : mc.player.getInventory().getItem(9);
            // The last slot holding a 5-round magazine wins. -1 means the old magazine was not
            // found.
            int oldAt = -1;
            if (mode.equals("pouch")) {
                for (int i = 0; i < pouch.getSlots(); i++) {
                    if (MagazineItem.contents(pouch.getStackInSlot(i)).map(c1 -> c1.rounds() == 5)
                            .orElse(false)) {
                        oldAt = i;
                    }
                }
            } else {
                for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
                    if (MagazineItem.contents(mc.player.getInventory().getItem(i))
                            .map(c1 -> c1.rounds() == 5).orElse(false)) {
                        oldAt = i;
                    }
                }
            }
            // The source slot (pouch slot 0 or inventory slot 9) must be empty, and the old
            // magazine must be in a different slot.
            boolean slotOk = newSlot.isEmpty() && oldAt >= 0 && oldAt != (mode.equals("pouch") ? 0 : 9);
            SelriNo.LOGGER.info("AUTOTEST check reload_{}_slot {} newSlotEmpty={} oldMagazineAt={}",
                    mode, slotOk ? "ok" : "FAIL", newSlot.isEmpty(), oldAt);
        }
        if (mode.equals("ak")) {
            // The HUD's ammo counter must have animated up to at least 29, in at least 5 steps,
            // over more than 100 ms.
            boolean counted = AmmoCountAnimator.lastTo >= 29 && AmmoCountAnimator.lastSteps >= 5
                    && AmmoCountAnimator.lastMs > 100;
            SelriNo.LOGGER.info("AUTOTEST check reload_hudcount {} from={} to={} steps={} ms={}",
                    counted ? "ok" : "FAIL", AmmoCountAnimator.lastFrom, AmmoCountAnimator.lastTo,
                    AmmoCountAnimator.lastSteps, AmmoCountAnimator.lastMs);
        }
        // Stops timing, so the next mode's reload step starts from a clean state.
        reloadStart = -1L;
    }

    /** The drone controller screen, then the drone camera: fly with W, leave with X. */
    private static void droneCamProbe(Minecraft mc, int phase) {
        // Needs the drone UUID that the dronecam step's phase-0 server task records. Until then
        // the probe does nothing.
        if (droneCamId == null || mc.player == null || mc.level == null) {
            return;
        }
        Entity drone = null;
        // The drone is looked up among the client's rendered entities each tick. It stays null
        // until the client tracks it.
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e.getUUID().equals(droneCamId)) {
                drone = e;
            }
        }
        if (phase == 6) {
            // Opens the controller screen for the main hand, where the phase-0 setup put the
            // linked controller.
            mc.setScreen(new ControllerScreen(InteractionHand.MAIN_HAND));
        }
        if (phase == 14) {
            shot(mc, "gallery_dronecam_controller");
            // Exactly one entry is expected, the one drone linked to the controller.
            int n = ControllerScreen.entryCount();
            SelriNo.LOGGER.info("AUTOTEST check dronecam_controller {} entries={} screen={}",
                    n == 1 ? "ok" : "FAIL", n, mc.screen);
        }
        if (phase == 15) {
            mc.setScreen(null);
            // The screen closes before the camera starts, so the view switches straight to the
            // drone.
            DroneCamera.start(droneCamId, true);
        }
        if (phase == 17 && drone != null) {
            droneCamStart = drone.position();
            // The start position is recorded in the same tick W goes down, so the distance covers
            // only the flight.
            post(mc, User32.WM_KEYDOWN, 87L, 1114113L);
        }
        if (phase == 26) {
            shot(mc, "gallery_dronecam_view");
            post(mc, User32.WM_KEYUP, 87L, 3222339585L);
            // -1 when either position is missing. ok needs the camera on the drone, DroneCamera
            // active and more than 1.5 blocks flown.
            double moved = drone != null && droneCamStart != null ? drone.position().distanceTo(droneCamStart)
                    : -1.0;
            boolean camera = drone != null && mc.getCameraEntity() == drone;
            boolean active = DroneCamera.active();
            SelriNo.LOGGER.info("AUTOTEST check dronecam_fly {} camera={} active={} moved={}",
                    camera && active && moved > 1.5 ? "ok" : "FAIL", camera, active,
                    String.format(Locale.ROOT, "%.2f", moved));
        }
        if (phase == 27) {
            // X goes down on phase 27 and up on 28. Phase 29 then expects the camera back on the
            // player and DroneCamera inactive.
            post(mc, User32.WM_KEYDOWN, 88L, 2949121L);
        }
        if (phase == 28) {
            post(mc, User32.WM_KEYUP, 88L, 3224174593L);
        }
        if (phase == 29) {
            boolean back = mc.getCameraEntity() == mc.player && !DroneCamera.active();
            SelriNo.LOGGER.info("AUTOTEST check dronecam_exit {} camera={}", back ? "ok" : "FAIL",
                    mc.getCameraEntity());
        }
    }

    /** Posts a window message to the game window (Windows only). */
    private static void post(Minecraft mc, int msg, long wParam, long lParam) {
        // Gets the native window handle from GLFW. PostMessage queues the message without waiting,
        // and it is handled when the game next polls window events.
        long hwnd = GLFWNativeWin32.glfwGetWin32Window(mc.getWindow().getWindow());
        User32.PostMessage(hwnd, msg, wParam, lParam);
    }

    /**
     * The screen steps of the gallery: the pouch inventory, the manual's scrolling and zoom, the
     * press overlay and sides, and every screen at each GUI scale.
     */
    private static void screenProbe(Minecraft mc, Object[] s, int phase) {
        // Dispatches by step kind. Each kind opens its screen, waits for it to render, then
        // shoots, checks and closes within the step's 30 phases.
        switch ((String) s[0]) {
            case "pouchinv" -> {
                if (phase == 8) {
                    // The inventory opens on the pouch view for the first shot. The flag is
                    // cleared at phase 21 while the screen stays open, and the second shot follows
                    // at 24.
                    PouchView.clientShowPouch = true;
                    mc.setScreen(new InventoryScreen(mc.player));
                }
                if (phase == 20) {
                    shot(mc, "gallery_pouchinv");
                }
                if (phase == 21) {
                    PouchView.clientShowPouch = false;
                }
                if (phase == 24) {
                    shot(mc, "gallery_pouchinv_crafting");
                }
                if (phase == 28) {
                    mc.setScreen(null);
                }
            }
            case "manual" -> {
                if (phase == 6) {
                    // Opens the manual on the chapter that FieldManualScreen gives for the ammo
                    // belt item.
                    FieldManualScreen.showChapter(FieldManualScreen.chapterFor(ModItems.AMMO_BELT.get()));
                    mc.setScreen(new FieldManualScreen());
                }
                if (phase == 14) {
                    shot(mc, "gallery_manual_weapons");
                }
                // Scroll down with the mouse over the text area.
                if (phase == 16 && mc.screen != null) {
                    // The offset before scrolling must be 0, so the check proves the scroll moved
                    // the page and did not just find it already scrolled.
                    manualScrollBefore = manualScroll(mc.screen);
                    // A point 90 right of and 40 below the screen centre. Thirty notches of -1
                    // scroll the text down.
                    double cx = mc.getWindow().getGuiScaledWidth() / 2.0 + 90.0;
                    double cy = mc.getWindow().getGuiScaledHeight() / 2.0 + 40.0;
                    for (int i = 0; i < 30; i++) {
                        mc.screen.mouseScrolled(cx, cy, 0.0, -1.0);
                    }
                }
                if (phase == 22) {
                    shot(mc, "gallery_manual_weapons_scrolled");
                    int after = mc.screen == null ? -1 : manualScroll(mc.screen);
                    // ok needs a start at 0, a positive offset after scrolling, and 0 again after
                    // thirty notches back up.
                    boolean scrolled = manualScrollBefore == 0 && after > 0;
                    // Scroll back to the top.
                    if (mc.screen != null) {
                        for (int i = 0; i < 30; i++) {
                            mc.screen.mouseScrolled(mc.getWindow().getGuiScaledWidth() / 2.0 + 90.0,
                                    mc.getWindow().getGuiScaledHeight() / 2.0 + 40.0, 0.0, 1.0);
                        }
                    }
                    int back = mc.screen == null ? -1 : manualScroll(mc.screen);
                    SelriNo.LOGGER.info("AUTOTEST check manual_scroll {} before={} after={} back={}",
                            scrolled && back == 0 ? "ok" : "FAIL", manualScrollBefore, after, back);
                }
                if (phase == 28) {
                    mc.setScreen(null);
                }
            }
            case "overlay" -> {
                if (phase == 24) {
                    shot(mc, "gallery_overlay_ammo_press");
                }
            }
            case "manualzoom" -> {
                if (phase == 6) {
                    FieldManualScreen.showChapter(1);
                    mc.setScreen(new FieldManualScreen());
                }
                if (phase == 12) {
                    shot(mc, "gallery_manual_scene");
                }
                // Scroll up over the centre of the scene.
                if (phase == 14 && mc.screen instanceof FieldManualScreen fm) {
                    // Example at a 480x270 scaled screen: pw = 384, ph = 240, lw = 120, left = 48,
                    // top = 15, so cx = 48 + 120 + 14 + 120 = 302 and cy = 15 + 106 = 121. Six
                    // notches of +1 zoom in.
                    int w = mc.getWindow().getGuiScaledWidth();
                    int h = mc.getWindow().getGuiScaledHeight();
                    // The page geometry, recomputed from the screen size.
                    int pw = Math.min(384, w - 8);
                    int ph = Math.min(240, h - 8);
                    int lw = pw >= 360 ? 120 : 96;
                    int left = (w - pw) / 2;
                    int top = (h - ph) / 2;
                    double cx = left + lw + 14 + (pw - lw - 24) / 2.0;
                    double cy = top + 56 + 50;
                    for (int i = 0; i < 6; i++) {
                        fm.mouseScrolled(cx, cy, 0.0, 1.0);
                    }
                }
                if (phase == 20 && mc.screen instanceof FieldManualScreen fm) {
                    shot(mc, "gallery_manual_scene_zoomed");
                    // ok needs the zoom above 2.0 after the six notches.
                    SelriNo.LOGGER.info("AUTOTEST check manual_zoom {} zoom={}",
                            fm.zoom() > 2.0F ? "ok" : "FAIL", fm.zoom());
                }
                if (phase == 28) {
                    mc.setScreen(null);
                }
            }
            case "blockside" -> {
                if (phase == 24) {
                    shot(mc, "gallery_blockside_ammo_press_" + s[3]);
                }
            }
            case "guiscale" -> {
                // The scale number at index 1 is applied for the whole step: press screen at phase
                // 10, pouch inventory at 17, manual at 24.
                int scale = (int) s[1];
                if (phase == 2) {
                    // savedGuiScale is -1 until the first guiscale step saves the player's
                    // setting. It is never reset, so the first saved value is what every later
                    // step restores.
                    if (savedGuiScale < 0) {
                        savedGuiScale = mc.options.guiScale().get();
                    }
                    mc.options.guiScale().set(scale);
                    // Recomputes the GUI scale and window layout right away, before any screen
                    // opens at the new scale.
                    mc.resizeDisplay();
                }
                if (phase == 4) {
                    // Opens the machine that phase 0 placed on the stage. The pouch is unlocked
                    // first so the pouch inventory later in the step has its tab and slots.
                    server(mc, sp -> {
                        BlockPos at = origin.north(4);
                        if (sp.serverLevel().getBlockEntity(at) instanceof MachineBlockEntity be) {
                            PouchAccess.unlock(sp);
                            sp.openMenu(be, at);
                        }
                    });
                }
                if (phase == 10) {
                    shot(mc, "gallery_guiscale_" + scale + (s.length > 2 ? "_chipfab" : "_press"));
                    if (mc.screen instanceof AbstractContainerScreen<?> cs) {
                        // Only checks that the container's rectangle fits within the scaled
                        // screen. The check label is "press" for the chip fab too.
                        guiScaleCheck(mc, scale, "press",
                                insideScreen(mc, cs.getGuiLeft(), cs.getGuiTop(), cs.getXSize(), cs.getYSize()));
                    }
                }
                if (phase == 11) {
                    if (mc.player != null) {
                        // Closes the container menu before opening the inventory, so the server
                        // stops treating the machine menu as open.
                        mc.player.closeContainer();
                    }
                    PouchView.clientShowPouch = true;
                    mc.setScreen(new InventoryScreen(mc.player));
                }
                if (phase == 17) {
                    shot(mc, "gallery_guiscale_" + scale + "_pouch");
                    if (mc.screen instanceof InventoryScreen inv) {
                        guiScaleCheck(mc, scale, "pouch", pouchLayout(mc, inv));
                    }
                }
                if (phase == 18) {
                    // Opens on whichever chapter the manual's static selection last held.
                    mc.setScreen(new FieldManualScreen());
                }
                if (phase == 24) {
                    shot(mc, "gallery_guiscale_" + scale + "_manual");
                    if (mc.screen instanceof FieldManualScreen fm) {
                        guiScaleCheck(mc, scale, "manual", manualLayout(mc, fm));
                    }
                }
                if (phase == 27) {
                    // Closing and restoring at phase 27 leaves a few ticks for the resize before
                    // the next step.
                    mc.setScreen(null);
                    PouchView.clientShowPouch = false;
                    mc.options.guiScale().set(savedGuiScale);
                    mc.resizeDisplay();
                }
            }
            default -> {
            }
        }
    }

    /**
     * The manual's scroll offset saved at phase 16 and compared at phase 22; -1 until first read.
     */
    private static int manualScrollBefore = -1;

    /** The manual's private scroll offset, -1 for another screen and -2 when it can't be read. */
    private static int manualScroll(Screen screen) {
        // Reads the private scrollPx field by name. -2 means the field could not be read, and -1
        // means the screen is not the manual.
        if (screen instanceof FieldManualScreen fm) {
            try {
                java.lang.reflect.Field f = FieldManualScreen.class
                        .getDeclaredField("scrollPx");
                f.setAccessible(true);
                return f.getInt(fm);
            } catch (ReflectiveOperationException e) {
                return -2;
            }
        }
        return -1;
    }

    /** Logs one ok/FAIL line for a screen checked at a GUI scale. */
    private static void guiScaleCheck(Minecraft mc, int scale, String what, String problem) {
        // A step passes when its layout check returned an empty string. The applied scale and
        // scaled screen size are logged with it.
        SelriNo.LOGGER.info("AUTOTEST check guiscale_{}_{} {} applied={} screen={}x{}{}",
                scale, what, problem.isEmpty() ? "ok" : "FAIL", mc.getWindow().getGuiScale(),
                mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight(),
                problem.isEmpty() ? "" : " problem=" + problem);
    }

    /**
     * Returns an empty string when the rectangle fits inside the scaled screen, touching edges
     * included. Otherwise it describes the overflow, for example "rect -4,10 176x166 outside
     * 320x240".
     */
    private static String insideScreen(Minecraft mc, int x, int y, int w, int h) {
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();
        return x < 0 || y < 0 || x + w > sw || y + h > sh
                ? "rect " + x + "," + y + " " + w + "x" + h + " outside " + sw + "x" + sh : "";
    }

    /** Checks the pouch inventory's tabs, pickup switch and pouch slots against their bounds. */
    private static String pouchLayout(Minecraft mc, InventoryScreen inv) {
        // Collects every problem into one string, starting with the window rectangle, so a single
        // log line lists all faults at a scale.
        int left = inv.getGuiLeft();
        int top = inv.getGuiTop();
        StringBuilder bad = new StringBuilder(insideScreen(mc, left, top, inv.getXSize(), inv.getYSize()));
        List<net.minecraft.client.gui.components.AbstractWidget> tabs = new java.util.ArrayList<>();
        PouchInventoryView.PickupSwitch ps = null;
        for (var child : inv.children()) {
            // Every Tab widget is collected. For the pickup switch, the last one found is kept.
            if (child instanceof PouchInventoryView.Tab t) {
                tabs.add(t);
            }
            if (child instanceof PouchInventoryView.PickupSwitch s) {
                ps = s;
            }
        }
        // Two tabs sitting on the window's top edge, within its width, not overlapping.
        if (tabs.size() != 2) {
            // Exactly two tabs are expected.
            bad.append(" tabs=").append(tabs.size());
        }
        for (net.minecraft.client.gui.components.AbstractWidget t : tabs) {
            // Screen bounds use a height of 32, while the edge test below uses the tab's real
            // height. Each tab's bottom must land exactly on the window's top.
            String r = insideScreen(mc, t.getX(), t.getY(), t.getWidth(), 32);
            if (!r.isEmpty()) {
                bad.append(" tab ").append(r);
            }
            if (t.getY() + t.getHeight() != top) {
                bad.append(" tab bottom ").append(t.getY() + t.getHeight()).append("!=top ").append(top);
            }
            if (t.getX() < left || t.getX() + t.getWidth() > left + inv.getXSize()) {
                bad.append(" tab x ").append(t.getX()).append(" outside window");
            }
        }
        if (tabs.size() == 2) {
            net.minecraft.client.gui.components.AbstractWidget a = tabs.get(0);
            net.minecraft.client.gui.components.AbstractWidget b = tabs.get(1);
            // Standard interval overlap on x only. For example, tabs at x 10 to 42 and 40 to 72
            // overlap.
            if (a.getX() < b.getX() + b.getWidth() && b.getX() < a.getX() + a.getWidth()) {
                bad.append(" tabs overlap");
            }
        }
        // The pouch panel: the switch and every pouch slot must lie inside it. Slots from 46 on
        // follow the vanilla inventory menu's own slots.
        int px0 = left + 96;
        // The panel spans 76 by 77 GUI pixels, starting 96 right of and 6 below the window's
        // corner.
        int py0 = top + 6;
        int px1 = px0 + 76;
        int py1 = py0 + 77;
        if (ps == null || !ps.visible) {
            bad.append(" switch missing");
        } else if (ps.getX() < px0
                || ps.getY() < py0
                || ps.getX() + ps.getWidth() > px1
                || ps.getY() + ps.getHeight() > py1) {
            bad.append(" switch ").append(ps.getX() - left)
                    .append(",").append(ps.getY() - top)
                    .append(" outside panel");
        }
        var slots = inv.getMenu().slots;
        // Each pouch slot's 16-pixel square must fit in the panel. For example, a slot at s.x =
        // 100, s.y = 10 passes, since left + 100 + 16 stays within left + 172.
        for (int i = 46; i < slots.size(); i++) {
            net.minecraft.world.inventory.Slot s = slots.get(i);
            int sx = left + s.x;
            int sy = top + s.y;
            if (sx < px0 || sy < py0 || sx + 16 > px1 || sy + 16 > py1) {
                bad.append(" pouch slot ").append(i).append(" outside panel");
            }
        }
        // Trimmed because each appended problem starts with a space, and the empty start leaves a
        // leading one.
        return bad.toString().trim();
    }

    /** The manual's panel bounds, read from its private fields and checked against the screen. */
    private static String manualLayout(Minecraft mc, FieldManualScreen fm) {
        // Reads the manual's private left, top, panelW and panelH by name. A reflection failure is
        // itself returned as the problem, so the check logs FAIL.
        try {
            int[] v = new int[4];
            String[] names = {"left", "top", "panelW", "panelH"};
            for (int i = 0; i < 4; i++) {
                java.lang.reflect.Field f = FieldManualScreen.class
                        .getDeclaredField(names[i]);
                f.setAccessible(true);
                v[i] = f.getInt(fm);
            }
            return insideScreen(mc, v[0], v[1], v[2], v[3]);
        } catch (ReflectiveOperationException e) {
            return "reflection " + e;
        }
    }

    /**
     * Saves the main render target, as last drawn, under the game directory's screenshots folder
     * as autotest_<name>.png. The callback logs the name after saving.
     */
    private static void shot(Minecraft mc, String name) {
        Screenshot.grab(mc.gameDirectory, "autotest_" + name + ".png", mc.getMainRenderTarget(),
                msg -> SelriNo.LOGGER.info("AUTOTEST screenshot {}", name));
    }

    private static void look(ServerPlayer sp, double x, double z, float pitch) {
        double dx = x - sp.getX();
        double dz = z - sp.getZ();
        // Converts the direction to Minecraft yaw, where 0 faces south and 180 faces north. A
        // target due north (dx = 0, dz = -2.5) gives atan2 = -90 degrees and yaw -180, which faces
        // north.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        sp.connection.teleport(sp.getX(), sp.getY(), sp.getZ(), yaw, pitch);
    }

    /** Build the arena around the player and kit them out. */
    private static void setup(ServerPlayer sp) {
        // Builds the normal-mode arena and kit on the server. It must run before any other
        // scheduled step, and it records origin for all of them.
        ServerLevel level = sp.serverLevel();
        net.minecraft.server.MinecraftServer server = level.getServer();
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(),
                "gamerule doDaylightCycle false");
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(),
                "gamerule doMobSpawning false");
        // 18000 is midnight; the night vision added below keeps the scene visible.
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "time set 18000");
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "weather clear");
        // Survival, so the pouch, pickup and damage behave as for a normal player. Resistance V,
        // saturation and night vision run for 100000 ticks with particles and icon hidden.
        sp.setGameMode(GameType.SURVIVAL);
        sp.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100000, 4, false, false));
        sp.addEffect(new MobEffectInstance(MobEffects.SATURATION, 100000, 0, false, false));
        sp.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 100000, 0, false, false));
        origin = sp.blockPosition();
        // The player stands on the centre of the origin block facing north, toward the press and
        // machines.
        sp.connection.teleport(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5, 180.0F, 20.0F);

        // Kit: an empty Glock, magazines, casings, blanks, a press and scrap.
        net.minecraft.world.item.ItemStack glock = com.tacz.guns.api.item.builder.GunItemBuilder.create()
                .setId(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("tacz", "glock_17"))
                .setAmmoCount(0).build();
        // The empty Glock goes in the main hand before the gun operator draws it below.
        sp.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, glock);
        sp.getInventory().setItem(1, com.selrino.magazine.MagazineItem.create(
                new com.selrino.magazine.MagazineContents(
                        com.selrino.ammo.AmmoClass.PISTOL.ammoId(), 15, 15)));
        sp.getInventory().setItem(2, new net.minecraft.world.item.ItemStack(ModItems.PISTOL_CASING.get(), 24));
        sp.getInventory().setItem(3, new net.minecraft.world.item.ItemStack(ModItems.RIFLE_CASING.get(), 12));
        sp.getInventory().setItem(4, new net.minecraft.world.item.ItemStack(ModItems.SHOTGUN_HULL.get(), 8));
        sp.getInventory().setItem(5, com.selrino.magazine.MagazineItem.create(
                new com.selrino.magazine.MagazineContents(
                        com.selrino.ammo.AmmoClass.RIFLE.ammoId(), 30, 12)));
        sp.getInventory().setItem(6, new net.minecraft.world.item.ItemStack(ModItems.MAGAZINE_BLANK.get(), 4));
        sp.getInventory().setItem(7, new net.minecraft.world.item.ItemStack(ModItems.AMMO_PRESS.get()));
        sp.getInventory().setItem(8, new net.minecraft.world.item.ItemStack(ModItems.CASING_SCRAP.get(), 5));

        // Pouch: a full and a partly loaded magazine, loose rounds and casings.
        AmmoPouch pouch = AmmoPouch.of(sp);
        // Pouch slots 4 and 5 are left empty.
        pouch.setStackInSlot(0, com.selrino.magazine.MagazineItem.create(
                new com.selrino.magazine.MagazineContents(
                        com.selrino.ammo.AmmoClass.PISTOL.ammoId(), 15, 15)));
        pouch.setStackInSlot(1, com.selrino.magazine.MagazineItem.create(
                new com.selrino.magazine.MagazineContents(
                        com.selrino.ammo.AmmoClass.PISTOL.ammoId(), 15, 9)));
        pouch.setStackInSlot(2, com.tacz.guns.api.item.builder.AmmoItemBuilder.create()
                .setId(com.selrino.ammo.AmmoClass.PISTOL.ammoId()).setCount(40).build());
        pouch.setStackInSlot(3, com.tacz.guns.api.item.builder.AmmoItemBuilder.create()
                .setId(com.selrino.ammo.AmmoClass.RIFLE.ammoId()).setCount(30).build());
        pouch.setStackInSlot(6, new net.minecraft.world.item.ItemStack(ModItems.PISTOL_CASING.get(), 16));
        pouch.setStackInSlot(7, com.tacz.guns.api.item.builder.AmmoItemBuilder.create()
                .setId(com.selrino.ammo.AmmoClass.SHOTGUN.ammoId()).setCount(12).build());

        // The press, loaded for the pistol recipe.
        BlockPos pressPos = origin.north(3);
        // The press is placed three blocks north of origin; cases 100 and 190 look there.
        level.setBlock(pressPos, ModBlocks.AMMO_PRESS.get().defaultBlockState(), Block.UPDATE_ALL);
        if (level.getBlockEntity(pressPos) instanceof AmmoPressBlockEntity be) {
            be.inputs().setStackInSlot(0, new net.minecraft.world.item.ItemStack(ModItems.PISTOL_CASING.get(), 32));
            be.inputs().setStackInSlot(1, new net.minecraft.world.item.ItemStack(Items.GUNPOWDER, 8));
            be.inputs().setStackInSlot(2, new net.minecraft.world.item.ItemStack(ModItems.PROJECTILE_STANDARD.get(), 8));
            be.inputs().setStackInSlot(3, new net.minecraft.world.item.ItemStack(Items.COAL, 6));
            // The inputs match the selected pistol pressing recipe.
            be.selectRecipe(SelriNo.id("pressing/pistol"));
        }

        // Places the other three machines beside the press, at the offsets used by cases 600 to
        // 680.
        setupMachines(level);

        // Ready the gun for the reload and shooting steps.
        com.tacz.guns.api.entity.IGunOperator op = com.tacz.guns.api.entity.IGunOperator.fromLivingEntity(sp);
        // Initialises the player's gun operator and draws the held gun. Case 220 reloads and case
        // 300 shoots with it, so the gun must be in hand before draw takes its supplier.
        op.initialData();
        op.draw(sp::getMainHandItem);
    }

    /** The tactical mobs in two rows in front of the player, posed without AI. */
    private static void lineup(ServerPlayer sp) {
        // Discards every mob within 64 blocks first, so only the posed lineup appears in the
        // shots.
        ServerLevel level = sp.serverLevel();
        level.getEntitiesOfClass(Mob.class, sp.getBoundingBox().inflate(64.0)).forEach(
                net.minecraft.world.entity.Entity::discard);
        // The rows stand about 20 blocks south of origin.
        BlockPos base = origin.offset(0, 0, 20);
        int i = 0;
        for (var holder : ModEntities.tactical()) {
            Mob mob = holder.get().create(level);
            // The first eight mobs stand three blocks apart, four blocks north of base. Later ones
            // form a second row on base, shifted two blocks east. For example, i = 9 sits at x +
            // 5, z + 0.
            BlockPos pos = base.offset(i * 3 - (i >= 8 ? 24 : 0) + (i >= 8 ? 2 : 0), 0, i >= 8 ? 0 : -4);
            if (holder == ModEntities.SCOUT_DRONE) {
                // The scout drone is raised two blocks so it hovers.
                pos = pos.above(2);
            }
            mob.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos),
                    net.minecraft.world.entity.MobSpawnType.SPAWN_EGG, null);
            // With AI off and yaw 0, each mob keeps facing south, toward the camera.
            mob.setNoAi(true);
            mob.setYHeadRot(0.0F);
            mob.yBodyRot = 0.0F;
            level.addFreshEntity(mob);
            i++;
        }
        // Remove any mob that still has AI.
        level.getEntitiesOfClass(Mob.class, sp.getBoundingBox().inflate(64.0),
                m -> !m.isNoAi()).forEach(net.minecraft.world.entity.Entity::discard);
        // The camera stands south of both rows looking north, over the left part of the line.
        sp.connection.teleport(origin.getX() + 4.5, origin.getY() + 1, origin.getZ() + 26.5, 180.0F, 12.0F);
    }

    /** Moves the player close to the first colossus found. */
    private static void closeupMachines(ServerPlayer sp) {
        // Uses the first colossus the level returns within 64 blocks. With none, the player is not
        // moved and the shot shows the previous view.
        List<com.selrino.mob.tactical.MachineMobs.Colossus> colossus = sp.serverLevel()
                .getEntitiesOfClass(com.selrino.mob.tactical.MachineMobs.Colossus.class,
                        sp.getBoundingBox().inflate(64.0));
        if (colossus.isEmpty()) {
            return;
        }
        com.selrino.mob.tactical.MachineMobs.Colossus c = colossus.get(0);
        // Stands two blocks west and seven and a half south of it, looking back toward it.
        sp.connection.teleport(c.getX() - 2.0, c.getY() + 1.0, c.getZ() + 7.5, 160.0F, 5.0F);
    }

    /** Four bandits facing four company units, watched from above in creative mode. */
    private static void battle(ServerPlayer sp) {
        // Clears mobs within 64 blocks, so only the two teams fight.
        ServerLevel level = sp.serverLevel();
        level.getEntitiesOfClass(Mob.class, sp.getBoundingBox().inflate(64.0)).forEach(
                net.minecraft.world.entity.Entity::discard);
        // The battle is centred 30 blocks north of origin.
        BlockPos center = origin.offset(0, 0, -30);
        List<DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>>> bandits = List.of(
                ModEntities.BANDIT_THUG, ModEntities.BANDIT_GUNNER,
                ModEntities.BANDIT_SHOTGUNNER, ModEntities.WAR_HOUND);
        List<DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>>> company = List.of(
                ModEntities.MERC_RIFLEMAN, ModEntities.MERC_RIOT, ModEntities.MERC_MEDIC,
                ModEntities.SCOUT_DRONE);
        // Bandits stand eight blocks west and company units eight east, in rows three blocks apart
        // at z offsets -4, -1, 2 and 5. The scout drone is raised three blocks.
        for (int i = 0; i < 4; i++) {
            spawnAt(level, bandits.get(i).get(), center.offset(-8, 0, i * 3 - 4));
            spawnAt(level, company.get(i).get(), center.offset(8, company.get(i) == ModEntities.SCOUT_DRONE ? 3 : 0, i * 3 - 4));
        }
        // The player switches to creative and watches from six blocks up, 18.5 blocks south of the
        // centre.
        sp.setGameMode(GameType.CREATIVE);
        sp.connection.teleport(center.getX() + 0.5, center.getY() + 6, center.getZ() + 18.5, 180.0F, 18.0F);
    }

    /**
     * Spawns a mob at a block centre, initialised with the MOB_SUMMONED reason and marked
     * persistent so it does not despawn during the shots.
     */
    private static void spawnAt(ServerLevel level, EntityType<? extends Mob> type, BlockPos pos) {
        Mob mob = type.create(level);
        mob.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos),
                net.minecraft.world.entity.MobSpawnType.MOB_SUMMONED, null);
        mob.setPersistenceRequired();
        level.addFreshEntity(mob);
    }

    /** Every item shown in the showcase and gallery steps, in display order. */
    private static final List<java.util.function.Supplier<? extends net.minecraft.world.item.Item>> SHOWCASE =
            List.of(ModItems.PISTOL_CASING, ModItems.RIFLE_CASING, ModItems.SHOTGUN_HULL,
                    ModItems.FIRED_PISTOL_CASING, ModItems.FIRED_RIFLE_CASING, ModItems.FIRED_SHOTGUN_HULL,
                    ModItems.SNIPER_CASING, ModItems.FIRED_SNIPER_CASING, ModItems.SPRING,
                    ModItems.PROJECTILE_STANDARD, ModItems.PROJECTILE_MATCH, ModItems.PROJECTILE_AP,
                    ModItems.PROJECTILE_INCENDIARY, ModItems.PROPELLANT, ModItems.BRASS_INGOT,
                    ModItems.BRASS_SHEET, ModItems.CASING_SCRAP, ModItems.MACHINE_FRAME,
                    ModItems.SPEED_UPGRADE, ModItems.EFFICIENCY_UPGRADE, ModItems.MAGAZINE_BLANK,
                    ModItems.FIELD_MANUAL, ModItems.AMMO_PRESS, ModItems.MATERIAL_WORKS,
                    ModItems.CASE_TUMBLER, ModItems.MAGAZINE_LOADER, ModItems.AMMO_POUCH,
                    ModItems.CHIP_FAB, ModItems.MICROCHIP, ModItems.PROJECTILE_BLANK,
                    ModItems.MAGAZINE_EXTENSION, ModItems.ROCKET_MOTOR,
                    ModItems.ROCKET_WARHEAD_HEAT, ModItems.ROCKET_WARHEAD_THERMOBARIC);

    /**
     * Survival with a cleared inventory. Each showcase item goes into the slot equal to its list
     * index, one per stack for every third index and 16 otherwise. For example, index 0 is a
     * single pistol casing and index 1 is sixteen rifle casings. The last three slots then take
     * one magazine per class.
     */
    private static void showcaseItems(ServerPlayer sp) {
        sp.setGameMode(GameType.SURVIVAL);
        sp.getInventory().clearContent();
        for (int i = 0; i < SHOWCASE.size(); i++) {
            sp.getInventory().setItem(i, new net.minecraft.world.item.ItemStack(
                    SHOWCASE.get(i).get(), i % 3 == 0 ? 1 : 16));
        }
        // One magazine per ammo class at the end of the inventory.
        sp.getInventory().setItem(33, com.selrino.magazine.MagazineItem.create(
                new com.selrino.magazine.MagazineContents(
                        com.selrino.ammo.AmmoClass.PISTOL.ammoId(), 15, 9)));
        sp.getInventory().setItem(34, com.selrino.magazine.MagazineItem.create(
                new com.selrino.magazine.MagazineContents(
                        com.selrino.ammo.AmmoClass.RIFLE.ammoId(), 30, 30)));
        sp.getInventory().setItem(35, com.selrino.magazine.MagazineItem.create(
                new com.selrino.magazine.MagazineContents(
                        com.selrino.ammo.AmmoClass.SHOTGUN.ammoId(), 8, 4)));
    }

    /** Every showcase item on the ground in rows of eight, never picked up and never despawning. */
    private static void dropShowcase(ServerPlayer sp) {
        // Also clears the mobs within 64 blocks, so only the items are on screen.
        ServerLevel level = sp.serverLevel();
        level.getEntitiesOfClass(Mob.class, sp.getBoundingBox().inflate(64.0)).forEach(
                net.minecraft.world.entity.Entity::discard);
        BlockPos base = sp.blockPosition();
        for (int i = 0; i < SHOWCASE.size(); i++) {
            // Rows of eight, 1.2 blocks apart, starting three blocks south of the player. For
            // example, i = 9 lands at x - 3.3 and z + 4.2.
            net.minecraft.world.entity.item.ItemEntity e =
                    new net.minecraft.world.entity.item.ItemEntity(level,
                            base.getX() - 4.5 + (i % 8) * 1.2, base.getY() + 0.1,
                            base.getZ() + 3 + (i / 8) * 1.2,
                            new net.minecraft.world.item.ItemStack(SHOWCASE.get(i).get()), 0, 0, 0);
            // The items can never be picked up and never despawn, so they stay for the whole run.
            e.setNeverPickUp();
            e.setUnlimitedLifetime();
            level.addFreshEntity(e);
        }
        // The player stands 1.4 blocks higher facing south and looks down at 40 degrees over the
        // rows.
        sp.connection.teleport(base.getX() + 0.5, base.getY() + 1.4, base.getZ() + 0.5, 0.0F, 40.0F);
    }

    /**
     * Opens EMI through reflection on this mod's recipe category (preferring the pressing one),
     * falling back to the press's uses when none is registered.
     */
    private static void emiShow(Minecraft mc) {
        // Everything goes through reflection, so this class needs no compile-time link to EMI; it
        // is only called when EMI is loaded.
        try {
            Class<?> emiStack = Class.forName("dev.emi.emi.api.stack.EmiStack");
            Object stack = emiStack.getMethod("of", net.minecraft.world.item.ItemStack.class)
                    .invoke(null, new net.minecraft.world.item.ItemStack(ModItems.AMMO_PRESS.get()));
            Class<?> ingredient = Class.forName("dev.emi.emi.api.stack.EmiIngredient");
            Class<?> api = Class.forName("dev.emi.emi.api.EmiApi");
            Object manager = api.getMethod("getRecipeManager").invoke(null);
            Class<?> managerType = Class.forName("dev.emi.emi.api.recipe.EmiRecipeManager");
            Class<?> categoryType = Class.forName("dev.emi.emi.api.recipe.EmiRecipeCategory");
            List<?> categories = (List<?>) managerType.getMethod("getCategories").invoke(manager);
            Object ours = null;
            for (Object cat : categories) {
                Object id = categoryType.getMethod("getId").invoke(cat);
                // Every category whose id contains "selrino" is logged with its recipe count. The
                // first one found is kept unless a pressing category appears, and the last
                // pressing match wins.
                if (id.toString().contains("selrino")) {
                    int n = ((List<?>) managerType.getMethod("getRecipes", categoryType)
                            .invoke(manager, cat)).size();
                    SelriNo.LOGGER.info("AUTOTEST emi category {} recipes={}", id, n);
                    if (ours == null || id.toString().contains("pressing")) {
                        ours = cat;
                    }
                }
            }
            if (ours != null) {
                api.getMethod("displayRecipeCategory", categoryType).invoke(null, ours);
                SelriNo.LOGGER.info("AUTOTEST check emi_category ok screen={}", mc.screen);
            } else {
                // Without a category of this mod, the press's uses are shown instead and the check
                // is logged as FAIL.
                api.getMethod("displayUses", ingredient).invoke(null, stack);
                SelriNo.LOGGER.error("AUTOTEST check emi_category FAIL (no selrino category)");
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any reflective or runtime failure, such as a missing class or a changed method, ends
            // in one FAIL line for emi_uses.
            SelriNo.LOGGER.error("AUTOTEST check emi_uses FAIL", e);
        }
    }

    /** Stocks a machine so that it has work to do. */
    private static void fillForWork(BlockEntity be) {
        // Fills each known machine type's input slots with 64-item stacks. Any other block entity,
        // including null, is left alone.
        if (be instanceof MaterialWorksBlockEntity w) {
            w.inputs().setStackInSlot(0, new ItemStack(Items.IRON_INGOT, 64));
            w.inputs().setStackInSlot(2, new ItemStack(Items.COAL, 64));
        } else if (be instanceof AmmoPressBlockEntity p) {
            p.inputs().setStackInSlot(0, new ItemStack(ModItems.PISTOL_CASING.get(), 64));
            p.inputs().setStackInSlot(1, new ItemStack(Items.GUNPOWDER, 64));
            p.inputs().setStackInSlot(2, new ItemStack(ModItems.PROJECTILE_STANDARD.get(), 64));
            p.inputs().setStackInSlot(3, new ItemStack(Items.COAL, 64));
            // The press also needs a recipe selected before it can run.
            p.selectRecipe(SelriNo.id("pressing/pistol"));
        } else if (be instanceof ChipFabBlockEntity c) {
            c.inputs().setStackInSlot(0, new ItemStack(Items.SAND, 64));
            c.inputs().setStackInSlot(1, new ItemStack(Items.REDSTONE, 64));
            c.inputs().setStackInSlot(2, new ItemStack(Items.COPPER_INGOT, 64));
            c.inputs().setStackInSlot(3, new ItemStack(Items.GOLD_NUGGET, 64));
            c.inputs().setStackInSlot(4, new ItemStack(Items.COAL, 64));
            // Start the fab part-way through its job, through a save and reload of its data.
            RegistryAccess registries = c.getLevel().registryAccess();
            // Progress is set by saving the block entity's data, overwriting the "progress" tag
            // with 165 and loading it back, so the fab starts part-way through a job.
            CompoundTag tag = c.saveWithFullMetadata(registries);
            tag.putInt("progress", 165);
            c.loadWithComponents(tag, registries);
        } else if (be instanceof CaseTumblerBlockEntity t) {
            t.inputs().setStackInSlot(0, new ItemStack(ModItems.FIRED_PISTOL_CASING.get(), 64));
            t.inputs().setStackInSlot(1, new ItemStack(Items.SAND, 16));
            t.inputs().setStackInSlot(2, new ItemStack(Items.COAL, 64));
        } else if (be instanceof MagazineLoaderBlockEntity l) {
            // An empty pistol magazine and 64 pistol rounds give the loader something to fill,
            // with coal in slot 5.
            l.inputs().setStackInSlot(0, MagazineItem.create(new MagazineContents(AmmoClass.PISTOL.ammoId(), 15, 0)));
            l.inputs().setStackInSlot(1, AmmoItemBuilder.create().setId(AmmoClass.PISTOL.ammoId()).setCount(64).build());
            l.inputs().setStackInSlot(5, new ItemStack(Items.COAL, 64));
        }
    }

    private static void shotIf(Minecraft mc, String mod, String name) {
        // Screenshots only when the named mod is loaded.
        if (ModList.get().isLoaded(mod)) {
            shot(mc, name);
        }
    }

    /** A working press in front of the player, who wears Create's goggles. */
    private static void createGogglesScene(ServerPlayer sp) {
        ServerLevel level = sp.serverLevel();
        BlockPos at = sp.blockPosition().north(3);
        // A stone block goes under the press spot, three blocks north of the player, so the press
        // stands on something.
        level.setBlock(at.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(at, ModBlocks.AMMO_PRESS.get().defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH), Block.UPDATE_ALL);
        fillForWork(level.getBlockEntity(at));
        net.minecraft.world.item.Item goggles = net.minecraft.core.registries.BuiltInRegistries.ITEM
                .get(net.minecraft.resources.ResourceLocation.parse("create:goggles"));
        sp.setItemSlot(EquipmentSlot.HEAD, new net.minecraft.world.item.ItemStack(goggles));
        // Stands 3.5 blocks south of the press facing north, so the goggles' view of the press is
        // in frame.
        sp.connection.teleport(at.getX() + 0.5, sp.getY(), at.getZ() + 3.5, 180.0F, 22.0F);
        SelriNo.LOGGER.info("AUTOTEST create goggles item={} worn={}", goggles,
                sp.getItemBySlot(EquipmentSlot.HEAD));
    }

    /**
     * The works position from mekanismScene, read by mekanismCheck 55 ticks later. The cube is
     * always three blocks west of it.
     */
    private static BlockPos mekanismWorks = BlockPos.ZERO;

    /** A Mekanism creative energy cube, cabled to a Material Works three blocks east. */
    private static void mekanismScene(ServerPlayer sp) {
        ServerLevel level = sp.serverLevel();
        sp.setGameMode(GameType.CREATIVE);
        // The cube goes four blocks north of the player, with cables and the works running east
        // from it.
        BlockPos base = sp.blockPosition().offset(0, 0, -4);
        Block cube = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                .get(net.minecraft.resources.ResourceLocation.parse("mekanism:creative_energy_cube"));
        Block cable = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                .get(net.minecraft.resources.ResourceLocation.parse("mekanism:basic_universal_cable"));
        // Take the creative tab's cube stack when it carries more components than a bare one.
        net.minecraft.world.item.Item cubeType = net.minecraft.core.registries.BuiltInRegistries.ITEM
                .get(net.minecraft.resources.ResourceLocation.parse("mekanism:creative_energy_cube"));
        // A bare cube stack is the fallback. The loop below replaces it with any creative-tab
        // stack of the cube that carries more data components.
        net.minecraft.world.item.ItemStack cubeItem = new net.minecraft.world.item.ItemStack(cubeType);
        net.minecraft.world.item.CreativeModeTab.ItemDisplayParameters params =
                new net.minecraft.world.item.CreativeModeTab.ItemDisplayParameters(
                        level.enabledFeatures(), true, level.registryAccess());
        for (net.minecraft.world.item.CreativeModeTab tab
                : net.minecraft.core.registries.BuiltInRegistries.CREATIVE_MODE_TAB) {
            try {
                // Every creative tab's contents are built so their display stacks can be searched.
                // A tab that throws while building is skipped.
                tab.buildContents(params);
            } catch (RuntimeException ignored) {
                continue;
            }
            for (net.minecraft.world.item.ItemStack st : tab.getDisplayItems()) {
                if (st.is(cubeType) && st.getComponentsPatch().size()
                        > cubeItem.getComponentsPatch().size()) {
                    cubeItem = st.copy();
                }
            }
        }
        SelriNo.LOGGER.info("AUTOTEST mekanism creative cube item {}", cubeItem.getComponentsPatch());
        // Place the cube from the item, as a player would.
        sp.connection.teleport(base.getX() + 2.5, base.getY(), base.getZ() + 0.5, 90.0F, 10.0F);
        // The player's rotation is set as well as teleported, so the placement below reads a known
        // facing.
        sp.setYRot(90.0F);
        sp.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, cubeItem);
        // The placement acts like a click on the top face of the block below base, hitting the top
        // centre, so the cube ends up at base.
        net.minecraft.world.phys.BlockHitResult hit = new net.minecraft.world.phys.BlockHitResult(
                net.minecraft.world.phys.Vec3.atCenterOf(base.below()).add(0, 0.5, 0),
                Direction.UP, base.below(), false);
        net.minecraft.world.InteractionResult placed = ((net.minecraft.world.item.BlockItem) cubeItem.getItem())
                .place(new net.minecraft.world.item.context.BlockPlaceContext(
                        sp, net.minecraft.world.InteractionHand.MAIN_HAND, cubeItem, hit));
        SelriNo.LOGGER.info("AUTOTEST mekanism cube placed {} state={}",
                placed, level.getBlockState(base));
        // Prime the cube through its own energy capability.
        net.neoforged.neoforge.energy.IEnergyStorage feed = level.getCapability(
                net.neoforged.neoforge.capabilities.Capabilities.EnergyStorage.BLOCK, base, Direction.UP);
        if (feed != null) {
            SelriNo.LOGGER.info("AUTOTEST mekanism cube primed with {} FE -> stored {}",
                    feed.receiveEnergy(100000, false), feed.getEnergyStored());
        }
        // Two cables fill the gap between the cube at base and the works three blocks east.
        level.setBlock(base.east(), cable.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(base.east(2), cable.defaultBlockState(), Block.UPDATE_ALL);
        mekanismWorks = base.east(3);
        level.setBlock(mekanismWorks, ModBlocks.MATERIAL_WORKS.get().defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH), Block.UPDATE_ALL);
        if (level.getBlockEntity(mekanismWorks) instanceof MaterialWorksBlockEntity be) {
            // Sixteen iron ingots give the works something to process once power arrives.
            be.inputs().setStackInSlot(0, new net.minecraft.world.item.ItemStack(Items.IRON_INGOT, 16));
        }
        SelriNo.LOGGER.info("AUTOTEST mekanism scene: cube={} cable={}", cube, cable);
        // The camera stands 4.5 blocks south and 1.5 up, looking north over the whole row.
        sp.connection.teleport(base.getX() + 2.5, base.getY() + 1.5, base.getZ() + 4.5, 180.0F, 25.0F);
    }

    private static void mekanismCheck(ServerPlayer sp) {
        // The cube sits three blocks west of the works: log its FE on every side, then check
        // whether the works has produced anything.
        BlockPos cubePos = mekanismWorks.west(3);
        ServerLevel level = sp.serverLevel();
        // Logs the cube's FE capability on each of the six sides, and the adjacent cable's
        // capability once, for the west side.
        for (Direction side : Direction.values()) {
            net.neoforged.neoforge.energy.IEnergyStorage cap = level.getCapability(
                    net.neoforged.neoforge.capabilities.Capabilities.EnergyStorage.BLOCK, cubePos, side);
            if (cap == null) {
                SelriNo.LOGGER.info("AUTOTEST mekanism cube side {} no FE capability", side);
            } else {
                SelriNo.LOGGER.info("AUTOTEST mekanism cube side {} stored={} max={} extract={} receive={}",
                        side, cap.getEnergyStored(), cap.getMaxEnergyStored(), cap.canExtract(), cap.canReceive());
            }
            net.neoforged.neoforge.energy.IEnergyStorage cableCap = level.getCapability(
                    net.neoforged.neoforge.capabilities.Capabilities.EnergyStorage.BLOCK, cubePos.east(), side);
            if (side == Direction.WEST) {
                SelriNo.LOGGER.info("AUTOTEST mekanism cable FE cap {}", cableCap);
            }
        }
        net.minecraft.world.level.block.entity.BlockEntity cubeBe = level.getBlockEntity(cubePos);
        if (cubeBe != null) {
            // Dumps the cube's saved data to the log for diagnosis.
            SelriNo.LOGGER.info("AUTOTEST mekanism cube nbt {}", cubeBe.saveWithoutMetadata(level.registryAccess()));
        }
        if (sp.serverLevel().getBlockEntity(mekanismWorks) instanceof MaterialWorksBlockEntity be) {
            // ok needs at least one item in the works' first output slot. The log line records
            // "used" when input slot 2 still holds items and "empty" when it does not.
            int out = be.outputs().getStackInSlot(0).getCount();
            boolean fuelUsed = !be.inputs().getStackInSlot(2).isEmpty();
            SelriNo.LOGGER.info("AUTOTEST check mekanism_power {} energy={} bullets={} status={} fuelSlot={}",
                    out > 0 ? "ok" : "FAIL", be.energy().getEnergyStored(), out, be.status(),
                    fuelUsed ? "used" : "empty");
        } else {
            SelriNo.LOGGER.error("AUTOTEST check mekanism_power FAIL (works missing)");
        }
    }

    /** Moves the player back to the origin and opens the machine at {@code pos}. */
    private static void openMachine(ServerPlayer sp, BlockPos pos) {
        // The player is first moved back to the origin, so the menu opens within reach of the
        // machine. With no machine block entity at pos, nothing opens.
        sp.connection.teleport(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5, 180.0F, 20.0F);
        if (sp.serverLevel().getBlockEntity(pos) instanceof MachineBlockEntity be) {
            sp.openMenu(be, pos);
        }
    }

    private static void setupMachines(ServerLevel level) {
        // The three machines stand in the same row as the press, three blocks north of origin.
        // Their offsets match the openMachine calls at ticks 600, 640 and 680.
        BlockPos works = origin.north(3).east(2);
        BlockPos tumbler = origin.north(3).east(4);
        BlockPos loader = origin.north(3).west(2);
        net.minecraft.world.level.block.state.properties.DirectionProperty face =
                net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;
        level.setBlock(works, ModBlocks.MATERIAL_WORKS.get().defaultBlockState().setValue(face, Direction.SOUTH), Block.UPDATE_ALL);
        level.setBlock(tumbler, ModBlocks.CASE_TUMBLER.get().defaultBlockState().setValue(face, Direction.SOUTH), Block.UPDATE_ALL);
        level.setBlock(loader, ModBlocks.MAGAZINE_LOADER.get().defaultBlockState().setValue(face, Direction.SOUTH), Block.UPDATE_ALL);

        if (level.getBlockEntity(works) instanceof MaterialWorksBlockEntity be) {
            be.inputs().setStackInSlot(0, new net.minecraft.world.item.ItemStack(ModItems.BRASS_SHEET.get(), 12));
            be.inputs().setStackInSlot(2, new net.minecraft.world.item.ItemStack(Items.COAL, 8));
            // A speed upgrade and the selected pistol casing recipe let the works start straight
            // away.
            be.upgrades().setStackInSlot(0, new net.minecraft.world.item.ItemStack(ModItems.SPEED_UPGRADE.get()));
            be.selectRecipe(SelriNo.id("processing/pistol_casing"));
        }
        if (level.getBlockEntity(tumbler) instanceof CaseTumblerBlockEntity be) {
            be.inputs().setStackInSlot(0, new net.minecraft.world.item.ItemStack(ModItems.FIRED_PISTOL_CASING.get(), 64));
            be.inputs().setStackInSlot(1, new net.minecraft.world.item.ItemStack(Items.SAND, 4));
            be.inputs().setStackInSlot(2, new net.minecraft.world.item.ItemStack(Items.COAL, 8));
        }
        if (level.getBlockEntity(loader) instanceof MagazineLoaderBlockEntity be) {
            be.inputs().setStackInSlot(0, com.selrino.magazine.MagazineItem.create(
                    new com.selrino.magazine.MagazineContents(
                            com.selrino.ammo.AmmoClass.PISTOL.ammoId(), 15, 0)));
            // Two rounds stacks, armour-piercing and standard, with patterns 0 and 1 set to
            // armour-piercing and 2 to standard.
            be.inputs().setStackInSlot(1, com.selrino.ammo.AmmoVariants.with(
                    com.tacz.guns.api.item.builder.AmmoItemBuilder.create()
                            .setId(com.selrino.ammo.AmmoClass.PISTOL.ammoId()).setCount(40).build(),
                    com.selrino.ammo.AmmoVariant.ARMOR_PIERCING));
            be.inputs().setStackInSlot(2, com.tacz.guns.api.item.builder.AmmoItemBuilder.create()
                    .setId(com.selrino.ammo.AmmoClass.PISTOL.ammoId()).setCount(40).build());
            be.inputs().setStackInSlot(5, new net.minecraft.world.item.ItemStack(Items.COAL, 4));
            be.setPattern(0, com.selrino.ammo.AmmoVariant.ARMOR_PIERCING);
            be.setPattern(1, com.selrino.ammo.AmmoVariant.ARMOR_PIERCING);
            be.setPattern(2, com.selrino.ammo.AmmoVariant.STANDARD);
        }
    }

    private static void spawnFight(ServerPlayer sp) {
        ServerLevel level = sp.serverLevel();
        // An invulnerable villager for the gunners to target.
        BlockPos target = origin.east(10);
        // A villager ten blocks east, without AI and invulnerable, gives the gunners a target that
        // neither moves nor dies.
        net.minecraft.world.entity.npc.Villager villager =
                net.minecraft.world.entity.EntityType.VILLAGER.create(level);
        villager.moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, 90.0F, 0.0F);
        villager.setNoAi(true);
        villager.setInvulnerable(true);
        level.addFreshEntity(villager);

        // Four gunners stand two to four blocks west of origin, each facing east toward the
        // villager.
        spawn(level, ModEntities.GUNNER_ZOMBIE.get(), origin.west(2).north(1), villager);
        spawn(level, ModEntities.GUNNER_SKELETON.get(), origin.west(3).south(2), villager);
        spawn(level, ModEntities.GUNNER_PILLAGER.get(), origin.west(2).south(4), villager);
        spawn(level, ModEntities.GUNNER_HUSK.get(), origin.west(4).north(3), villager);

        // The player watches from 9.5 blocks south, facing slightly east of north.
        sp.connection.teleport(origin.getX() + 0.5, sp.getY(), origin.getZ() + 9.5, 200.0F, 8.0F);
    }

    /**
     * Moves the player to the first gunner zombie within 48 blocks. With none, the player stays
     * where they are.
     */
    private static void closeUp(ServerPlayer sp) {
        List<com.selrino.mob.GunnerZombie> zombies = sp.serverLevel().getEntitiesOfClass(
                com.selrino.mob.GunnerZombie.class, sp.getBoundingBox().inflate(48.0));
        if (zombies.isEmpty()) {
            return;
        }
        com.selrino.mob.GunnerZombie z = zombies.get(0);
        // Stands three blocks east of the zombie facing west, toward it.
        sp.connection.teleport(z.getX() + 3.0, z.getY(), z.getZ() + 0.5, 90.0F, 5.0F);
    }

    private static void spawn(ServerLevel level, EntityType<? extends Mob> type, BlockPos pos,
            net.minecraft.world.entity.npc.Villager target) {
        Mob mob = type.create(level);
        // Yaw -90 faces east, toward the villager placed in spawnFight.
        mob.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, -90.0F, 0.0F);
        // Initialised with the SPAWN_EGG reason and kept persistent so the gunners do not despawn.
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos),
                net.minecraft.world.entity.MobSpawnType.SPAWN_EGG, null);
        mob.setPersistenceRequired();
        level.addFreshEntity(mob);
        // The target is set after the mob is added, so it is already in the level when it starts
        // targeting.
        mob.setTarget(target);
        // The cast assumes every type passed here is a GunnerMob, as all four calls in spawnFight
        // are. The log shows the held weapon and the rounds in its stash.
        SelriNo.LOGGER.info("AUTOTEST spawned {} with {} stash={}", type, mob.getMainHandItem(),
                ((com.selrino.mob.GunnerMob) mob).stash().totalRounds());
    }
}
