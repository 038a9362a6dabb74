/*
 * Gives the local player's ejected casings a client-only "twin" entity that flies at once, while
 * the server creates the real casing. A shot reaches eject either from a shell notice or from a
 * by-hand timer that onFire starts. The shot is queued in EJECTS, or in EJECTS_3P for third
 * person. Queued shots are launched during the hand render pass, where a depth readout finds the
 * gun's edge, or by launchThirdPerson; if nothing launches them within EJECT_WAIT_MS they are only
 * reported to the server. fly sends a token with each twin, and onSpawned pairs it with the
 * server's entity id. onClientTick then ticks the twin until the real casing takes over, and the
 * render hooks hide paired server casings and draw casings over the gun.
 */
package com.selrino.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.api.event.common.GunFireEvent;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.gun.FireMode;
import com.selrino.SelriNo;
import com.selrino.ammo.CasingItem;
import com.selrino.ammo.CasingType;
import com.selrino.casing.CasingEjector;
import com.selrino.casing.CasingFlight;
import com.selrino.casing.CasingPorts;
import com.selrino.config.TmConfig;
import com.selrino.drop.PhysicsItemEntity;
import com.selrino.registry.ModEntities;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.LogicalSide;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT)
public final class FirstPersonCasings {

    /**
     * Age limit, in ticks, below which an unpaired casing near the camera counts as freshly
     * ejected in overGun.
     */
    public static final int YOUNG_TICKS = 8;
    /**
     * 1.8 squared is the 3.24 distance bound in nearTheGun.
     */
    static final double HAND_REACH = 1.8;
    static final int HAND_TICKS = 16;
    /**
     * 0.12 squared is the 0.0144 bound that renderAfterHand uses to split emerging twins from ones
     * that have left the port.
     */
    static final double EMERGE_DISTANCE = 0.12;
    /**
     * Rest ticks allowed for a twin with no partner while a server reply is still possible;
     * without a channel the limit is 10.
     */
    static final int ORPHAN_TICKS = 40;
    /**
     * Ticks after which a twin is dropped whatever its state.
     */
    static final int MAX_AGE = 200;
    /**
     * Cap on live twins; fly drops the oldest ones past it.
     */
    static final int MAX_TWINS = 64;
    /**
     * Radius of the box searched for stray casings; its square, 9, is the bound in ownCasing.
     */
    private static final double NEAR = 3.0;

    /** A client-only casing that flies until the server's real casing can take over. */
    static final class Twin {
        /**
         * Number sent with EjectAt and echoed back in Spawned so the reply finds this twin.
         */
        final int token;
        final PhysicsItemEntity entity;
        /**
         * Render position at launch, before the lift offset is added back by the renderer;
         * emerging versus away is measured from it.
         */
        final Vec3 start;
        /**
         * Zero until the server answers, -1 when no EjectAt channel exists, and otherwise the
         * server entity id.
         */
        int partnerId;
        /**
         * Set once the partner has been found in the level, so that losing it afterwards means the
         * real casing is gone.
         */
        boolean partnerSeen;
        /**
         * Consecutive ticks the twin has rested; reset to zero on any tick it is not resting.
         */
        int restTicks;

        Twin(int token, PhysicsItemEntity entity, Vec3 start) {
            this.token = token;
            this.entity = entity;
            this.start = start;
        }
    }

    private static final List<Twin> TWINS = new ArrayList<>();
    /**
     * Server entity ids that have a live twin; skipInWorld hides them so that only the twin is
     * drawn.
     */
    private static final Set<Integer> PAIRED = new HashSet<>();
    /**
     * Private 64 KiB buffer source for drawing twins in the world stage, flushed at the end of
     * onRenderLevel.
     */
    private static final MultiBufferSource.BufferSource WORLD_BUFFERS =
            MultiBufferSource.immediate(new ByteBufferBuilder(1 << 16));
    private static int nextToken = 1;
    /**
     * Millisecond time of the last accepted eject; starts far in the past so the first shell
     * passes the 10 ms debounce and recentShell is false.
     */
    private static long lastShellAt = -100_000;
    /**
     * Copy of the world projection from AFTER_LEVEL; it stays null until the first frame, and
     * handPass is false until then.
     */
    private static Matrix4f worldProjection;
    /**
     * True while renderAfterHand draws, so that skipInWorld lets those draws through.
     */
    private static boolean drawing;
    public static boolean inHandPass;

