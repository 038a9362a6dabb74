/*
 * Holds the stateless math that turns a muzzle port from CasingPorts into an ejection. energetic
 * and scatter give the direction, onTheSide or visibleStart give the start point, speed or
 * launchSpeed times speedScatter give the speed, and spin gives the tumble. exitPoint replays the
 * same gravity-and-drag flight to find where a shell leaves the screen, and plausible bounds a
 * spawn that arrived in a packet. EjectAt carries the exact eject state of a shot and Spawned
 * confirms that an entity exists for it; the int token is the only link between the two. The only
 * mutable state is the Spawned handler.
 */
package com.selrino.casing;

import com.selrino.SelriNo;
import com.selrino.ammo.CasingType;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Pure ejection-flight math for casings, plus the eject and spawn-confirm payloads.
 */
public final class CasingFlight {
    /** Maximum distance from the eye a packet-carried spawn may claim. */
    public static final double MAX_REACH = 2.5;
    /** Maximum speed a packet-carried spawn may claim. */
    public static final double MAX_SPEED = 0.8;
    /** Per-tick downward acceleration the exit integrator applies. */
    public static final double GRAVITY = 0.0245;
    /** Per-tick air damping applied alongside gravity while integrating. */
    public static final double AIR_DRAG = 0.99;
    /** Minimum normalized side component for a sideways ejection. */
    public static final float SIDEWAYS = 0.2f;
    /** Speed cap for steeply downward ejections (m/tick). */
    public static final double DOWN_SPEED = 0.06;
    /** Maximum yaw scatter in degrees. */
    public static final float SCATTER_DEGREES = 3f;
    /** Depth-buffer value meaning "nothing drawn here yet". */
    public static final float BACKGROUND_DEPTH = 0.99999f;

    /**
     * Normalizes the ejection direction; a sideways ejection gets a dominant side
     * component and a limited up/forward tail. Non-side directions are only normalized.
     *
     * @return the unit direction (dirRight, dirUp, dirForward)
     */
    public static float[] energetic(float dirRight, float dirUp, float dirForward) {
        // The length is used both to reject a degenerate vector and to normalise; a zero or
        // near-zero direction falls back to a pure right ejection.
        final float len = (float) Math.sqrt(dirRight * dirRight + dirUp * dirUp + dirForward * dirForward);
        if (len < 1e-6f) return new float[]{1f, 0f, 0f};

        final float r = dirRight / len, u = dirUp / len, f = dirForward / len;
        // sideways normalises internally, so passing the raw components gives the same answer as
        // passing r, u and f.
        if (!sideways(dirRight, dirUp, dirForward)) return new float[]{r, u, f};

        // Dominant side keeps its sign; vertical/forward are clamped to a small tail
        // and the result is normalized again.
        final float nr = Math.signum(r) * Math.max(Math.abs(r), 0.9f);
        // The vertical tail is kept within [-0.15, 0.3] and the forward tail within [-0.12, 0.15]
        // before renormalising.
        final float nu = Math.max(-0.15f, Math.min(u, 0.3f));
        final float nf = Math.max(-0.12f, Math.min(f, 0.15f));
        final float n = (float) Math.sqrt(nr * nr + nu * nu + nf * nf);
        return new float[]{nr / n, nu / n, nf / n};
    }

    /**
     * Whether a direction (in the {@link CasingPorts} frame) points far enough
     * sideways and not steeply down.
     */
    public static boolean sideways(float dirRight, float dirUp, float dirForward) {
        final float len = (float) Math.sqrt(dirRight * dirRight + dirUp * dirUp + dirForward * dirForward);
        // Both tests use the unit vector: at least 0.2 of it must point right or left, and it may
        // point at most 0.6 down; a zero vector is never sideways.
        return len >= 1e-6f && Math.abs(dirRight / len) >= SIDEWAYS && (dirUp / len) >= -0.6f;
    }

