/*
 * Runs a scripted, tick-timed screenshot session on the client, and only when a system property
 * enables it. The first time the title screen opens, it deletes any world of the fixed name and
 * creates a fresh flat creative world. Once a local player and the integrated server exist, each
 * client tick advances a shared counter, and a switch fires one step at each listed tick value.
 * Steps that change the player, inventory or world are queued onto the server thread through the
 * server helper. Camera, key and screenshot steps run directly on the client. The run ends by
 * stopping the game at tick 400.
 */
package com.selrino.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.item.builder.AmmoItemBuilder;
import com.selrino.SelriNo;

import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * DEV ONLY — scripted screenshot run: first-person idle, aim and fire, third-person
 * front and back, the reload animation phases, the inventory and the items dropped
 * on the ground. Enabled only by {@code -Dselrino.launcherShowcase=true}.
 */
@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT)
public final class LauncherShowcase {
    /**
     * Boolean.getBoolean reads a JVM system property, so the whole session stays inert unless that
     * property is set to "true".
     */
    private static final boolean ENABLED = Boolean.getBoolean("selrino.launcherShowcase");
    private static final String WORLD = "tm_launcher";
    /**
     * Parsed once at class load, this id is used both to build the gun stack and to look up the
     * gun's ammo id.
     */
    private static final ResourceLocation GUN = ResourceLocation.parse(
            System.getProperty("selrino.launcherShowcaseGun", "selrino:m3e1"));
    /** Screenshot name prefix. */
    private static final String PREFIX = System.getProperty("selrino.launcherShowcasePrefix", "m3e1_");
    /** A scope attachment item id fitted onto the gun.  Empty → no scope. */
    private static final String SCOPE = System.getProperty("selrino.launcherShowcaseScope", "");
    /**
     * Starts at -1 so that the first counted tick is 0. Counting only starts once a player and
     * server exist, so every case value below is measured from entering the world, not from
     * launch.
     */
    private static int ticks = -1;
    /**
     * Title screen init fires again whenever the title screen is shown or resized, so this flag
     * keeps world creation to a single request per run.
     */
    private static boolean worldRequested;

    private LauncherShowcase() {
    }

