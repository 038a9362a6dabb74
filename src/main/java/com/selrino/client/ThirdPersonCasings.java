package com.selrino.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.client.resource.pojo.display.gun.ShellEjection;
import com.tacz.guns.compat.iris.IrisCompat;
import com.selrino.SelriNo;
import com.selrino.casing.CasingFlight;
import com.selrino.casing.CasingPorts;

import java.lang.reflect.Method;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Measures where the local player's gun ejects casings in third person, from the rendered gun
 * model or the held-item pose, and reports that port to the server in the player's look frame.
 */
@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT)
public final class ThirdPersonCasings {

    /** Ticks between view updates, and the port movement below which no update is sent. */
    static final int VIEW_EVERY = 5;
    /**
     * Position components must move by 0.02 before a resend; direction components use 0.05, in
     * close.
     */
    static final float VIEW_CHANGE = 0.02f;
    private static boolean sentActive;
    private static CasingPorts.Port sent;
    private static ResourceLocation sentGun;
    private static int tick;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Only send View packets to a server that has registered the channel.
        if (mc.player == null || mc.getConnection() == null
                || !mc.getConnection().hasChannel(CasingPorts.View.TYPE)) {
            // Cleared so that after reconnecting, the first port is sent fresh, and no off packet
            // goes to a server without the channel.
            sentActive = false;
            return;
        }
        // The counter advances only while connected. Every 5th tick is 4 checks per second at 20
        // ticks per second.
        if (++tick % VIEW_EVERY != 0) {
            return;
        }
        // Use the measured port only if it belongs to the gun in hand: the model port first,
        // else the hand fallback.
        ItemStack held = mc.player.getMainHandItem();
        IGun gun = IGun.getIGunOrNull(held);
        ResourceLocation heldId = gun == null ? null : gun.getGunId(held);
        // Each port must match the held gun id and be under 500 ms old. With no gun in hand, both
        // ports fail.
        Port p = fresh(last, heldId) ? last : (fresh(hand, heldId) ? hand : null);
        boolean want = FirstPersonCasings.thirdPersonView() && p != null;
        if (want) {
            CasingPorts.Port frame = CasingFlight.lookFrame(mc.player.getEyePosition(),
                    mc.player.getYRot(), mc.player.getXRot(), p.pos(), p.dir());
            // The comparison is against the last port sent, not the last one measured, so slow
            // drift is sent once it totals the threshold.
            if (sentActive && p.gun().equals(sentGun) && close(frame, sent)) {
                return;
            }
            PacketDistributor.sendToServer(new CasingPorts.View(true, p.gun(), frame));
            sentActive = true;
            sent = frame;
            sentGun = p.gun();
        } else if (sentActive) {
            // Switching off sends a single packet, carrying the id of the gun last sent.
            PacketDistributor.sendToServer(new CasingPorts.View(false, sentGun,
                    new CasingPorts.Port(0, 0, 0, 0, 1, 0)));
            sentActive = false;
        }
    }

    private static boolean close(CasingPorts.Port a, CasingPorts.Port b) {
        return Math.abs(a.right() - b.right()) < VIEW_CHANGE
                && Math.abs(a.up() - b.up()) < VIEW_CHANGE
                && Math.abs(a.forward() - b.forward()) < VIEW_CHANGE
                && Math.abs(a.dirRight() - b.dirRight()) < 0.05f
                && Math.abs(a.dirUp() - b.dirUp()) < 0.05f
                && Math.abs(a.dirForward() - b.dirForward()) < 0.05f;
    }


    /** Max distance (blocks) of a measured port from the player's eye. */
    static final double REACH = 2.0;

    /** A measured port: where the gun ejects, in world space, which way, and when it was measured. */
    record Port(ResourceLocation gun, Vec3 pos, Vec3 dir, long at) {}

    /** How long a measured port stays usable. */
    static final long HOLD_MS = 500L;
    private static Port last;
    private static Port hand;

    /**
     * A null held gun is never fresh, so having no gun in hand disables both ports.
     */
    private static boolean fresh(Port p, ResourceLocation heldGun) {
        return p != null && heldGun != null && p.gun().equals(heldGun)
                && Util.getMillis() - p.at() < HOLD_MS;
    }

    /** Height from the grip anchor up to the chamber, in blocks. */
    static final double GRIP_TO_CHAMBER = 0.06;

    /**
     * Fallback port from the held-item anchor matrix: the anchor's camera-relative position,
     * raised to the chamber, ejecting to the player's right and slightly up.
     */
    public static void hand(LivingEntity entity, ItemStack stack, Matrix4f pose) {
        Minecraft mc = Minecraft.getInstance();
        // The shadow pass renders from another viewpoint, so its camera-relative matrices would
        // place the port wrongly.
        if (mc.player == null || entity != mc.player || IrisCompat.isRenderShadow()) {
            return;
        }
        IGun gun = IGun.getIGunOrNull(stack);
        if (gun == null) {
            return;
        }
        // Camera-relative anchor position to world space.
        Vector3f cpOff = pose.transformPosition(new Vector3f());
        Vec3 camPos = mc.gameRenderer.getMainCamera().getPosition();
        Vec3 port = camPos.add(cpOff.x, cpOff.y, cpOff.z);
        // Compared squared, so anything more than 2 blocks from the eye (4 squared) is dropped.
        if (port.distanceToSqr(mc.player.getEyePosition()) > REACH * REACH) {
            return;
        }
        viaHand++;
        // The local direction is mostly rightward with some up (0.95, 0.3), turned by the player's
        // yaw and pitch.
        Vec3 dir = com.selrino.casing.CasingPorts.direction(mc.player.getYRot(),
                mc.player.getXRot(), new com.selrino.casing.CasingPorts.Port(0, 0, 0, 0.95f, 0.3f, 0));
        // The chamber offset is added along world Y, whatever the pitch.
        hand = new Port(gun.getGunId(stack), port.add(0, GRIP_TO_CHAMBER, 0), dir, Util.getMillis());
    }
    /** Diagnostics: how often each path supplied the port, and captures rejected as too far. */
    static int viaBuffer;
    static int viaFull;
    static int viaModel;
    static int viaHand;
    static int rejected;
    static int viaChamber;

    /**
     * Measures the port from a rendered TACZ display gun, reached by reflection: the first shell
     * origin bone of the rendered model, else of the full appearance variant, else the chamber bone.
     */
    public static void measure(LivingEntity shooter, Object frame, PoseStack pose) {
        Minecraft mc = Minecraft.getInstance();
        // Once any lookup or call fails, measuring is skipped for the rest of the session.
        if (unavailable || mc.player == null || shooter != mc.player
                || IrisCompat.isRenderShadow()) {
            return; // the shadow pass does not render from the camera
        }
        try {
            if (frameOf == null) {
                // The frame's class loader resolves the TACZ classes. Passing false to forName
                // avoids running their static initialisers.
                ClassLoader cl = frame.getClass().getClassLoader();
                Class<?> f = frame.getClass();
                Class<?> m = Class.forName(
                        "com.tacz.guns.client.model.DisplayGunModelInstance", false, cl);
                Class<?> appearance = Class.forName(
                        "com.tacz.guns.client.renderer.external.ExternalGunAppearance", false, cl);
                frameOf = f.getMethod("stack");
                instanceOf = f.getMethod("model");
                displayOf = Class.forName("com.tacz.guns.client.model.ExternalGunModel", false, cl)
                        .getMethod("displayInstance");
                bones = m.getMethod("shellOriginBones");
                bufferOut = Class.forName("com.tacz.guns.client.renderer.item.SbmGunTransforms",
                                false, cl)
                        .getMethod("applyBonePivot", PoseStack.class, m, int.class);
                apply = Class.forName("com.tacz.guns.client.renderer.block.DisplayGunGeometry",
                                false, cl)
                        .getMethod("applyTransform", f, ItemDisplayContext.class, boolean.class,
                                PoseStack.class);
                resolve = appearance.getMethod("resolve", ItemStack.class, boolean.class);
                Class<?> resolution = Class.forName(
                        "com.tacz.guns.client.renderer.external.ExternalGunAppearance$Resolution",
                        false, cl);
                pending = resolution.getMethod("pending");
                variants = resolution.getMethod("variants");
                select = Class.forName(
                        "com.tacz.guns.client.renderer.external.ExternalGunAppearance$Variants",
                        false, cl).getMethod("select", boolean.class);
                getIndex = m.getMethod("getIndex", String.class);
            }
            ItemStack stack = (ItemStack) frameOf.invoke(frame);
            Object selectedRig = displayOf.invoke(instanceOf.invoke(frame));
            Object use = frame;
            Object rig = selectedRig;
            int out = firstShell(selectedRig);
            String source = "buffer";
            Object full = null;
            Object fullRig = null;
            if (out < 0) {
                Object current = resolve.invoke(null, stack, false);
                // While the appearance is still pending, there is no full variant to fall back to.
                Object resolution = (boolean) pending.invoke(current) ? null : variants.invoke(current);
                if (resolution != null) {
                    full = select.invoke(resolution, false);
                    fullRig = displayOf.invoke(instanceOf.invoke(full));
                    int fullOut = firstShell(fullRig);
                    if (fullOut >= 0) {
                        use = full;
                        rig = fullRig;
                        out = fullOut;
                        source = "full";
                    }
                }
            }
            if (out < 0) {
                // The chamber bone is tried on the selected rig first, then on the full rig.
                // Either way the source is counted as chamber.
                out = (int) getIndex.invoke(selectedRig, CHAMBER_BONE);
                source = "chamber";
                if (out < 0 && fullRig != null) {
                    out = (int) getIndex.invoke(fullRig, CHAMBER_BONE);
                    use = full;
                    rig = fullRig;
                }
            }
            if (out < 0) {
                return;
            }
            // Popped in finally, so the caller's stack is restored on early return and on
            // exceptions.
            pose.pushPose();
            try {
                if (!(boolean) apply.invoke(null, use,
                        ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, true, pose)) {
                    return;
                }
                bufferOut.invoke(null, pose, rig, out);
                // Mirrors the bone frame's X and Y before the matrix is copied.
                pose.scale(-1, -1, 1);
                switch (source) {
                    case "full" -> viaFull++;
                    case "chamber" -> viaChamber++;
                    default -> viaBuffer++;
                }
                // Copied because the stack entry is popped right after.
                capture(shooter, stack, new Matrix4f(pose.last().pose()));
            } finally {
                pose.popPose();
            }
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            unavailable = true;
            SelriNo.LOGGER.warn("third-person casing port unavailable", e);
        }
    }

    private static int firstShell(Object rig) throws ReflectiveOperationException {
        int[] ids = (int[]) bones.invoke(rig);
        // Only the first shell origin bone is used; -1 means the rig has none.
        return ids == null || ids.length == 0 ? -1 : ids[0];
    }

    /** Captures the port from a bone matrix of the local player's own gun model. */
    public static void captureSelf(ItemStack stack, Matrix4f pose) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || IrisCompat.isRenderShadow()) {
            return;
        }
        viaModel++;
        // A copy, so the caller can go on changing its matrix.
        capture(mc.player, stack, new Matrix4f(pose));
    }

    /**
     * Turns a camera-relative bone matrix into a world-space port and ejection direction, stores
     * it as the latest port and launches a casing from it.
     */
    static void capture(LivingEntity shooter, ItemStack stack, Matrix4f bone) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || shooter != mc.player) {
            return;
        }
        IGun gun = IGun.getIGunOrNull(stack);
        if (gun == null) {
            return;
        }
        ResourceLocation id = gun.getGunId(stack);
        Vector3f bo = bone.transformPosition(new Vector3f()); // camera-relative
        Vec3 cp = mc.gameRenderer.getMainCamera().getPosition();
        Vec3 port = cp.add(bo.x, bo.y, bo.z);
        if (port.distanceToSqr(mc.player.getEyePosition()) > REACH * REACH) {
            rejected++;
            return;
        }
        // Ejection velocity with X and Y negated, taken into the bone's frame.
        Vector3f e = CasingPorts.realVelocity(id).orElseGet(
                () -> TimelessAPI.getGunDisplay(stack)
                        .map(GunDisplayInstance::getShellEjection)
                        .map(ShellEjection::getInitialVelocity)
                        .map(Vector3f::new)
                        .orElseGet(() -> new Vector3f(5f, 2f, 1f)));
        // transformDirection ignores translation, so only the bone's rotation and scale apply.
        Vector3f dv = bone.transformDirection(new Vector3f(-e.x, -e.y, e.z));
        // A near-zero direction cannot be normalised, so that capture is dropped.
        if (dv.lengthSquared() < 1e-9f) {
            return;
        }
        dv.normalize();
        // Each capture both replaces the latest port and launches a casing.
        last = new Port(id, port, new Vec3(dv.x, dv.y, dv.z), Util.getMillis());
        FirstPersonCasings.launchThirdPerson(last);
    }

    public static Vec3 lastPort() {
        // The field is read once, so the null check and the use see the same port.
        Port p = last;
        return p == null ? null : p.pos();
    }

    public static String debug() {
        Port p = last;
        return "vbo=" + viaBuffer + " full=" + viaFull + " chamber=" + viaChamber
                + " model=" + viaModel + " hand=" + viaHand + " rejected=" + rejected
                + " last=" + (p == null ? "-"
                        : p.gun() + " age=" + (Util.getMillis() - p.at()) + "ms");
    }

    private static Method frameOf, instanceOf, displayOf, bones, bufferOut, apply,
            resolve, pending, variants, select, getIndex;
    private static boolean unavailable;
    /** Bone used when the model has no shell origin bone. */
    static final String CHAMBER_BONE = "bullet_in_barrel";
    private ThirdPersonCasings() {}
}
