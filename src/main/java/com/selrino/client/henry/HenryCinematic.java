package com.selrino.client.henry;

import com.selrino.boss.henry.GigaHenry;
import com.selrino.boss.henry.HenryFx;
import com.selrino.client.companion.DroneCamera;

import net.minecraft.ChatFormatting;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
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
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side execution of {@link HenryFx.Cinematic} — the intro cinematic.
 *
 * <p>Runs on a single invisible {@link Marker} used as the camera entity: the
 * view is locked in first person and a shot list, keyed on the boss's own
 * {@link GigaHenry#introElapsed introElapsed}, glides the marker through
 * positions defined in the boss's facing axes. Sneaking skips the cinematic.
 * The player is never moved.
 */
@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT)
public final class HenryCinematic {
    /**
     * One shot-list key: a segment-start time, boss-facing-axis position
     * offsets (forward/up/right relative to {@code boss.position()}) and a
     * look-at height offset. A {@code player} key has no boss-relative
     * position: it frames the player's own eye and view direction.
     */
    private record Key(float t, double forward, double up, double right, float lookY, boolean player) {
    }

    /** The shot list, in intro ticks. Segment k runs from key k to k+1. */
    private static final Key[] KEYS = {
            new Key(0f, 0, 0, 0, 0f, true), // player's view
            new Key(22f, 22, 11, 7, 4f, false),
            new Key(45f, 15, 6, 12, 3.5f, false),
            new Key(70f, 2, 5.5, 14, 5f, false),
            new Key(96f, -3, 7, 12, 5.5f, false),
            new Key(103f, 10, 1.2, 0, 4f, false),
            new Key(125f, 8, 1, 1.5, 3f, false),
            new Key(140f, 6, 3.2, 0, 4.6f, false),
            new Key(186f, 5, 3.8, 0.6, 4.7f, false),
            new Key(200f, 0, 0, 0, 0f, true) // back to the player's view
    };

    @Nullable
    private static Marker cam;
    private static int bossId = -1;
    private static int waiting;
    @Nullable
    private static CameraType previousView;

    // Player's view at the start, blended into the first shot
    private static Vec3 startEye = Vec3.ZERO;
    private static Vec3 startLook = Vec3.ZERO;
    @Nullable
    private static Vec3 front;
    private static float yawPrev;
    private static float frontYaw;

    private static float bars;
    private static float barsO;
    private static float rollT;
    private static boolean skipArmed;

    public static boolean active() {
        return cam != null;
    }

