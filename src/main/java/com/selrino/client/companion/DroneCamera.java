/*
 * Runs a client-side piloting mode in which rendering follows a drone entity, found by UUID among
 * the loaded entities, while the player stays put. start saves the current view, switches to first
 * person, moves the camera onto the drone and sends a Command packet; stop undoes this and sends
 * another. While the static active UUID is set, the event handlers cancel vanilla movement,
 * clicks, scrolling, hand rendering, listed HUD layers and some screens. Each client tick turns
 * the held keys into a Control packet, and at render time the camera gets the player's view angles
 * plus an eased roll before the cockpit overlay is drawn.
 */
package com.selrino.client.companion;

import com.tacz.guns.api.item.IGun;
import com.selrino.companion.CompanionNetwork;
import com.selrino.companion.PlayerDrone;
import com.selrino.radiation.RobotJam;

import java.util.Set;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.Input;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The drone-camera mode: while {@link #active()} the client views through a drone entity, drives it with the
 * normal movement keys and shows a {@link DroneHud cockpit overlay}.
 *
 * <p>Input is taken over by cancelling the relevant events; the server gets explicit
 * {@link CompanionNetwork.Control control} packets.
 */
@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT)
public final class DroneCamera {
    /** All HUD layers that don't make sense while piloting a drone. */
    private static final Set<ResourceLocation> HIDDEN_LAYERS = Set.of(
            VanillaGuiLayers.HOTBAR, VanillaGuiLayers.PLAYER_HEALTH, VanillaGuiLayers.FOOD_LEVEL,
            VanillaGuiLayers.ARMOR_LEVEL, VanillaGuiLayers.AIR_LEVEL, VanillaGuiLayers.EXPERIENCE_BAR,
            VanillaGuiLayers.EXPERIENCE_LEVEL, VanillaGuiLayers.SELECTED_ITEM_NAME, VanillaGuiLayers.JUMP_METER,
            VanillaGuiLayers.VEHICLE_HEALTH, VanillaGuiLayers.CROSSHAIR);

    /**
     * UUID of the drone being piloted; null means the mode is off, and every handler checks it
     * first.
     */
    private static @Nullable UUID active;
    /** Hand chosen at activation; sent along with the start and stop commands. */
    private static boolean mainHand = true;
    /**
     * Camera type in use before start; stop restores it only when it is non-null.
     */
    private static @Nullable CameraType previousView;

    /** Edge detection for the use-key marker trigger. */
    private static boolean useWasDown;
    /** Visual roll in degrees, eased toward the commanded strafe tilt. */
    private static float roll, rollO;

    private DroneCamera() {
    }

    /**
     * True from a successful start until the next stop or logout.
     */
    public static boolean active() {
        return active != null;
    }

    /**
     * Compares UUIDs rather than entity references, so it matches whichever client-side instance
     * carries the piloted id.
     */
    public static boolean controls(Entity entity) {
        return active != null && active.equals(entity.getUUID());
    }

    /** Begin piloting {@code droneId}; does nothing if the entity isn't loaded on this client. */
    public static void start(UUID droneId, boolean mainHand) {
        Minecraft mc = Minecraft.getInstance();
        Entity drone = find(droneId);
        // Returns before touching any state, so a missing drone or player leaves the mode off and
        // sends no packet.
        if (drone == null || mc.player == null) return;

        DroneCamera.active = droneId;
        DroneCamera.mainHand = mainHand;
        // Saved before the switch so stop can return to a third-person view.
        previousView = mc.options.getCameraType();
        // Both roll samples are reset so the first interpolated frame starts level instead of
        // keeping a bank from the last session.
        rollO = roll = 0;
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        // Only rendering follows the drone; mouse look still turns the player, and onCameraAngles
        // copies those angles onto the camera.
        mc.setCameraEntity(drone);
        // Start and stop differ only in the numeric argument, 2 here and 4 in stop, plus the drone
        // id.
        PacketDistributor.sendToServer(new CompanionNetwork.Command(droneId, 2, mainHand));
    }

    /** End piloting and hand the camera back ({@code droneId == null} stops whichever drone is active). */
    public static void stop(@Nullable UUID droneId) {
        // A stop for a different id is ignored so it cannot end the current session; a null id
        // matches whatever is active.
        if (active == null || (droneId != null && !droneId.equals(active))) return;
        Minecraft mc = Minecraft.getInstance();
        UUID was = active;
        // Cleared before the player check so the mode ends even with no player, in which case the
        // camera is not restored and no packet is sent.
        active = null;
        if (mc.player == null) return;

        mc.setCameraEntity(mc.player);
        if (previousView != null) mc.options.setCameraType(previousView);
        // The stop packet is skipped when there is no connection to send it over.
        if (mc.getConnection() != null) {
            PacketDistributor.sendToServer(new CompanionNetwork.Command(was, 4, mainHand));
        }
    }