    @SubscribeEvent
    public static void onTitle(ScreenEvent.Init.Post event) {
        if (!ENABLED || worldRequested || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        worldRequested = true;
        Minecraft mc = Minecraft.getInstance();
        // Deferred so the fresh world is created after the title screen has finished opening.
        mc.execute(() -> {
            // Deleting any existing world of this name gives every run the same starting terrain
            // and state. If the deletion fails it is only logged, and creation still goes ahead.
            if (mc.getLevelSource().levelExists(WORLD)) {
                try (net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess old
                             = mc.getLevelSource().createAccess(WORLD)) {
                    old.deleteLevel();
                } catch (Exception e) {
                    SelriNo.LOGGER.warn("LAUNCHERSHOW could not reset world: {}", e.toString());
                }
            }
            // Peaceful difficulty, together with mob spawning turned off, keeps creatures out of
            // the frames.
            net.minecraft.world.level.GameRules rules = new net.minecraft.world.level.GameRules();
            rules.getRule(net.minecraft.world.level.GameRules.RULE_DOMOBSPAWNING).set(false, null);
            net.minecraft.world.level.LevelSettings settings = new net.minecraft.world.level.LevelSettings(
                    WORLD, net.minecraft.world.level.GameType.CREATIVE, false, net.minecraft.world.Difficulty.PEACEFUL,
                    true, rules, net.minecraft.world.level.WorldDataConfiguration.DEFAULT);
            // A fixed seed and the flat preset give identical ground under the player in every
            // run.
            mc.createWorldOpenFlows().createFreshLevel(WORLD, settings,
                    new net.minecraft.world.level.levelgen.WorldOptions(20261124L, false, false),
                    registries -> registries.registryOrThrow(net.minecraft.core.registries.Registries.WORLD_PRESET)
                            .getHolderOrThrow(net.minecraft.world.level.levelgen.presets.WorldPresets.FLAT)
                            .value().createWorldDimensions(),
                    new TitleScreen());
        });
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        if (!ENABLED) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.getSingleplayerServer() == null) {
            return;
        }
        ticks++;
        // From tick 60 onward, toasts and chat are cleared on every tick so they never appear in a
        // screenshot; the first screenshot is taken at tick 95.
        if (ticks >= 60) {
            mc.getToasts().clear();
            mc.gui.getChat().clearMessages(false);
        }
        IClientPlayerGunOperator op = IClientPlayerGunOperator.fromLocalPlayer(mc.player);
        // Each case fires once, because the counter only ever grows. The gaps between cases let
        // animations and camera changes render before a grab. For example, the camera switches at
        // 150 and the shot is taken at 162, which leaves 12 ticks.
        switch (ticks) {
            case 40 -> {
                mc.options.hideGui = false;
                mc.options.setCameraType(CameraType.FIRST_PERSON);
                // Commands run with suppressed output so they add nothing to chat. The inventory
                // is cleared first, so the main hand holds only the built gun and slot 1 holds
                // exactly 4 rounds of its ammo.
                server(mc, sp -> {
                    net.minecraft.commands.CommandSourceStack src =
                            sp.server.createCommandSourceStack().withSuppressedOutput();
                    for (String c : java.util.List.of(
                            "gamerule doDaylightCycle false", "time set 5000", "weather clear")) {
                        sp.server.getCommands().performPrefixedCommand(src, c);
                    }
                    sp.setGameMode(GameType.SURVIVAL);
                    sp.getInventory().clearContent();
                    sp.setItemInHand(InteractionHand.MAIN_HAND, gun(sp));
                    sp.getInventory().setItem(1, AmmoItemBuilder.create().setId(ammo()).setCount(4).build());
                    // Same position, facing yaw 0 with a level view.
                    sp.connection.teleport(sp.getX(), sp.getY(), sp.getZ(), 0f, 0f);
                });
            }
            // Scheduled 10 ticks after the equip step, so the server-side operator calls
            // initialData and then draws the gun that is already in the main hand.
            case 50 -> server(mc, sp -> {
                IGunOperator gun = IGunOperator.fromLivingEntity(sp);
                gun.initialData();
                gun.draw(sp::getMainHandItem);
            });
            case 95 -> {
                // Log the gun's scope attachment state and whether the model has a scope node.
                ItemStack held = mc.player.getMainHandItem();
                // Logs the built-in and installed scope ids and whether the gun model has a
                // "scope_pos" node. If no gun display is found, the model is null and both model
                // fields log as null.
                if (held.getItem() instanceof com.tacz.guns.api.item.IGun g) {
                    var type = com.tacz.guns.api.item.attachment.AttachmentType.SCOPE;
                    com.tacz.guns.client.model.BedrockGunModel model = com.tacz.guns.api.TimelessAPI
                            .getGunDisplay(held).map(d -> d.getGunModel()).orElse(null);
                    SelriNo.LOGGER.info("LAUNCHERSHOW scope builtin={} installed={} builtinStack={} model={} scopePos={}",
                            g.getBuiltInAttachmentId(held, type), g.getAttachmentId(held, type),
                            g.getBuiltinAttachment(held, type),
                            model == null ? null : model.getClass().getSimpleName(),
                            model == null ? null : model.getNode("scope_pos") != null);
                }
                shot(mc, "fp_idle");
            }
            // Holds the mapping for mouse button 1 down from tick 97 to tick 137. The aim
            // screenshot and the logged aim progress at tick 135 come 38 ticks into that hold.
            case 97 -> // ads on
                    KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(1), true);
            case 135 -> {
                // how far into ADS the client is when the aim screenshot is taken
                SelriNo.LOGGER.info("LAUNCHERSHOW aimProgress {}", op.getClientAimingProgress(1.0F));
                shot(mc, "fp_aim");
            }
            case 137 -> KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(1), false); // ads off
            case 150 -> mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            case 162 -> shot(mc, "tp_front");
            case 164 -> mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            case 176 -> shot(mc, "tp_back");
            case 178 -> mc.options.setCameraType(CameraType.FIRST_PERSON);
            // The result of shoot is logged. The screenshot 4 ticks later is meant to catch the
            // firing frame.
            case 190 -> SelriNo.LOGGER.info("LAUNCHERSHOW shoot -> {}", op.shoot());
            case 194 -> shot(mc, "fp_fire");
            // Screenshots at ticks 246, 270, 296 and 330 capture the reload at 16, 40, 66 and 100
            // ticks after it starts.
            case 230 -> op.reload();
            case 246 -> shot(mc, "fp_reload_a");
            case 270 -> shot(mc, "fp_reload_b");
            case 296 -> shot(mc, "fp_reload_c");
            case 330 -> shot(mc, "fp_reload_d");
            // The inventory screen opens at tick 345, is captured 10 ticks later and is closed at
            // tick 357.
            case 345 -> {
                mc.options.hideGui = false;
                mc.options.setCameraType(CameraType.FIRST_PERSON);
                mc.setScreen(new InventoryScreen(mc.player));
            }
            case 355 -> shot(mc, "inventory");
            case 357 -> mc.setScreen(null);
            case 360 -> {
                mc.options.hideGui = false;
                server(mc, sp -> {
                    net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                    // Drop them ~1.6 blocks ahead along the player's facing direction.
                    double px = sp.getX() - Math.sin(Math.toRadians(sp.getYRot())) * 1.6;
                    double pz = sp.getZ() + Math.cos(Math.toRadians(sp.getYRot())) * 1.6;
                    drop(level, px - 0.6, sp.getY() + 0.1, pz, gun(sp));
                    drop(level, px + 0.7, sp.getY() + 0.1, pz,
                            AmmoItemBuilder.create().setId(ammo()).setCount(2).build());
                    // Pitch the player down to look at the dropped items.
                    sp.connection.teleport(sp.getX(), sp.getY(), sp.getZ(), sp.getYRot(), 62f);
                });
            }
            case 395 -> shot(mc, "ground");
            // mc.stop shuts the client down, which ends the run after the last screenshot at tick
            // 395.
            case 400 -> {
                SelriNo.LOGGER.info("LAUNCHERSHOW done");
                mc.stop();
            }
            default -> {
            }
        }
    }

    /**
     * Builds the gun with one round loaded plus the default virtual attachments for GUN. When the
     * scope property is non-empty, that scope is added and the stack is built with the player's
     * registry access. The same helper supplies both the equipped gun and the dropped copy.
     */
    private static net.minecraft.world.item.ItemStack gun(net.minecraft.server.level.ServerPlayer sp) {
        com.tacz.guns.api.item.builder.GunItemBuilder b = com.tacz.guns.api.item.builder.GunItemBuilder.create()
                .setId(GUN).setAmmoCount(1)
                .putAllVirtualAttachment(com.tacz.guns.util.DefaultGunAttachments.defaults(GUN));
        if (SCOPE.isEmpty()) {
            return b.build();
        }
        return b.putAttachment(com.tacz.guns.api.item.attachment.AttachmentType.SCOPE,
                ResourceLocation.parse(SCOPE)).build(sp.registryAccess());
    }

    /**
     * Uses the ammo id from the gun's common index when the gun is loaded. Otherwise it falls back
     * to the mod's guided_rocket id.
     */
    private static ResourceLocation ammo() {
        return com.tacz.guns.api.TimelessAPI.getCommonGunIndex(GUN)
                .map(i -> i.getGunData().getAmmoId()).orElse(SelriNo.id("guided_rocket"));
    }

    /**
     * The ItemEntity constructor gives a random initial motion. Zeroing it keeps each item where
     * it was placed, and unlimited lifetime keeps it from despawning before the ground shot.
     */
    private static void drop(net.minecraft.server.level.ServerLevel level,
                             double x, double y, double z, net.minecraft.world.item.ItemStack stack) {
        net.minecraft.world.entity.item.ItemEntity e = new net.minecraft.world.entity.item.ItemEntity(
                level, x, y, z, stack);
        e.setDeltaMovement(0, 0, 0);
        e.setUnlimitedLifetime();
        level.addFreshEntity(e);
    }

    /**
     * Queues the action on the integrated server thread, finding the ServerPlayer by the UUID
     * captured on the client thread. If that player is gone, the step is skipped. A
     * RuntimeException is logged, not rethrown, so later scheduled steps still run.
     */
    private static void server(Minecraft mc, Consumer<net.minecraft.server.level.ServerPlayer> action) {
        IntegratedServer server = mc.getSingleplayerServer();
        java.util.UUID uuid = mc.player.getUUID();
        server.execute(() -> {
            net.minecraft.server.level.ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
            if (sp == null) {
                return;
            }
            try {
                action.accept(sp);
            } catch (RuntimeException e) {
                SelriNo.LOGGER.error("LAUNCHERSHOW step failed", e);
            }
        });
    }

    /**
     * Screenshot.grab writes under the game directory's screenshots folder. The file name is
     * PREFIX plus the step name, and the callback logs only the step name.
     */
    private static void shot(Minecraft mc, String name) {
        Screenshot.grab(mc.gameDirectory, PREFIX + name + ".png", mc.getMainRenderTarget(),
                msg -> SelriNo.LOGGER.info("LAUNCHERSHOW screenshot {}", name));
    }
}