    /** Entry point, called through {@code HenryFx.cinematicSink} set in HenryClient.setup(). */
    public static void start(HenryFx.Cinematic cinematic) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || DroneCamera.active() || active()) {
            return;
        }
        Marker m = EntityType.MARKER.create(mc.level);
        if (m == null) {
            return;
        }
        bossId = cinematic.entity();
        // Start exactly on the player's own view and smoothstep into the shot
        // list, so the camera moves continuously instead of teleporting.
        startEye = mc.player.getEyePosition();
        startLook = startEye.add(mc.player.getLookAngle().scale(10));
        m.moveTo(startEye.x, startEye.y, startEye.z, mc.player.getYRot(), mc.player.getXRot());
        yawPrev = mc.player.getYRot();
        cam = m;
        front = null;
        waiting = 0;
        barsO = 0;
        bars = 0;
        // Entering with sneak already held: the player has to release it
        // before sneaking can skip.
        skipArmed = !mc.options.keyShift.isDown();
        previousView = mc.options.getCameraType();
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        mc.setCameraEntity(m);
    }

    public static void stop() {
        if (cam == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        cam = null;
        bossId = -1;
        if (mc.player != null) {
            mc.setCameraEntity(mc.player);
        }
        if (previousView != null) {
            mc.options.setCameraType(previousView);
        }
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        if (cam == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || !mc.player.isAlive()) {
            stop();
            return;
        }
        // Saved before any early return, so onOverlay's partial-tick lerp holds steady on ticks
        // that bail out.
        barsO = bars;
        boolean shift = mc.options.keyShift.isDown();
        if (!shift) {
            skipArmed = true;
        } else if (skipArmed) {
            // Sneaking skips the cinematic.
            stop();
            return;
        }
        if (!(mc.level.getEntity(bossId) instanceof GigaHenry boss)) {
            // Boss not loaded on the client yet: wait up to 40 ticks for it.
            if (++waiting > 40) {
                stop();
            }
            return;
        }
        if (!boss.inIntro() || boss.dying()) {
            stop();
            return;
        }
        // The first tick after start() snaps to the boss's body yaw. After that the axes follow it
        // by 8% of the remaining angle per tick, so a turning boss swings the shots gradually.
        // This must run before shot(), because place() reads front.
        frontYaw = front == null ? boss.yBodyRot : Mth.rotLerp(0.08f, frontYaw, boss.yBodyRot);
        front = Vec3.directionFromRotation(0, frontYaw);
        float t = boss.introElapsed(0);
        // Eases 25% of the remaining gap per tick. From 0 that gives 0.25, 0.44, 0.58…; after
        // intro tick 188 it eases back toward 0.
        bars += ((t > 188f ? 0f : 1f) - bars) * 0.25f;
        rollT = t;
        Vec3[] shot = shot(mc, boss, t);
        // Only the camera position is lifted; the look-at point stays where the shot put it.
        Vec3 pos = free(mc, shot[0]);
        Vec3 d = shot[1].subtract(pos);
        // Minecraft yaw: 0 faces +Z and 90 faces -X. So d = (-1, 0, 0) gives atan2(1, 0) = 90.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        // Keep the yaw continuous with the previous tick across ±180°.
        while (yaw - yawPrev > 180f) {
            yaw -= 360f;
        }
        while (yaw - yawPrev < -180f) {
            yaw += 360f;
        }
        // yawPrev is stored unwrapped, so yaw may drift past ±180 over many turns.
        yawPrev = yaw;
        // Negated because Minecraft pitch is negative when looking up.
        float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        // Stores last tick's pose first, so the renderer interpolates between the two ticks at
        // frame rate.
        cam.setOldPosAndRot();
        cam.setPos(pos.x, pos.y, pos.z);
        cam.setYRot(yaw);
        cam.setXRot(pitch);
    }

    /** Segment-interpolated shot in world space: [camera pos, look-at]. */
    private static Vec3[] shot(Minecraft mc, GigaHenry boss, float t) {
        int i = 0;
        // Stops at KEYS.length - 2 so KEYS[i + 1] always exists. A t past the last key stays on
        // the final segment, with k clamped to 1.
        while (i < KEYS.length - 2 && t >= KEYS[i + 1].t()) {
            i++;
        }
        Key a = KEYS[i];
        Key b = KEYS[i + 1];
        // Key times must strictly increase, or this divides by zero or goes negative. Example: t =
        // 27.75 between keys 22 and 45 gives k = 0.25, which smoothstep turns into 0.15625.
        float k = Mth.clamp((t - a.t()) / (b.t() - a.t()), 0f, 1f);
        k = k * k * (3 - 2 * k);
        // Only the opening player key uses the frozen start view. The closing one is always b, so
        // it tracks the player's current eye.
        Vec3[] pa = place(mc, boss, a, i == 0);
        Vec3[] pb = place(mc, boss, b, false);
        // The look-at point follows the boss's hover height; on a segment
        // touching a player key the hover is blended in with the segment.
        Vec3 hover = new Vec3(0, boss.hoverHeight(0f), 0);
        return new Vec3[]{
                pa[0].lerp(pb[0], k),
                pa[1].lerp(pb[1], k).add(a.player() ? hover.scale(k) : b.player() ? hover.scale(1 - k) : hover)
        };
    }

    private static Vec3[] place(Minecraft mc, GigaHenry boss, Key key, boolean first) {
        if (key.player()) {
            if (first) {
                return new Vec3[]{startEye, startLook};
            }
            Vec3 eye = mc.player.getEyePosition();
            return new Vec3[]{eye, eye.add(mc.player.getLookAngle().scale(10))};
        }
        Vec3 f = front;
        // Horizontal right-hand vector of the facing. For f = (0, 0, 1), r = (-1, 0, 0).
        Vec3 r = new Vec3(-f.z, 0, f.x);
        Vec3 base = boss.position();
        Vec3 pos = base.add(f.scale(key.forward()))
                .add(r.scale(key.right()))
                .add(0, key.up(), 0);
        // The look-at point stays on the boss's vertical axis at lookY; the side offsets apply to
        // the camera only.
        return new Vec3[]{pos, base.add(0, key.lookY(), 0)};
    }

    /** Lifts the camera out of suffocating blocks, at most 8 blocks up. */
    private static Vec3 free(Minecraft mc, Vec3 pos) {
        // Tests up to 8 positions one block apart. If all of them suffocate, the position 8 blocks
        // up is returned unchecked.
        for (int i = 0; i < 8; i++) {
            BlockPos bp = BlockPos.containing(pos);
            if (!mc.level.getBlockState(bp).isSuffocating(mc.level, bp)) {
                return pos;
            }
            pos = pos.add(0, 1, 0);
        }
        return pos;
    }

    /** A brief camera roll of up to -9° around intro tick 102. */
    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        if (cam == null) {
            return;
        }
        // Triangle weight: 1 at tick 102, 0 outside 92–112. Example: tick 97 gives 0.5, a roll of
        // -4.5°.
        float dive = Mth.clamp(1f - Math.abs(rollT - 102f) / 10f, 0f, 1f);
        // Subtracted from the existing roll so other roll changes still stack.
        event.setRoll(event.getRoll() - 9f * dive);
    }

    /** Freezes the player's movement input while the cinematic runs. */
    @SubscribeEvent
    public static void onMovement(MovementInputUpdateEvent event) {
        if (cam == null) {
            return;
        }
        Input in = event.getInput();
        in.forwardImpulse = 0;
        in.leftImpulse = 0;
        // Clearing shiftKeyDown keeps the player from crouching; the skip reads keyShift directly,
        // so it still works.
        in.right = in.left = in.down = in.up = in.jumping = in.shiftKeyDown = false;
    }

    /** Blocks attack, use and pick-block while the cinematic runs. */
    @SubscribeEvent
    public static void onClick(InputEvent.InteractionKeyMappingTriggered event) {
        if (cam == null) {
            return;
        }
        event.setCanceled(true);
        // Cancelling alone still swings the arm; this suppresses it.
        event.setSwingHand(false);
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        if (cam != null) {
            event.setCanceled(true);
        }
    }

    /** Hides every GUI layer, crosshair included, while the cinematic runs. */
    @SubscribeEvent
    public static void onLayer(RenderGuiLayerEvent.Pre event) {
        if (cam != null) {
            // onOverlay draws in RenderGuiEvent.Post, which these cancellations don't suppress.
            event.setCanceled(true);
        }
    }

    /** Drops cinematic and voice state on disconnect. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        cam = null;
        bossId = -1;
        HenryVoiceClient.reset();
    }

    /** Letterbox bars, the current voice subtitle and the skip hint. */
    @SubscribeEvent
    public static void onOverlay(RenderGuiEvent.Post event) {
        if (cam == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics g = event.getGuiGraphics();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float b = Mth.lerp(partial, barsO, bars);
        int w = g.guiWidth();
        int h = g.guiHeight();
        // Each bar is 12% of the GUI height at full. With h = 240 that is 28.8, rounded to 29 px.
        int bh = Math.round(h * 0.12f * b);
        // Also skips the subtitle and hint, so nothing draws until the bars have some height.
        if (bh <= 0) {
            return;
        }
        g.fill(0, 0, w, bh, 0xFF000000);
        g.fill(0, h - bh, w, h, 0xFF000000);

        Component sub = HenryVoiceClient.subtitle();
        float alpha = HenryVoiceClient.alpha(partial) * b;
        // Vanilla's font draws a colour whose alpha byte is under 4 fully opaque, so near-zero
        // fades are not drawn at all.
        if (sub != null && alpha > 0.05f) {
            g.pose().pushPose();
            // Centred in the lower bar. The 6 px is about half of a 9 px line scaled by 1.35.
            g.pose().translate(w / 2f, h - bh / 2f - 6, 0);
            g.pose().scale(1.35f, 1.35f, 1f);
            Component line = sub.copy().withStyle(ChatFormatting.ITALIC);
            // Centred on the translated origin; the scale applies around it.
            g.drawString(mc.font, line, -mc.font.width(line) / 2, 0,
                    (Math.round(alpha * 255) << 24) | 0xF2DDA6, false);
            g.pose().popPose();
        }

        // The skip hint, bottom-right inside the lower bar.
        Component skip = Component.translatable("gui.selrino.henry.skip",
                mc.options.keyShift.getTranslatedKeyMessage());
        // Right-aligned with an 8 px margin. Its alpha peaks at 144 of 255, dimmer than the
        // subtitle.
        g.drawString(mc.font, skip, w - 8 - mc.font.width(skip), h - 12,
                (Math.round(b * 144f) << 24) | 0xA0A0A0, false);
    }

    private HenryCinematic() {
    }
}