    /**
     * Linear scan over the entities the level renders; null when there is no level or the id isn't
     * loaded, which onTick treats as the drone being gone.
     */
    private static @Nullable Entity find(UUID id) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity.getUUID().equals(id)) return entity;
        }
        return null;
    }

    @SubscribeEvent
    public static void onTickPre(ClientTickEvent.Pre event) {
        // Swallow hotbar, drop, swap-offhand and pick-item clicks while piloting.
        if (active == null) return;
        Options o = Minecraft.getInstance().options;
        // Runs in the Pre phase, before vanilla handles key bindings, so emptying each click queue
        // here means vanilla never sees those presses.
        for (KeyMapping slot : o.keyHotbarSlots) while (slot.consumeClick()) {
        }
        while (o.keyDrop.consumeClick()) {
        }
        while (o.keySwapOffhand.consumeClick()) {
        }
        while (o.keyPickItem.consumeClick()) {
        }
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        if (active == null) return;
        Minecraft mc = Minecraft.getInstance();
        Entity drone = find(active);
        // Ends the session if the player or drone has died or the drone is no longer loaded on
        // this client.
        if (mc.player == null || !mc.player.isAlive() || drone == null || !drone.isAlive()) {
            stop(null);
            return;
        }
        // Checked before the screen test, so the exit key ends piloting even while a screen is
        // open.
        if (CompanionClient.EXIT_CAMERA.consumeClick()) {
            stop(null);
            return;
        }
        // With any screen open no Control packet goes out, so the drone gets no input that tick.
        if (mc.screen != null) return;

        // Sample the drive keys straight off the options.
        Options o = mc.options;
        // Each axis is +1, -1 or 0; opposite keys held together cancel, e.g. forward and back both
        // down give forward = 0.
        float forward = (o.keyUp.isDown() ? 1 : 0) - (o.keyDown.isDown() ? 1 : 0);
        float strafe = (o.keyLeft.isDown() ? 1 : 0) - (o.keyRight.isDown() ? 1 : 0);
        float vertical = (o.keyJump.isDown() ? 1 : 0) - (o.keyShift.isDown() ? 1 : 0);
        boolean boost = o.keySprint.isDown();
        boolean fire = o.keyAttack.isDown();
        // Aim comes from the player's rotation because mouse look turns the player, not the drone.
        float yaw = mc.player.getYRot();
        float pitch = mc.player.getXRot();
        boolean use = o.keyUse.isDown();
        // True only on the tick the use key goes from up to down, so holding it marks once.
        boolean mark = use && !useWasDown;
        useWasDown = use;

        // Bank into strafes: ease the roll angle toward ±6°.
        rollO = roll;
        // Moves a quarter of the remaining gap each tick after saving the old value for
        // interpolation: holding left (strafe 1) targets -6, so from 0 roll goes -1.5, -2.625,
        // -3.47 toward -6, and releasing eases back to 0.
        roll += ((-strafe * 6f) - roll) * 0.25f;

        // Turn the drone with the player's view direction.
        drone.setYRot(yaw);
        // Set on the client copy so the drone faces the aim direction at once in this view.
        drone.setXRot(pitch);
        if (drone instanceof LivingEntity living) {
            living.setYHeadRot(yaw);
            // Head and body are both set on living drones so the rendered body turns with the
            // head.
            living.yBodyRot = yaw;
        }

        // Sent on every tick that reaches here, even with all inputs at zero, so the server
        // receives full state each tick rather than only changes.
        PacketDistributor.sendToServer(new CompanionNetwork.Control(active, forward, strafe, vertical,
                yaw, pitch, fire, mark, boost));
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (active == null) return;
        Minecraft mc = Minecraft.getInstance();
        // Angles are overridden only while the camera sits on an entity other than the player.
        if (mc.player == null || mc.getCameraEntity() == mc.player) return;
        float partial = (float) event.getPartialTick();
        // Uses the player's partial-tick view angles, so the view turns smoothly between ticks
        // even though the drone's rotation only updates per tick.
        event.setYaw(mc.player.getViewYRot(partial));
        event.setPitch(mc.player.getViewXRot(partial));
        // Roll is interpolated between the last two tick values for smooth banking at any frame
        // rate.
        event.setRoll(Mth.lerp(partial, rollO, roll));
    }

    /** Pause-Esc / inventory-hotkey while flying: leave the camera (and let the screen NOT open). */
    @SubscribeEvent
    public static void onScreen(ScreenEvent.Opening event) {
        if (active == null) return;
        Screen screen = event.getNewScreen();
        // Only these screens are blocked; others, such as chat, open normally and stop onTick from
        // sending controls.
        if (screen instanceof PauseScreen || screen instanceof InventoryScreen
                || screen instanceof CreativeModeInventoryScreen) {
            event.setCanceled(true);
            // Esc therefore leaves the drone instead of pausing; a second Esc, with the mode off,
            // opens the pause menu.
            stop(null);
        }
    }

    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        // Blocks hotbar scrolling in flight; scrolling inside an open screen still works.
        if (active != null && Minecraft.getInstance().screen == null) event.setCanceled(true);
    }

    /** Suppress vanilla movement application: the drone is the only thing that may move. */
    @SubscribeEvent
    public static void onMovement(MovementInputUpdateEvent event) {
        if (active == null) return;
        Input in = event.getInput();
        // Zeroing the Input after it is filled keeps the player body still, while onTick reads the
        // same keys straight from the options to drive the drone.
        in.forwardImpulse = 0;
        in.leftImpulse = 0;
        in.right = in.left = in.down = in.up = in.jumping = in.shiftKeyDown = false;
    }

    /** Attack / use clicks reach the drone through the control packet, never through vanilla interaction. */
    @SubscribeEvent
    public static void onClick(InputEvent.InteractionKeyMappingTriggered event) {
        if (active == null) return;
        // Cancelling alone would still swing the arm; turning off the swing stops that too.
        event.setCanceled(true);
        event.setSwingHand(false);
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        // Hides the player's first-person hand, which would otherwise be drawn over the drone
        // view.
        if (active != null) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLayer(RenderGuiLayerEvent.Pre event) {
        // Only layers in the set are cancelled; any other layer still renders.
        if (active != null && HIDDEN_LAYERS.contains(event.getName())) event.setCanceled(true);
    }

    /** Drop the camera state on disconnect. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Only the id is cleared here; no stop packet is sent and the camera is not reset.
        active = null;
    }

    @SubscribeEvent
    public static void onOverlay(RenderGuiEvent.Post event) {
        if (active == null) return;
        Minecraft mc = Minecraft.getInstance();
        Entity drone = find(active);
        // The whole overlay is skipped on any frame where the drone can't be found locally.
        if (drone == null || mc.player == null) return;

        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.font;
        int w = g.guiWidth();
        int h = g.guiHeight();
        // Blink phases are based on game ticks, so they follow the world clock rather than the
        // frame rate.
        long time = mc.level.getGameTime();
        int pad = 10;

        // Viewfinder brackets in the screen corners.
        int len = 18;
        int brackets = 0xCCFFFFFF;
        // Each corner is an L of two 2-pixel-thick strips 18 long, inset 10 from the screen edges.
        g.fill(pad, pad, pad + len, pad + 2, brackets);
        g.fill(pad, pad, pad + 2, pad + len, brackets);
        g.fill(w - pad - len, pad, w - pad, pad + 2, brackets);
        g.fill(w - pad - 2, pad, w - pad, pad + len, brackets);
        g.fill(pad, h - pad - 2, pad + len, h - pad, brackets);
        g.fill(pad, h - pad - len, pad + 2, h - pad, brackets);
        g.fill(w - pad - len, h - pad - 2, w - pad, h - pad, brackets);
        g.fill(w - pad - 2, h - pad - len, w - pad, h - pad, brackets);

        // Top-left: REC dot, title, health bar.
        boolean blink = (time / 10) % 2 == 0;
        // On for 10 ticks, off for 10: game times 0-9 show the dot, 10-19 hide it.
        if (blink) g.fill(pad + 8, pad + 8, pad + 13, pad + 13, 0xFFFF3030);
        Component title = Component.translatable("gui.selrino.camera.title");
        g.drawString(font, title, pad + 17, pad + 7, 0xFF7FD4FF, true);
        if (drone instanceof LivingEntity health) {
            // Clamped so health above max or below zero can't overdraw the 60-pixel bar.
            float fraction = Mth.clamp(health.getHealth() / health.getMaxHealth(), 0f, 1f);
            // The bar starts 8 pixels after the title, so its position follows the width of the
            // translated title.
            int bar = pad + 17 + font.width(title) + 8;
            int bar2 = pad + 8;
            // Green above half health, yellow above a quarter, red at or below a quarter; exactly
            // 0.25 is red.
            int hurtColor = fraction > 0.5f ? 0xFF4CD964 : fraction > 0.25f ? 0xFFFFCC00 : 0xFFFF3B30;
            g.fill(bar - 1, bar2 - 1, bar + 61, bar2 + 6, 0xAA000000);
            // A 62x7 dark backing sits one pixel outside the 60x5 fill.
            g.fill(bar, bar2, bar + Math.round(60 * fraction), bar2 + 5, hurtColor);
        }

        if (drone instanceof PlayerDrone shuttle) {
            // The battery row sits one row below the title, at the title's x.
            DroneHud.camera(g, font, shuttle, pad + 17, pad + 20, w, time);
        }
        // Drawn after the top-left block so the static covers it; the right column, reticle and
        // hints are drawn later and stay on top.
        if (RobotJam.isJammed(drone)) DroneHud.jammed(g, font, w, h, time);

        // Right column: ammo, altitude AGL, speed, range.
        double range = 96;
        double dist = drone.distanceTo(mc.player);
        Vec3 vel = drone.getDeltaMovement();
        // Full 3D speed in blocks per tick, times 20 ticks per second and 3.6 for m/s to km/h: 0.5
        // blocks/tick gives 0.5*20*3.6 = 36 km/h.
        int speed = (int) Math.round(Math.sqrt(vel.x * vel.x + vel.z * vel.z + vel.y * vel.y) * 20 * 3.6); // blocks/tick -> km/h
        int groundDist = groundBelow(drone);
        // Shows "-" unless the drone is a living entity with a gun item in its main hand.
        String ammo = drone instanceof LivingEntity shooter
                && shooter.getMainHandItem().getItem() instanceof IGun gun
                ? String.valueOf(gun.getCurrentAmmoCount(shooter.getMainHandItem())) : "-";
        Component[] right = {
                Component.translatable("gui.selrino.camera.ammo", ammo),
                Component.translatable("gui.selrino.camera.altitude", groundDist),
                Component.translatable("gui.selrino.camera.speed", speed),
                Component.translatable("gui.selrino.camera.range", Math.round(dist), Math.round(range))};
        for (int i = 0; i < right.length; i++) {
            // Only the range row (index 3) turns red, once distance exceeds 85% of 96, i.e. beyond
            // 81.6 blocks.
            int color = i == 3 && dist > range * 0.85 ? 0xFFFF5050 : 0xFFE8E8E8;
            Component line = right[i];
            // Right-aligned so each row ends 18 pixels from the right edge, rows 11 pixels apart.
            g.drawString(font, line, w - pad - 8 - font.width(line), pad + 8 + i * 11, color, true);
        }

        // Center reticle.
        int cx = w / 2;
        int cy = h / 2;
        // Four 5-pixel arms leave a 2-pixel gap around the centre pixel.
        g.fill(cx - 7, cy, cx - 2, cy + 1, 0xDDFFFFFF);
        g.fill(cx + 2, cy, cx + 7, cy + 1, 0xDDFFFFFF);
        g.fill(cx, cy - 7, cx + 1, cy - 2, 0xDDFFFFFF);
        g.fill(cx, cy + 2, cx + 1, cy + 7, 0xDDFFFFFF);

        // Bottom: key hints.
        Component hints = Component.translatable("gui.selrino.camera.keys1");
        Component exit = Component.translatable("gui.selrino.camera.exit", CompanionClient.EXIT_CAMERA.getTranslatedKeyMessage());
        // Two text rows 11 apart, the first 36 pixels above the bottom edge.
        int by = h - pad - 26;
        // The backdrop is sized to the first hint line and extends 4 pixels past it on each side.
        g.fill(cx - font.width(hints) / 2 - 4, by - 3, cx + font.width(hints) / 2 + 4, by + 22, 0x88000000);
        g.drawCenteredString(font, hints, cx, by, 0xFFE0E0E0);
        g.drawCenteredString(font, exit, cx, by + 11, 0xFFFFD34D);
    }

    /** Blocks below the drone down to the first block with a collision shape, capped at 64. */
    private static int groundBelow(Entity entity) {
        Level level = entity.level();
        // Starts at the drone's own block, so a drone inside a solid block reads 0.
        BlockPos.MutableBlockPos cursor = entity.blockPosition().mutable();
        for (int i = 0; i < 64; i++) {
            // Counts blocks without collision; a drone at y 66.3 over a solid block at 64 checks
            // 66 and 65 as empty and returns 2 at 64.
            if (!level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty()) return i;
            cursor.move(0, -1, 0);
        }
        // Anything deeper, including the void, reports the cap.
        return 64;
    }
}