    /**
     * Integrates the flight from a port with gravity and drag for up to 80 ticks and
     * projects each tick onto the screen.
     *
     * @return {screenRight, screenUp, ticks visible}; counting stops at the first
     *         off-screen tick after the shell was visible
     */
    public static float[] exitPoint(CasingPorts.Port p, double speed, float focal, float aspect) {
        // Port directions only need a length between 0.5 and 1.5 to pass Port.valid, so the
        // direction is normalised here to make speed the real initial magnitude.
        final double len = Math.sqrt(p.dirRight() * p.dirRight() + p.dirUp() * p.dirUp()
                + p.dirForward() * p.dirForward());
        double x = p.right(), y = p.up(), z = p.forward();
        double vx = p.dirRight() / len * speed;
        double vy = p.dirUp() / len * speed;
        double vz = p.dirForward() / len * speed;
        int visible = 0;
        float sx = 0f, sy = 0f;
        // Each tick applies gravity to vy first, then moves by the updated velocity, then damps
        // all three components; changing this order changes every projected point.
        for (int tick = 1; tick <= 80; tick++) {
            vy -= GRAVITY;
            x += vx;
            y += vy;
            z += vz;
            vx *= AIR_DRAG;
            vy *= AIR_DRAG;
            vz *= AIR_DRAG;
            // Same pinhole projection as onScreen. Points within 0.05 of the eye plane or behind
            // it get an infinite x so they count as off screen. Example: x 0.3, z 0.55, focal
            // FOV70 ≈ 1.428, aspect 16/9 gives about 0.438.
            sx = z > 0.05 ? (float) (x / z * focal / aspect) : Float.POSITIVE_INFINITY;
            sy = z > 0.05 ? (float) (y / z * focal) : 0f;
            final boolean inside = Math.abs(sx) <= 1f && Math.abs(sy) <= 1f;
            // Off-screen ticks before the shell first appears are ignored; if it never appears,
            // all 80 ticks run and visible stays 0.
            if (inside) visible++;
            else if (visible > 0) break;
        }
        // The coordinates are those of the tick that ended the loop: the first off-screen tick
        // after being seen, or tick 80. The visible count travels as a float.
        return new float[]{sx, sy, visible};
    }

    /**
     * Initial eject speed (m/tick) between the per-type floor and ceiling,
     * interpolated by {@code rand01} so each shell differs.
     */
    public static double speed(CasingType type, double rand01) {
        // Each range is {floor, ceiling} in metres per tick; the switch has no default, so every
        // CasingType must be listed.
        final double[] range = switch (type) {
            case PISTOL  -> new double[]{0.2, 0.25};
            case P90     -> new double[]{0.1, 0.13};
            case RIFLE   -> new double[]{0.26, 0.31};
            case SNIPER  -> new double[]{0.32, 0.38};
            case SHOTGUN -> new double[]{0.18, 0.23};
            case GRENADE -> new double[]{0.1, 0.13};
        };
        // rand01 is clamped to [0,1] before interpolating. Example: RIFLE with 0.5 gives 0.26 +
        // 0.05 * 0.5 = 0.285.
        return range[0] + (range[1] - range[0]) * Math.max(0, Math.min(1, rand01));
    }

    /**
     * Launch speed for one roll; a steeply downward eject is capped to
     * {@link #DOWN_SPEED}, other directions keep the full per-type speed.
     */
    public static double launchSpeed(CasingType type, float dirUp, double rand01) {
        final double s = speed(type, rand01);
        // dirUp is compared as given, so the -0.6 threshold matches the one in sideways only for a
        // unit direction. Example: PISTOL at 0.2 with dirUp -0.8 launches at 0.06.
        return dirUp < -0.6f ? Math.min(s, DOWN_SPEED) : s;
    }

    /**
     * Whether a packet-carried spawn is plausible: every value finite, the position
     * within {@link #MAX_REACH} of the eye, and the speed at most {@link #MAX_SPEED}.
     */
    public static boolean plausible(Vec3 eye, Vec3 pos, Vec3 velocity) {
        // Non-finite values are rejected first, before any distance or length is computed from
        // them.
        for (double v : new double[]{pos.x, pos.y, pos.z, velocity.x, velocity.y, velocity.z}) {
            if (!Double.isFinite(v)) return false;
        }
        // Both limits are inclusive; the per-type ceilings times speedScatter stay well under
        // MAX_SPEED.
        return pos.distanceTo(eye) <= MAX_REACH && velocity.length() <= MAX_SPEED;
    }

    /**
     * Initial tumble derived from the launch direction and a random in [0,1].
     *
     * @return initial {@code {yaw, pitch, roll}} spin in degrees per tick
     */
    public static float[] spin(float dirRight, float dirUp, float rand01) {
        // The spin rate runs from 45 to 70 degrees per tick as rand01 goes from 0 to 1.
        final float omega = 45f + 25f * Math.max(0f, Math.min(1f, rand01));
        // The vertical part is weighted by 0.85, so the side component gets a larger share of the
        // spin.
        final float up = 0.85f * dirUp;
        final float h = (float) Math.hypot(dirRight, up);
        // The spin is split between yaw and pitch in proportion to the launch
        // direction; a purely forward launch spins around yaw only.
        final float spinY = h < 1e-3f ? -omega : -omega * dirRight / h;
        // The roll uses the unclamped rand01, so it stays within ±5 degrees only for inputs in
        // [0,1].
        final float spinX = h < 1e-3f ? 0f : -omega * up / h;
        // Small random roll.
        return new float[]{spinY, spinX, (rand01 - 0.5f) * 10f};
    }