    /**
     * Counters for launched twins, completed swaps, casings drawn over the gun, and the largest
     * swap gap.
     */
    public static int shells;
    public static int swaps;
    public static int drawnOverGun;
    public static double maxSwapGap;

    /**
     * A shell waiting to be launched; port holds six camera-space floats (position right, up,
     * forward, then direction) or null for third person, and at is the queue time in milliseconds.
     */
    record Eject(
            CasingType type,
            ResourceLocation gun,
            boolean aim,
            float[] port,
            long at,
            boolean byHand) {
    }

    private static final List<Eject> EJECTS = new ArrayList<>();
    private static final List<Eject> EJECTS_3P = new ArrayList<>();
    private static final long EJECT_WAIT_MS = 250;

    /**
     * A by-hand ejection due at the given millisecond time, valid only if the same gun is still
     * held.
     */
    record ByHand(ResourceLocation gun, long at) {
    }

    private static final List<ByHand> BY_HAND = new ArrayList<>();

    @SubscribeEvent
    public static void onFire(GunFireEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getLogicalSide() != LogicalSide.CLIENT || mc.player == null || event.getShooter() != mc.player) {
            return;
        }
        ItemStack gun = event.getGunItemStack();
        IGun iGun = IGun.getIGunOrNull(gun);
        if (iGun == null) {
            return;
        }
        ResourceLocation id = iGun.getGunId(gun);
        float seconds = CasingFlight.byHandSeconds(id, iGun.getFireMode(gun) == FireMode.SEMI);
        if (seconds > 0) {
            BY_HAND.add(new ByHand(id, Util.getMillis() + Math.round(seconds * 1000f)));
        }
    }

    /**
     * Called each client tick; due entries are always removed, but they eject only while the main
     * hand still holds the gun that fired.
     */
    private static void ejectByHand() {
        if (BY_HAND.isEmpty()) {
            return;
        }
        long now = Util.getMillis();
        Minecraft mc = Minecraft.getInstance();
        Iterator<ByHand> it = BY_HAND.iterator();
        while (it.hasNext()) {
            ByHand b = it.next();
            if (now < b.at()) {
                continue;
            }
            it.remove();
            IGun held = mc.player == null
                    ? null
                    : IGun.getIGunOrNull(mc.player.getMainHandItem());
            if (held == null || !held.getGunId(mc.player.getMainHandItem()).equals(b.gun())) {
                continue;
            }
            eject(true);
        }
    }

    public static void onTaczShell() {
        eject(false);
    }

    /**
     * Decides whether and how a shell flies, then queues it or reports it to the server at once.
     */
    private static void eject(boolean byHand) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.getConnection() == null) {
            return;
        }
        long now = Util.getMillis();
        // Two ejects within 10 ms, such as a by-hand timer and a shell notice in the same frame,
        // produce only one casing.
        if (now - lastShellAt < 10) {
            return;
        }
        lastShellAt = now;
        // If the server config is not loaded yet, ejection and item physics are treated as
        // enabled.
        boolean configured = TmConfig.SERVER_SPEC.isLoaded();
        if (configured && !TmConfig.EJECT_CASINGS.get()) {
            return;
        }
        ItemStack gun = mc.player.getMainHandItem();
        IGun iGun = IGun.getIGunOrNull(gun);
        if (iGun == null || CasingEjector.keepsCasings(gun)) {
            return;
        }
        Optional<CasingType> type = CasingEjector.casingOf(mc.level, gun);
        if (type.isEmpty()) {
            return;
        }
        ResourceLocation id = iGun.getGunId(gun);
        boolean aim = IClientPlayerGunOperator.fromLocalPlayer(mc.player).getClientAimingProgress(1f) > 0.5f;
        boolean physics = !configured || TmConfig.ITEM_PHYSICS.get();
        // In third person the muzzle port comes later from the third-person renderer, so the shot
        // waits in EJECTS_3P without a port.
        if (physics && !handPass() && thirdPersonView()) {
            EJECTS_3P.add(new Eject(type.get(), id, aim, null, now, byHand));
            return;
        }
        // A first-person flight needs the port captured from the last hand render; without it the
        // casing cannot be placed on screen.
        float[] port = handPass() && physics ? CasingPortCapture.lastShot() : null;
        if (port == null) {
            reportWithoutFlight(id, aim);
            return;
        }
        EJECTS.add(new Eject(type.get(), id, aim, port, now, byHand));
    }

    /**
     * Sends EjectAt with token 0, flight false and zero vectors, so the server is told of the shot
     * while no twin waits for a reply; the audit line is logged only under the selrino.autotest
     * property.
     */
    private static void reportWithoutFlight(ResourceLocation gun, boolean aim) {
        if (Boolean.getBoolean("selrino.autotest")) {
            SelriNo.LOGGER.info(
                    "AUDIT eject without flight {} camera={}",
                    gun,
                    Minecraft.getInstance().options.getCameraType());
        }
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null && connection.hasChannel(CasingFlight.EjectAt.TYPE)) {
            PacketDistributor.sendToServer(
                    new CasingFlight.EjectAt(0, gun, aim, false, Vec3.ZERO, Vec3.ZERO));
        }
    }

    /**
     * Runs inside the hand pass so the depth buffer still holds the gun; each queued port is moved
     * to the gun's visible edge when the depth walk finds one, and otherwise to
     * CasingFlight.visibleStart.
     */
    private static void launchWaiting(float partialTick) {
        if (EJECTS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Max(1, height) keeps a zero-height window from dividing by zero.
        float aspect = (float) mc.getWindow().getWidth() / Math.max(1, mc.getWindow().getHeight());
        // Uses the captured projection scale when there is one, and the 70-degree value otherwise.
        float f = CasingPortCapture.worldF() > 0 ? CasingPortCapture.worldF() : CasingPorts.FOV70;
        for (Eject e : EJECTS) {
            CasingPorts.Port measured = new CasingPorts.Port(
                    e.port()[0],
                    e.port()[1],
                    e.port()[2],
                    e.port()[3],
                    e.port()[4],
                    e.port()[5]);
            if (e.byHand()) {
                // By-hand ejections swap in a by-hand port from CasingFlight before placement.
                measured = CasingFlight.byHand(measured);
            }
            CasingPorts.Port start = atTheEdgeOfTheGun(measured, f, aspect);
            boolean edge = start != null;
            launch(e, edge ? start : CasingFlight.visibleStart(
                    e.gun().toString(), e.type(), measured, f, aspect), measured, edge, f, aspect,
                    partialTick);
        }
        EJECTS.clear();
    }

    // Walks the depth buffer from the port in the ejection direction to find where the gun model ends.
    private static CasingPorts.Port atTheEdgeOfTheGun(CasingPorts.Port p, float f, float aspect) {
        // Projects the port to normalized device coordinates, for example right 0.2, forward 0.5,
        // f 1.43, aspect 1.778 gives x 0.32, which is pixel 1269 of 1920.
        if (!CasingFlight.onScreen(p, f, aspect)) {
            return null;
        }
        Minecraft mc = Minecraft.getInstance();
        int w = mc.getWindow().getWidth();
        int h = mc.getWindow().getHeight();
        float z = p.forward();
        float ndcX = p.right() / z * f / aspect;
        float ndcY = p.up() / z * f;
        float[] d = CasingFlight.energetic(p.dirRight(), p.dirUp(), p.dirForward());
        // Sideways ejection walks the row and other ejection walks the column, each in the sign of
        // the launch direction on that axis.
        boolean vertical = !CasingFlight.sideways(p.dirRight(), p.dirUp(), p.dirForward());
        int step = vertical
                ? (d[1] >= 0 ? 1 : -1)
                : (d[0] >= 0 ? 1 : -1);
        int px = Math.min(w - 1, Math.max(0, (int) ((ndcX + 1) / 2 * w)));
        int py = Math.min(h - 1, Math.max(0, (int) ((ndcY + 1) / 2 * h)));
        float[] depth = readDepth(px, py, vertical, step, w, h);
        // The minimum run passed to edgeIndex grows with resolution: 1920 wide gives 9 pixels, and
        // small windows use 3.
        int i = CasingFlight.edgeIndex(depth, Math.max(3, Math.max(w, h) / 200));
        if (i < 0) {
            return null;
        }
        // The port is pushed 0.015 further outward past the found edge along the walk direction.
        float margin = 0.015f;
        if (vertical) {
            // Converts the edge pixel back to camera space at the port's depth z, inverting the
            // projection above.
            float ny = ((py + step * i + 0.5f) / h) * 2 - 1;
            return new CasingPorts.Port(
                    p.right(), ny * z / f + step * margin, z,
                    p.dirRight(), p.dirUp(), p.dirForward());
        }
        // Same inverse projection for the horizontal walk, with aspect restored on x.
        float nx = ((px + step * i + 0.5f) / w) * 2 - 1;
        return new CasingPorts.Port(
                nx * z * aspect / f + step * margin, p.up(), z,
                p.dirRight(), p.dirUp(), p.dirForward());
    }

    // Reads one row or column of depth values, ordered outward from the starting pixel.
    private static float[] readDepth(int px, int py, boolean vertical, int step, int w, int h) {
        // Counts pixels from the start to the screen border in the walk direction, capped at 4096.
        int n = vertical
                ? (step > 0 ? h - py : py + 1)
                : (step > 0 ? w - px : px + 1);
        n = Math.min(n, 4096);
        if (n <= 0) {
            return new float[0];
        }
        FloatBuffer buf = MemoryUtil.memAllocFloat(n);
        try {
            GlStateManager._glBindFramebuffer(
                    GL30.GL_READ_FRAMEBUFFER,
                    Minecraft.getInstance().getMainRenderTarget().frameBufferId);
            if (vertical) {
                // glReadPixels reads upward or rightward from its origin, so a negative step
                // starts n-1 pixels back; for py 100 and step -1 that is rows 0 to 100.
                GL11.glReadPixels(px, step > 0 ? py : py - n + 1, 1, n,
                        GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, buf);
            } else {
                GL11.glReadPixels(step > 0 ? px : px - n + 1, py, n, 1,
                        GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, buf);
            }
            float[] out = new float[n];
            for (int k = 0; k < n; k++) {
                // Reverses a negative-step read so index 0 is always the starting pixel, in the
                // example row 100.
                out[k] = buf.get(step > 0 ? k : n - 1 - k);
            }
            return out;
        } catch (RuntimeException ex) {
            return new float[0];
        } finally {
            MemoryUtil.memFree(buf);
        }
    }

    private static void launch(
            Eject e,
            CasingPorts.Port p,
            CasingPorts.Port measured,
            boolean edge,
            float f,
            float aspect,
            float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.getConnection() == null) {
            return;
        }
        Camera camera = mc.gameRenderer.getMainCamera();
        // Turns the camera-space port into a world position using the camera position and
        // rotation.
        Vec3 start = CasingFlight.worldStart(
                camera.getPosition(),
                camera.rotation(),
                p.right(),
                p.up(),
                p.forward());
        RandomSource random = mc.level.random;
        float[] dir = CasingFlight.scatter(
                CasingFlight.energetic(p.dirRight(), p.dirUp(), p.dirForward()),
                random.nextDouble(),
                random.nextDouble());
        // Camera forward is negative z here, so the forward component is negated before rotating
        // into world space.
        Vector3f d = camera.rotation()
                .transform(new Vector3f(dir[0], dir[1], -dir[2]), new Vector3f());
        double speed = e.byHand()
                ? CasingFlight.handSpeed(random.nextDouble())
                : CasingFlight.launchSpeed(e.type(), dir[1], random.nextDouble());
        // Adds the player's horizontal movement (y zeroed) so casings keep pace with a moving
        // shooter.
        Vec3 velocity = new Vec3(d.x, d.y, d.z)
                .normalize()
                .scale(speed * CasingFlight.speedScatter(random.nextDouble()))
                .add(mc.player.getDeltaMovement().multiply(1, 0, 1));
        fly(e, start, velocity, camera.getYRot(), camera.getXRot(), dir, partialTick);
        if (Boolean.getBoolean("selrino.autotest")) {
            SelriNo.LOGGER.info(
                    "AUDIT twin {} start=({}, {}) forward={} measured=({}, {}) edge={} speed={}",
                    e.gun(),
                    String.format(
                            Locale.ROOT,
                            "%.2f",
                            p.right() / p.forward() * f / aspect),
                    String.format(
                            Locale.ROOT,
                            "%.2f",
                            p.up() / p.forward() * f),
                    String.format(
                            Locale.ROOT,
                            "%.2f",
                            p.forward()),
                    String.format(
                            Locale.ROOT,
                            "%.2f",
                            measured.right() / measured.forward() * f / aspect),
                    String.format(
                            Locale.ROOT,
                            "%.2f",
                            measured.up() / measured.forward() * f),
                    edge,
                    String.format(Locale.ROOT, "%.3f", velocity.length()));
        }
    }

    /**
     * Creates one twin and registers it; the caller gives the render position, and the server is
     * sent the position for the next tick.
     */
    private static void fly(
            Eject e,
            Vec3 start,
            Vec3 velocity,
            float yaw,
            float pitch,
            float[] dir,
            float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.getConnection() == null) {
            return;
        }
        RandomSource random = mc.level.random;
        boolean canSend = mc.getConnection().hasChannel(CasingFlight.EjectAt.TYPE);
        int token = nextToken;
        // Tokens run from 1 to 1,000,000,000 and then wrap back to 1, so they stay positive.
        nextToken = nextToken >= 1_000_000_000 ? 1 : nextToken + 1;
        PhysicsItemEntity twin =
                new PhysicsItemEntity(ModEntities.PHYSICS_ITEM.get(), mc.level);
        // Negative ids keep the twin clear of any server-assigned entity id.
        twin.setId(-1_000_000 - token);
        ItemStack stack = new ItemStack(e.type().firedItem());
        twin.setItem(stack);
        // Lowers the entity by the renderer's lift so the drawn item appears exactly at start.
        Vec3 at = start.subtract(
                0,
                PhysicsItemRenderer.liftOf(mc.level, stack),
                0);
        // Places the entity so interpolation at the current partialTick lands on at: old + pt·(new
        // − old) = at − v·pt + v·pt = at.
        Vec3 next = at.add(velocity.scale(1f - partialTick));
        Vec3 before = at.subtract(velocity.scale(partialTick));
        twin.setPos(next.x, next.y, next.z);
        twin.xo = twin.xOld = before.x;
        twin.yo = twin.yOld = before.y;
        twin.zo = twin.zOld = before.z;
        twin.setDeltaMovement(velocity);
        twin.makeTwin(e.type(), -yaw, pitch, CasingFlight.spin(dir[0], dir[1], random.nextFloat()));
        Twin t = new Twin(token, twin, at);
        if (!canSend) {
            // Without a channel no Spawned reply can arrive, so -1 marks the twin for the short
            // 10-tick rest timeout.
            t.partnerId = -1;
        }
        TWINS.add(t);
        while (TWINS.size() > MAX_TWINS) {
            // drop removes from TWINS, so each pass removes the head until the size is 64.
            drop(TWINS.get(0));
        }
        shells++;
        if (canSend) {
            PacketDistributor.sendToServer(
                    new CasingFlight.EjectAt(token, e.gun(), e.aim(), true, next, velocity));
        }
    }

    static boolean thirdPersonView() {
        // True when the camera is not first person or views through another entity.
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null
                && (!mc.options.getCameraType().isFirstPerson()
                        || mc.getCameraEntity() != mc.player);
    }

    /**
     * Called with the muzzle port the third-person renderer found; all queued third-person shots
     * are taken at once, and those fired by another gun are reported without flight.
     */
    static void launchThirdPerson(ThirdPersonCasings.Port port) {
        if (EJECTS_3P.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        // Yaw, pitch and eye are interpolated to this frame so the start matches the rendered
        // model.
        float partialTick = mc.getTimer().getGameTimeDeltaPartialTick(true);
        float yaw = mc.player.getViewYRot(partialTick);
        float pitch = mc.player.getViewXRot(partialTick);
        Vec3 eye = mc.player.getEyePosition(partialTick);
        RandomSource random = mc.level.random;
        List<Eject> due = new ArrayList<>(EJECTS_3P);
        EJECTS_3P.clear();
        for (Eject e : due) {
            if (!e.gun().equals(port.gun())) {
                reportWithoutFlight(e.gun(), e.aim());
                continue;
            }
            CasingPorts.Port look =
                    CasingFlight.lookFrame(eye, yaw, pitch, port.pos(), port.dir());
            if (e.byHand()) {
                look = CasingFlight.byHand(look);
            }
            CasingPorts.Port start = CasingFlight.thirdPersonStart(look, e.type());
            float[] dir = CasingFlight.scatter(
                    CasingFlight.energetic(look.dirRight(), look.dirUp(), look.dirForward()),
                    random.nextDouble(),
                    random.nextDouble());
            double speed = e.byHand()
                    ? CasingFlight.handSpeed(random.nextDouble())
                    : CasingFlight.launchSpeed(e.type(), dir[1], random.nextDouble());
            // Rotates the scattered look-frame direction by yaw and pitch to get the world
            // velocity.
            Vec3 velocity = CasingPorts.direction(
                            yaw,
                            pitch,
                            new CasingPorts.Port(
                                    0,
                                    0,
                                    0,
                                    dir[0],
                                    dir[1],
                                    dir[2]))
                    .scale(speed * CasingFlight.speedScatter(random.nextDouble()))
                    .add(mc.player.getDeltaMovement().multiply(1, 0, 1));
            fly(
                    e,
                    CasingPorts.position(eye, yaw, pitch, start),
                    velocity,
                    yaw,
                    pitch,
                    dir,
                    partialTick);
            if (Boolean.getBoolean("selrino.autotest")) {
                SelriNo.LOGGER.info(
                        "AUDIT twin3p {} port=({}, {}, {}) start=({}, {}, {})"
                                + " dir=({}, {}, {}) speed={}",
                        e.gun(),
                        String.format(Locale.ROOT, "%.2f", look.right()),
                        String.format(Locale.ROOT, "%.2f", look.up()),
                        String.format(Locale.ROOT, "%.2f", look.forward()),
                        String.format(Locale.ROOT, "%.2f", start.right()),
                        String.format(Locale.ROOT, "%.2f", start.up()),
                        String.format(Locale.ROOT, "%.2f", start.forward()),
                        String.format(Locale.ROOT, "%.2f", dir[0]),
                        String.format(Locale.ROOT, "%.2f", dir[1]),
                        String.format(Locale.ROOT, "%.2f", dir[2]),
                        String.format(Locale.ROOT, "%.3f", velocity.length()));
            }
        }
    }

    /**
     * Pairs the server reply with its twin by token; a non-positive id is stored but not added to
     * PAIRED, so nothing is hidden for it.
     */
    public static void onSpawned(CasingFlight.Spawned spawned) {
        for (Twin t : TWINS) {
            if (t.token != spawned.token()) {
                continue;
            }
            t.partnerId = spawned.entityId();
            if (spawned.entityId() > 0) {
                PAIRED.add(spawned.entityId());
            }
            return;
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ejectByHand();
        for (List<Eject> waiting : List.of(EJECTS, EJECTS_3P)) {
            if (waiting.isEmpty()) {
                continue;
            }
            long now = Util.getMillis();
            Iterator<Eject> it = waiting.iterator();
            while (it.hasNext()) {
                Eject e = it.next();
                if (now - e.at() <= EJECT_WAIT_MS) {
                    continue;
                }
                it.remove();
                if (waiting == EJECTS_3P && Boolean.getBoolean("selrino.autotest")) {
                    SelriNo.LOGGER.info(
                            "AUDIT eject3p timeout {} {}",
                            e.gun(),
                            ThirdPersonCasings.debug());
                }
                reportWithoutFlight(e.gun(), e.aim());
            }
        }
        if (TWINS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // Leaving the level discards all twins and pairings.
            TWINS.clear();
            PAIRED.clear();
            return;
        }
        if (mc.isPaused()) {
            return;
        }
        // Iterates a copy because drop removes from TWINS.
        for (Twin t : new ArrayList<>(TWINS)) {
            PhysicsItemEntity e = t.entity;
            if (e.level() != mc.level) {
                drop(t);
                continue;
            }
            // Saves the previous position for render interpolation, then runs one physics tick
            // with the age advanced by one.
            e.setOldPosAndRot();
            e.tickCount++;
            e.tick();
            if (e.isRemoved() || e.tickCount > MAX_AGE) {
                drop(t);
                continue;
            }
            // Resting means on ground for at least 3 ground ticks with horizontal speed under 0.01
            // per tick.
            boolean resting = e.onGround()
                    && e.groundTicks() >= 3
                    && e.getDeltaMovement().horizontalDistanceSqr() < 1.0e-4;
            t.restTicks = resting ? t.restTicks + 1 : 0;
            Entity partner =
                    t.partnerId > 0 ? mc.level.getEntity(t.partnerId) : null;
            if (partner != null) {
                t.partnerSeen = true;
            }
            // A partner that was seen and is now gone or dead ends the twin.
            if (t.partnerSeen && (partner == null || !partner.isAlive())) {
                drop(t);
            } else if (partner instanceof PhysicsItemEntity real
                    && t.restTicks >= 2
                    && real.onGround()) {
                // Both casings have settled, so the real one takes over from the twin; the
                // returned gap feeds the statistics.
                double gap = real.takeOver(e);
                swaps++;
                maxSwapGap = Math.max(maxSwapGap, gap);
                if (Boolean.getBoolean("selrino.autotest")) {
                    SelriNo.LOGGER.info(
                            "AUDIT casing swap gap={} age={}",
                            String.format("%.3f", gap),
                            e.tickCount);
                }
                drop(t);
            } else if (partner != null
                    && !(partner instanceof PhysicsItemEntity)
                    && resting) {
                drop(t);
            } else {
                // With no usable partner the twin lingers after landing: more than 10 rest ticks
                // without a channel, more than 40 otherwise.
                if (t.restTicks > (t.partnerId < 0 ? 10 : ORPHAN_TICKS)) {
                    drop(t);
                }
            }
        }
    }

    /**
     * Removing the id from PAIRED makes the server casing visible in the world again.
     */
    private static void drop(Twin t) {
        TWINS.remove(t);
        if (t.partnerId > 0) {
            PAIRED.remove(t.partnerId);
        }
    }

    /**
     * Hides paired server casings, and in the hand pass young unpaired own casings that
     * renderAfterHand will draw over the gun; draws made during renderAfterHand are never hidden.
     */
    public static boolean skipInWorld(Entity entity) {
        if (drawing) {
            return false;
        }
        return PAIRED.contains(entity.getId())
                || (handPass() && overGun(entity));
    }

    /**
     * True only in first person with the GUI shown, not spectating, the camera entity not
     * sleeping, and a world projection already captured.
     */
    private static boolean handPass() {
        Minecraft mc = Minecraft.getInstance();
        return worldProjection != null
                && mc.player != null
                && mc.gameMode != null
                && mc.options.getCameraType().isFirstPerson()
                && !mc.options.hideGui
                && mc.gameMode.getPlayerMode() != GameType.SPECTATOR
                && !(mc.getCameraEntity() instanceof LivingEntity living
                        && living.isSleeping());
    }

    /**
     * A twin still airborne, younger than 16 ticks and within 1.8 blocks of the camera is drawn by
     * the hand pass instead of the world pass.
     */
    private static boolean nearTheGun(Twin t, Vec3 cam) {
        PhysicsItemEntity e = t.entity;
        return !e.onGround()
                && e.tickCount < HAND_TICKS
                && e.position().distanceToSqr(cam) < 3.24;
    }

    /**
     * A physics entity holding a casing item within 3 blocks of the camera.
     */
    private static boolean ownCasing(Entity entity) {
        return entity instanceof PhysicsItemEntity item
                && item.getItem().getItem() instanceof CasingItem
                && item.distanceToSqr(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()) < 9;
    }

    private static boolean recentShell() {
        return Util.getMillis() - lastShellAt < 1200;
    }

    /**
     * A young own casing that is not paired, counted only when no local shell was accepted in the
     * last 1.2 seconds.
     */
    private static boolean overGun(Entity entity) {
        return !recentShell()
                && !PAIRED.contains(entity.getId())
                && ownCasing(entity)
                && entity.tickCount < YOUNG_TICKS;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Keeps a copy of the world projection for renderAfterHand, which draws while the hand
        // projection is active.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            worldProjection = new Matrix4f(event.getProjectionMatrix());
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || TWINS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        boolean hand = handPass();
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        for (Twin t : TWINS) {
            // These twins are drawn by renderAfterHand so they can appear in front of the gun.
            if (hand && nearTheGun(t, cam)) {
                continue;
            }
            Vec3 at = t.entity.getPosition(partialTick);
            dispatcher.render(
                    t.entity,
                    at.x - cam.x,
                    at.y - cam.y,
                    at.z - cam.z,
                    t.entity.getYRot(),
                    partialTick,
                    event.getPoseStack(),
                    WORLD_BUFFERS,
                    dispatcher.getPackedLightCoords(t.entity, partialTick));
        }
        WORLD_BUFFERS.endBatch();
    }

    /**
     * Runs after the hand is drawn: it launches queued first-person shots while the gun's depth is
     * present, then draws twins near the gun and stray young casings with the world projection.
     */
    public static void renderAfterHand(
            float partialTick, MultiBufferSource.BufferSource buffers) {
        inHandPass = false;
        Minecraft mc = Minecraft.getInstance();
        if (!handPass() || mc.level == null) {
            return;
        }
        if (!EJECTS.isEmpty()) {
            // Flushes the pending hand geometry so the depth walk sees the gun.
            buffers.endBatch();
            launchWaiting(partialTick);
        }
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        List<Twin> emerging = new ArrayList<>();
        List<Twin> away = new ArrayList<>();
        for (Twin t : TWINS) {
            if (!nearTheGun(t, cam)) {
                continue;
            }
            // Twins within 0.12 blocks of their start are still emerging and keep depth testing
            // against the gun.
            boolean out = t.entity.getPosition(partialTick)
                    .distanceToSqr(t.start)
                    >= 0.0144;
            (out ? away : emerging).add(t);
        }
        List<PhysicsItemEntity> stray = mc.level.getEntitiesOfClass(
                PhysicsItemEntity.class,
                new AABB(cam, cam).inflate(NEAR),
                FirstPersonCasings::overGun);
        if (emerging.isEmpty() && away.isEmpty() && stray.isEmpty()) {
            return;
        }
        buffers.endBatch();
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(worldProjection, VertexSorting.DISTANCE_TO_ORIGIN);
        drawing = true;
        try {
            for (Twin t : emerging) {
                draw(t.entity, cam, partialTick, buffers, dispatcher);
            }
            buffers.endBatch();
            // Clearing depth makes these casings draw over the gun model regardless of its depth.
            if (!away.isEmpty() || !stray.isEmpty()) {
                // Casings that have left the port are drawn over the gun model.
                RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
                for (Twin t : away) {
                    draw(t.entity, cam, partialTick, buffers, dispatcher);
                }
                for (PhysicsItemEntity e : stray) {
                    draw(e, cam, partialTick, buffers, dispatcher);
                    drawnOverGun++;
                }
                buffers.endBatch();
            }
        } finally {
            drawing = false;
            // The projection is restored even if a draw throws.
            RenderSystem.restoreProjectionMatrix();
        }
    }

    private static void draw(
            PhysicsItemEntity e,
            Vec3 cam,
            float partialTick,
            MultiBufferSource buffers,
            EntityRenderDispatcher dispatcher) {
        // The pose is translated to the entity's position relative to the camera and the renderer
        // is called with it.
        Vec3 at = e.getPosition(partialTick).subtract(cam);
        PoseStack pose = new PoseStack();
        pose.translate(at.x, at.y, at.z);
        dispatcher.getRenderer(e)
                .render(e, e.getYRot(), partialTick, pose, buffers,
                        dispatcher.getPackedLightCoords(e, partialTick));
    }

    /**
     * Number of twins currently alive.
     */
    public static int flying() {
        return TWINS.size();
    }

    private FirstPersonCasings() {
    }
}
