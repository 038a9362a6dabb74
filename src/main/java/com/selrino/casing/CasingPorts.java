/*
 * Resolves where casings leave a gun, as Port poses in the shooter's eye frame, and converts them
 * to world space. forShot prefers a port the client reported through Report and stored by report,
 * then the bundled table loaded lazily by table() and clamped by lookup, then DEFAULT. Per-player
 * state lives in two concurrent maps keyed by UUID: REPORTED, filled by report, and VIEWS, filled
 * by view; forget empties both. basis, position and direction turn a port into world coordinates,
 * and realVelocity reads a separate per-gun velocity table the same lazy way.
 */
package com.selrino.casing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrino.SelriNo;

import io.netty.buffer.ByteBuf;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Muzzle ports for ejected casings, expressed in an eye-relative view frame
 * ({@code right} / {@code up} / {@code forward} in metres). A port comes from the
 * shooter's own report, the bundled {@code ports.json} table, or {@link #DEFAULT}.
 */
public final class CasingPorts {
    /**
     * A spawn pose in the shooter's view frame: a position {@code right}/{@code up}/
     * {@code forward} (m) plus an ejection direction expressed in the same frame.
     * Ships as 6 floats (24 B).
     *
     * @param forward how far in front of the camera (m)
     */
    public record Port(
        float right,
        float up,
        float forward,
        float dirRight,
        float dirUp,
        float dirForward
    ) {
        /** Finite values, a port within 1.5 m of the eye, and a unit-ish direction. */
        public boolean valid() {
            // Finiteness is checked first, so NaN or infinity can never reach the length tests
            // below.
            final float[] all = {right, up, forward, dirRight, dirUp, dirForward};
            for (float v : all) if (!Float.isFinite(v)) return false;

            final double reach = Math.sqrt(right * right + up * up + forward * forward);
            final double dir = Math.sqrt(dirRight * dirRight + dirUp * dirUp + dirForward * dirForward);
            // The direction only has to be roughly unit (length strictly between 0.5 and 1.5);
            // consumers such as direction and exitPoint normalise it.
            return reach <= 1.5 && dir > 0.5 && dir < 1.5;
        }

        /**
         * Six floats in component order; the writer and reader must stay in the same order.
         */
        public static final StreamCodec<ByteBuf, Port> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeFloat(p.right);
                buf.writeFloat(p.up);
                buf.writeFloat(p.forward);
                buf.writeFloat(p.dirRight);
                buf.writeFloat(p.dirUp);
                buf.writeFloat(p.dirForward);
            },
            buf -> new Port(
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat()
            )
        );
    }

    /** Generic right-hand fallback for guns with no table entry. */
    public static final Port DEFAULT = new Port(0.30f, -0.20f, 0.55f, 0.55f, 0.8f, -0.12f);

    /** Default lower screen bound (NDC) a visible port is clamped to. */
    public static final float VIEW_BOTTOM = -0.72f;
    /** Upper screen bound (NDC) a visible port is clamped to. */
    public static final float VIEW_TOP = 0.80f;
    /** Horizontal screen bound (NDC) a visible port is clamped to. */
    public static final float VIEW_SIDE = 0.85f;
    /** Minimum forward distance a visible port is pushed out to. */
    public static final float MIN_FORWARD = 0.45f;
    /** Focal length for a 70 degree vertical field of view. */
    public static final float FOV70 = (float) (1.0 / Math.tan(Math.toRadians(35.0)));
    /** 16:9 aspect ratio. */
    public static final float WIDE = 16f / 9f;

    /** Maximum distance (m) a reported port may lie from its table entry. */
    public static final float TABLE_TOLERANCE = 0.15f;

    /** Classpath location of the port table. */
    public static final String TABLE_PATH = "/data/selrino/casing/ports.json";
    /**
     * Classpath location of the per-gun eject velocity table: entries
     * {@code "<gun id>": [x, y, z]}.
     */
    public static final String REAL_PATH = "/data/selrino/casing/real_ejection.json";

    /**
     * Whether the gun is in a steady pose: not sprinting, drawing, bolting,
     * reloading or meleeing, and aim fully in or fully out.
     */
    public static boolean restingPose(boolean sprinting, float sprintTime, long drawCoolDown, boolean bolting,
            boolean reloading, long meleeCoolDown, float aimProgress) {
        // Every busy condition must be clear. Positive cooldowns or a sprint time above 0.01 mean
        // the gun is still moving.
        if (!sprinting && !(sprintTime > 0.01f) && drawCoolDown <= 0L && !bolting && !reloading && meleeCoolDown <= 0L) {
            // Mid-transition aim (0.05 to 0.95) is rejected, so only fully hip or fully aimed
            // poses count.
            return aimProgress < 0.05f || aimProgress > 0.95f;
        }
        return false;
    }

    /**
     * Whether a port lies within {@link #TABLE_TOLERANCE} of the gun's table entry;
     * guns without an entry always pass.
     */
    public static boolean plausible(ResourceLocation gun, boolean aim, float right, float up, float forward) {
        // The comparison is against the raw table entry, not the clamped port that lookup returns.
        final Port t = table().get(key(gun, aim));
        if (t == null) return true;
        final float dr = right - t.right;
        final float du = up - t.up;
        final float df = forward - t.forward;
        // 0.0225 is TABLE_TOLERANCE squared, so no square root is needed. Example: an offset of
        // (0.1, 0.1, 0.06) gives 0.0236 and fails.
        return dr * dr + du * du + df * df <= 0.0225f;
    }

    /** Eye-relative (right, up, forward) -> world XYZ. */
    public static Vec3 position(Vec3 eye, float yaw, float pitch, Port p) {
        final Vec3[] b = basis(yaw, pitch);
        // Computes eye + right·R + up·U + forward·F using the basis vectors R, U and F.
        return eye.add(b[0].scale(p.right)).add(b[1].scale(p.up)).add(b[2].scale(p.forward));
    }

    /** Unit world-space direction from the yaw/pitch basis; the look direction if the port's is zero. */
    public static Vec3 direction(float yaw, float pitch, Port p) {
        final Vec3[] b = basis(yaw, pitch);
        Vec3 d = b[0].scale(p.dirRight).add(b[1].scale(p.dirUp)).add(b[2].scale(p.dirForward));
        // A zero port direction falls back to the look direction instead of normalising a zero
        // vector.
        return d.lengthSqr() < 1.0e-9 ? b[2] : d.normalize();
    }

    /**
     * {right, up, forward} basis for a yaw/pitch look direction.
     */
    public static Vec3[] basis(float yaw, float pitch) {
        // directionFromRotation takes pitch first. Right stays horizontal and is perpendicular to
        // forward for any pitch, so the basis is orthonormal.
        final Vec3 forward = Vec3.directionFromRotation(pitch, yaw);
        final double y = Math.toRadians(yaw);
        final Vec3 right = new Vec3(-Math.cos(y), 0.0, -Math.sin(y));
        // Example: yaw 0 and pitch 0 give right (-1, 0, 0) and forward (0, 0, 1), so right ×
        // forward is (0, 1, 0), pointing up.
        final Vec3 up = right.cross(forward);
        return new Vec3[]{right, up, forward};
    }

    /**
     * The shooter's own reported port (aim falling back to hip), or the table port
     * when the player reported none.
     */
    public static Port forShot(ServerPlayer player, ResourceLocation gun, boolean aiming) {
        // Reported ports are returned as they are, without the view clamping that lookup applies
        // to table ports.
        final Map<String, Port> own = REPORTED.get(player.getUUID());
        if (own != null) {
            Port p = own.get(key(gun, aiming));
            // A reported hip port beats the table even for an aimed shot.
            if (p == null && aiming) p = own.get(key(gun, false));
            if (p != null) return p;
        }
        return lookup(table(), gun, aiming);
    }

    /** Stores a player's reported port if it is valid. */
    public static void report(ServerPlayer player, ResourceLocation gun, boolean aiming, Port port) {
        // An invalid report is ignored and any earlier report for the same key is kept.
        if (!port.valid()) return;
        // Each player gets a concurrent inner map, so reports and lookups for one player can
        // overlap.
        REPORTED.computeIfAbsent(player.getUUID(), u -> new ConcurrentHashMap<>())
            .put(key(gun, aiming), port);
    }

    /** Drops all state kept for a player. */
    public static void forget(UUID player) {
        // Both maps are keyed by UUID; without this call a departed player's entries stay in
        // memory.
        REPORTED.remove(player);
        VIEWS.remove(player);
    }

    /**
     * A player's third-person port for a gun; {@code active == false} clears it.
     */
    public record View(boolean active, ResourceLocation gun, Port port) implements CustomPacketPayload {
        public static final Type<View> TYPE = new Type<>(SelriNo.id("casing_view"));

        /**
         * Wire order is active, gun, then port.
         */
        public static final StreamCodec<ByteBuf, View> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, View::active, ResourceLocation.STREAM_CODEC, View::gun,
            Port.STREAM_CODEC, View::port, View::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Holds one view per player; a new view for another gun replaces the old one.
     */
    private static final Map<UUID, View> VIEWS = new ConcurrentHashMap<>();

    /** Stores an active view with a valid port, otherwise clears the player's view. */
    public static void view(ServerPlayer player, View view) {
        // An inactive view or an invalid port both clear the stored entry.
        if (view.active && view.port.valid()) VIEWS.put(player.getUUID(), view);
        else VIEWS.remove(player.getUUID());
    }

    /** The player's stored third-person port if it belongs to {@code gun}. */
    public static Optional<Port> thirdPerson(
        ServerPlayer player, ResourceLocation gun
    ) {
        final View v = VIEWS.get(player.getUUID());
        // A stored view for a different gun yields empty, so it is never applied to the wrong gun.
        return v != null && v.gun.equals(gun) ? Optional.of(v.port) : Optional.empty();
    }

    /**
     * The table port for a gun clamped into a 16:9 fov70 view (aim falling back to
     * hip), or {@link #DEFAULT}.
     */
    public static Port lookup(Map<String, Port> table, ResourceLocation gun, boolean aiming) {
        // Keys have the form "<gun id>|aim" or "<gun id>|hip".
        Port p = table.get(key(gun, aiming));
        if (p == null && aiming) p = table.get(key(gun, false)); // no aim port -> hip
        // Table ports are clamped into a 16:9 view with a 70 degree field; DEFAULT is returned
        // without clamping.
        return p != null ? visible(p, FOV70, WIDE) : DEFAULT;
    }

    /** {@link #visible(Port, float, float, float)} with the {@link #VIEW_BOTTOM} bound. */
    public static Port visible(Port p, float f, float aspect) {
        return visible(p, f, aspect, VIEW_BOTTOM);
    }

    /**
     * Pushes a close port out to {@link #MIN_FORWARD} and clamps its projection into
     * the view bounds; the direction is kept. Returns {@code p} itself when nothing
     * changes.
     */
    public static Port visible(Port p, float f, float aspect, float bottom) {
        float forward = p.forward;
        float right = p.right;
        float up = p.up;
        // Scaling right and up by the same factor as forward moves the point along its ray from
        // the eye, so its screen position stays the same. Example: (0.15, -0.1, 0.3) becomes
        // (0.225, -0.15, 0.45).
        if (forward < MIN_FORWARD) {
            // The 0.05 floor keeps the divisor positive for ports at or behind the eye plane.
            final float k = MIN_FORWARD / Math.max(forward, 0.05f);
            right *= k;
            up *= k;
            forward = MIN_FORWARD;
        }
        // Projects into normalised screen coordinates, with the horizontal divided by aspect.
        final float x = right / forward * f / aspect;
        final float y = up / forward * f;
        final float cx = Math.max(-VIEW_SIDE, Math.min(VIEW_SIDE, x));
        final float cy = Math.max(bottom, Math.min(VIEW_TOP, y));
        // Exact equality detects that no clamp applied; the same instance is then returned.
        // DEFAULT, for example, projects to about (0.438, -0.519) and passes unchanged.
        if (cx == x && cy == y && forward == p.forward) return p;
        // The inverse projection at the possibly pushed forward distance puts the point exactly on
        // the clamped screen position.
        return new Port(cx * forward * aspect / f, cy * forward / f, forward, p.dirRight, p.dirUp, p.dirForward);
    }

    /**
     * Null until the first table() call, which then caches the loaded map.
     */
    private static volatile Map<String, Port> table;

    /**
     * Null until the first realVelocity call.
     */
    private static volatile Map<String, Vector3f> real;

    /**
     * Keyed by player UUID, then by the gun-and-mode key.
     */
    private static final Map<UUID, Map<String, Port>> REPORTED = new ConcurrentHashMap<>();

    private static String key(ResourceLocation gun, boolean aiming) {
        // Uses the ResourceLocation text form, so the same key works for table and reported
        // entries.
        return gun + (aiming ? "|aim" : "|hip");
    }

    /**
     * A client's port report for a gun and mode.
     */
    public record Report(ResourceLocation gun, boolean aim, Port port) implements CustomPacketPayload {
        public static final Type<Report> TYPE = new Type<>(SelriNo.id("casing_port"));

        public static final StreamCodec<ByteBuf, Report> STREAM_CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, Report::gun,
            ByteBufCodecs.BOOL, Report::aim,
            Port.STREAM_CODEC, Report::port,
            Report::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Parse a {@code ports.json} document: {@code { "<gun id>": { "hip": [6 floats],
     * "aim": [6 floats] } }}. Entries with a malformed/short array or an invalid
     * port are dropped.
     */
    public static Map<String, Port> parse(Reader reader) {
        // Entries are added to a mutable map, which is returned as it is.
        final Map<String, Port> out = new HashMap<>();
        // A root that is not a JSON object throws out of parse; table() catches this and logs it.
        final JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        for (Map.Entry<String, JsonElement> gun : root.entrySet()) {
            // Keys that are not valid resource locations are skipped.
            final ResourceLocation id = ResourceLocation.tryParse(gun.getKey());
            if (id == null || !gun.getValue().isJsonObject()) continue;

            for (String mode : new String[]{"hip", "aim"}) {
                final JsonElement e = gun.getValue().getAsJsonObject().get(mode);
                // Only missing entries, non-arrays and arrays whose size is not exactly six are
                // skipped here.
                if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() != 6) continue;

                final JsonArray a = e.getAsJsonArray();
                // getAsFloat throws on a non-numeric element, which ends the whole parse instead
                // of skipping that entry.
                final Port p = new Port(
                    a.get(0).getAsFloat(),
                    a.get(1).getAsFloat(),
                    a.get(2).getAsFloat(),
                    a.get(3).getAsFloat(),
                    a.get(4).getAsFloat(),
                    a.get(5).getAsFloat()
                );
                // Invalid ports are dropped, so every stored port passes Port.valid.
                if (p.valid()) out.put(key(id, mode.equals("aim")), p);
            }
        }
        return out;
    }

    /** The shipped table, loaded once on first use; empty when missing or unreadable. */
    static Map<String, Port> table() {
        // The volatile field is read once into a local so the check and the return see the same
        // map.
        Map<String, Port> t = table;
        if (t == null) {
            // Starts as an empty map, which remains the result if the resource is missing or fails
            // to parse.
            t = Map.of();
            try (final InputStream in = CasingPorts.class.getResourceAsStream(TABLE_PATH)) {
                if (in != null) t = parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (Exception e) {
                SelriNo.LOGGER.warn("casing port table unreadable", e);
            }
            // The result is cached even when empty, so a missing or broken resource is not read
            // again.
            table = t;
        }
        return t;
    }

    /** The gun's eject velocity from the velocity table, if listed. */
    public static Optional<Vector3f> realVelocity(ResourceLocation gun) {
        // Uses the same lazy, read-once pattern as table().
        Map<String, Vector3f> r = real;
        if (r == null) {
            final Map<String, Vector3f> loaded = new HashMap<>();
            try (final InputStream in = CasingPorts.class.getResourceAsStream(REAL_PATH)) {
                if (in != null) {
                    final JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                        // Only three-element arrays are kept; other values are skipped.
                        if (!e.getValue().isJsonArray() || e.getValue().getAsJsonArray().size() != 3) continue;

                        final JsonArray a = e.getValue().getAsJsonArray();
                        loaded.put(
                            e.getKey(),
                            new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat())
                        );
                    }
                }
            } catch (Exception e) {
                SelriNo.LOGGER.warn("real ejection table unreadable", e);
            }
            // The cached map is an immutable copy of what was loaded.
            r = real = Map.copyOf(loaded);
        }
        // A null gun yields empty; lookups use the gun's text form as the key.
        final Vector3f v = gun == null ? null : r.get(gun.toString());
        // A fresh Vector3f is returned so callers cannot change the cached value.
        return v == null ? Optional.empty() : Optional.of(new Vector3f(v));
    }

    private CasingPorts() {
    }
}