    /** Per-type outward offset of the start point for sideways ejections. */
    public static float sideOffset(CasingType type) {
        // Offsets are in metres along the view frame's right axis.
        return switch (type) {
            case PISTOL  -> 0.035f;
            case P90     -> 0.03f;
            case RIFLE, SHOTGUN, GRENADE -> 0.055f;
            case SNIPER  -> 0.065f;
        };
    }

    /**
     * Shifts a sideways port outward by the type's offset and slightly down; other
     * ports are returned unchanged.
     */
    public static CasingPorts.Port onTheSide(CasingPorts.Port p, CasingType type) {
        // Example: a sideways PISTOL port moves 0.035 outward and 0.00875 down.
        if (!sideways(p.dirRight(), p.dirUp(), p.dirForward())) return p;
        final float o = sideOffset(type);
        // The signum of dirRight pushes the start toward the side the shell flies to; the
        // direction is copied unchanged.
        return new CasingPorts.Port(p.right() + Math.signum(p.dirRight()) * o, p.up() - 0.25f * o,
                p.forward(), p.dirRight(), p.dirUp(), p.dirForward());
    }

    /** Start port for third-person ejection; the port is used as it is. */
    public static CasingPorts.Port thirdPersonStart(CasingPorts.Port cameraAnchor, CasingType type) {
        return cameraAnchor;
    }

    /**
     * Scatters {@code dir} by a bounded yaw and pitch, renormalized; the randoms are
     * clamped, so the scatter never exceeds its bounds.
     *
     * @param yawRandom yaw random in [0,1]
     * @param pitchRandom pitch random in [0,1]
     */
    public static float[] scatter(float[] dir, double yawRandom, double pitchRandom) {
        // The yaw scatter spans ±3 degrees and the pitch scatter ±2.4 degrees, since pitch uses
        // 0.8 of the yaw bound.
        final double yaw = Math.toRadians((Math.max(0, Math.min(1, yawRandom)) - 0.5) * 2.0 * SCATTER_DEGREES);
        final double pitch = Math.toRadians((Math.max(0, Math.min(1, pitchRandom)) - 0.5) * 2.0 * SCATTER_DEGREES * 0.8);
        // Yaw first, then pitch around the yawed right axis.
        double x = dir[0] * Math.cos(yaw) - dir[2] * Math.sin(yaw);
        double z = dir[0] * Math.sin(yaw) + dir[2] * Math.cos(yaw);
        double y = dir[1] * Math.cos(pitch) - z * Math.sin(pitch);
        z = dir[1] * Math.sin(pitch) + z * Math.cos(pitch);
        // Renormalising makes the output a unit vector even when dir was not one.
        final double len = Math.sqrt(x * x + y * y + z * z);
        return new float[]{(float) (x / len), (float) (y / len), (float) (z / len)};
    }

    /** Speed multiplier in [0.96, 1.04] from a random in [0,1]. */
    public static double speedScatter(double randomUnit) {
        // Example: 0.5 gives 1.0, and inputs outside [0,1] clamp to the ends.
        return 0.96 + 0.08 * Math.max(0, Math.min(1, randomUnit));
    }

    /** Whether the port projects inside the view. */
    public static boolean onScreen(CasingPorts.Port p, float focal, float aspect) {
        // This uses the same 0.05 near cutoff and ±1 bounds as exitPoint, so the two agree on what
        // is visible.
        if (p.forward() < 0.05f) return false;
        final float sx = p.right() / p.forward() * focal / aspect;
        final float sy = p.up() / p.forward() * focal;
        return Math.abs(sx) <= 1f && Math.abs(sy) <= 1f;
    }

    /** Moves the port to the side only while it is on screen. */
    public static CasingPorts.Port visibleStart(
        String gun,
        CasingType type,
        CasingPorts.Port p,
        float focal,
        float aspect
    ) {
        // Off-screen ports are returned untouched, so the side shift only applies where the shell
        // can be seen leaving.
        if (!onScreen(p, focal, aspect)) return p;
        return onTheSide(p, type);
    }

    /** Seconds of hand ejection after a shot; only the semi-auto tacz:hk_mk23 has one. */
    public static float byHandSeconds(ResourceLocation gun, boolean semi) {
        // The gun is matched on namespace and path separately; any other gun, or a non-semi shot,
        // gets 0.
        return semi && "tacz".equals(gun.getNamespace()) && "hk_mk23".equals(gun.getPath()) ? 0.68f : 0f;
    }

    /** Hand-eject speed in [0.12, 0.15] m/tick. */
    public static double handSpeed(double rand01) {
        // Example: 0.5 gives 0.135.
        return 0.12 + 0.03 * Math.max(0, Math.min(1, rand01));
    }

    /** The port's position with a straight-right ejection direction. */
    public static CasingPorts.Port byHand(CasingPorts.Port cameraAnchor) {
        // A direction of (1, 0, 0) passes sideways, so onTheSide will also shift this port.
        return new CasingPorts.Port(cameraAnchor.right(), cameraAnchor.up(), cameraAnchor.forward(), 1f, 0f, 0f);
    }

    /**
     * Finds the first run of background depth values.
     *
     * @return the start index of the first run of at least {@code minRun} values,
     *         or -1 when there is none
     */
    public static int edgeIndex(float[] depth, int minRun) {
        // The run counter resets on every non-background sample.
        int run = 0;
        for (int x = 0; x < depth.length; x++) {
            run = depth[x] >= BACKGROUND_DEPTH ? run + 1 : 0;
            // A minRun of 0 or below counts as 1. Example: [0.5, 1, 1, 0.3, 1, 1, 1] with minRun 3
            // reaches run 3 at index 6 and returns 4. An empty array returns -1.
            if (run >= Math.max(1, minRun)) return x - run + 1;
        }
        return -1;
    }

    /** Expresses a world position and direction in the eye's right/up/forward frame. */
    public static CasingPorts.Port lookFrame(Vec3 eye, float yaw, float pitch, Vec3 portPos, Vec3 dir) {
        // The basis is orthonormal, so dot products give the frame coordinates; this inverts
        // CasingPorts.position and CasingPorts.direction.
        final Vec3[] b = CasingPorts.basis(yaw, pitch);
        final Vec3 d = portPos.subtract(eye);
        return new CasingPorts.Port((float) d.dot(b[0]), (float) d.dot(b[1]), (float) d.dot(b[2]),
            (float) dir.dot(b[0]), (float) dir.dot(b[1]), (float) dir.dot(b[2]));
    }

    /** A view-frame offset (right, up, forward) rotated by the camera into world space. */
    public static Vec3 worldStart(Vec3 eye, Quaternionf viewRotation, float right, float up, float forward) {
        // The view space looks down -Z, so forward is negated before the rotation.
        final Vector3f v = viewRotation.transform(new Vector3f(right, up, -forward), new Vector3f());
        return eye.add(v.x, v.y, v.z);
    }

    /**
     * The exact eject state of a shot, keyed by the shot's token.
     */
    public record EjectAt(
        int token,
        ResourceLocation gun,
        boolean aim,
        boolean hasFlight,
        Vec3 pos,
        Vec3 velocity
    ) implements CustomPacketPayload {
        /**
         * The id under which the network layer registers and routes this payload.
         */
        public static final CustomPacketPayload.Type<EjectAt> TYPE =
            new CustomPacketPayload.Type<>(SelriNo.id("casing_eject_at"));

        /**
         * Written by hand because position and velocity go out at different precisions.
         */
        public static final StreamCodec<ByteBuf, EjectAt> STREAM_CODEC = StreamCodec.of(EjectAt::encode, EjectAt::decode);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Fields are read in exactly the order encode writes them; the two must change together.
         */
        private static EjectAt decode(ByteBuf buf) {
            return new EjectAt(
                ByteBufCodecs.VAR_INT.decode(buf),
                ResourceLocation.STREAM_CODEC.decode(buf),
                buf.readBoolean(),
                buf.readBoolean(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat())
            );
        }

        private static void encode(ByteBuf buf, EjectAt p) {
            // The token is a var-int, so small tokens take fewer bytes.
            ByteBufCodecs.VAR_INT.encode(buf, p.token);
            ResourceLocation.STREAM_CODEC.encode(buf, p.gun);
            buf.writeBoolean(p.aim);
            buf.writeBoolean(p.hasFlight);
            // The position goes out as doubles; the velocity below is narrowed to floats, so a
            // decoded velocity can differ slightly from the sent one.
            buf.writeDouble(p.pos.x);
            buf.writeDouble(p.pos.y);
            buf.writeDouble(p.pos.z);
            buf.writeFloat((float) p.velocity.x);
            buf.writeFloat((float) p.velocity.y);
            buf.writeFloat((float) p.velocity.z);
        }
    }

    /**
     * Confirmation that a casing entity was spawned for an eject token.
     */
    public record Spawned(int token, int entityId) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Spawned> TYPE =
            new CustomPacketPayload.Type<>(SelriNo.id("casing_spawned"));

        /**
         * Two var-ints in record order: token, then entityId.
         */
        public static final StreamCodec<ByteBuf, Spawned> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            Spawned::token,
            ByteBufCodecs.VAR_INT,
            Spawned::entityId,
            Spawned::new
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /** Handler for received confirmations; does nothing until one is installed. */
        public static volatile Consumer<Spawned> clientHandler = s -> {};
    }

    private CasingFlight() {
    }
}
