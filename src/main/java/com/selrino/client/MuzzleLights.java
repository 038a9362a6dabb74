package com.selrino.client;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.client.resource.index.ClientGunIndex;
import com.tacz.guns.client.util.ClientRegistryAccess;
import com.selrino.SelriNo;
import com.selrino.config.TmConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side muzzle-flash point lights. Each shot adds a short-lived light at the muzzle whose
 * intensity decays exponentially; the brightest few, together with tracer lights, are handed out
 * through {@link #now}. {@link #handLevel} gives the light level the flash casts on the
 * first-person gun.
 */
public final class MuzzleLights {

    static final float DECAY_MS = 16f;          // exponential decay constant of a flash, in ms
    static final long LIFE_MS = 70L;            // a flash is dropped after this many ms
    static final float MAX_STRENGTH = 2f;       // strength cap used for the light radius
    static final int MAX_LIGHTS = 4;            // at most this many lights are handed out
    /**
     * The flash queue holds at most this many entries; once it is full, each new shot pushes out
     * the oldest one.
     */
    private static final int KEEP = 32;

    /** The lights to draw right now, brightest first. */
    public static List<Light> now() {
        long now = Util.getMillis();
        // Flashes and tracer lights share one budget.
        return merge(INSTANCE.lit(now), TracerStreaks.lights(now));
    }

    /** 0..14: how much the muzzle flash lights the first-person gun at {@code eye}. */
    public static int handLevel(Vec3 eye) {
        return INSTANCE.handLevel(eye.x, eye.y, eye.z, Util.getMillis());
    }

    /** Records a flash for a shot fired by {@code shooter} with {@code gun}. */
    public static void shot(LivingEntity shooter, ItemStack gun) {
        // Lights default to on until the client config has loaded.
        boolean cfgOn = !TmConfig.CLIENT_SPEC.isLoaded() || TmConfig.MUZZLE_LIGHT.get();
        if (!cfgOn) {
            return;
        }

        // 1. The gun's own flash strength from the flash table, by gun id and gun type.
        String gunId = "";
        String type = null;
        // Non-gun items keep no id and a null type for the table lookup.
        if (gun.getItem() instanceof IGun g) {
            ResourceLocation id = g.getGunId(gun);
            gunId = id.toString();
            type = TimelessAPI.getClientGunIndex(id).map(ClientGunIndex::getType).orElse(null);
        }

        // 2. The muzzle attachment binds: a suppressor kills the flash, a flash hider cuts it.
        String muzzleId = muzzleAttachment(gun);
        float base = MuzzleFlashTable.forGun(gunId, type);
        float factor = attachmentFactor(muzzleId);
        // For example, base 1.5 with a brake is 1.5 × 1.4 = 2.1, clamped to 2; base 1 with a
        // suppressor gives 0.08.
        float strength = strength(base, factor);

        // 3. The muzzle sits a little ahead of and below the eye.
        Vec3 muzzle = shooter.getEyePosition().add(shooter.getLookAngle().scale(0.9)).subtract(0.0, 0.15, 0.0);
        INSTANCE.shot(shooter.getId(), muzzle.x, muzzle.y, muzzle.z, strength, Util.getMillis());

        // This audit line is logged only when the JVM property selrino.autotest is true.
        if (Boolean.getBoolean("selrino.autotest")) {
            SelriNo.LOGGER.info("AUDIT light {} strength={} base={} factor={} type={} muzzle={}",
                    gunId.isEmpty() ? gun : gunId, String.format(Locale.ROOT, "%.2f", strength),
                    base, factor, type, muzzleId);
        }
    }

    /** Id of the muzzle attachment on {@code gun}, or null when there is none. */
    @Nullable
    private static String muzzleAttachment(ItemStack gun) {
        if (gun.getItem() instanceof IGun g) {
            ItemStack muzzle = g.getAttachment(ClientRegistryAccess.registries(), gun, AttachmentType.MUZZLE);
            IAttachment attachment = IAttachment.getIAttachmentOrNull(muzzle);
            return attachment == null ? null : attachment.getAttachmentId(muzzle).toString();
        }
        return null;
    }

    /** Flash multiplier for a muzzle attachment id. */
    static float attachmentFactor(@Nullable String id) {
        if (id == null) {
            return 1f;
        }
        // The first match wins, so an id naming both a suppressor and a brake counts as a
        // suppressor. Matching is by substring over the whole id, namespace included.
        if (id.contains("silencer") || id.contains("suppressor")) {
            return 0.08f;
        }
        if (id.contains("flash_hider") || id.contains("flashhider")) {
            return 0.3f;
        }
        if (id.contains("brake")) {
            return 1.4f;
        }
        if (id.contains("compensator")) {
            return 1.2f;
        }
        return 1f;
    }

    /** Base strength times the attachment factor, clamped to 0..2. */
    static float strength(float base, float attachment) {
        // A base of 0 or below clamps to 0, and shot() then stores nothing.
        return Math.max(0f, Math.min(2f, base * attachment));
    }

    private final ArrayDeque<Flash> flashes = new ArrayDeque<>();

    record Flash(int shooter, double x, double y, double z, float strength, long at) {}

    public record Light(double x, double y, double z, float intensity, float radius) {}

    static float envelope(float ageMs) {
        // Negative ages, from a clock that ran backwards, give no light, as do ages of LIFE_MS or
        // more.
        if (ageMs < 0f || ageMs >= LIFE_MS) {
            return 0f;
        }
        // At 16 ms the envelope is e^-1 ≈ 0.37; at 69 ms it is e^-4.3 ≈ 0.013.
        return (float) Math.exp(-ageMs / DECAY_MS);
    }

    static float radius(float strength) {
        // Strength 0 gives a radius of 3.5, strength 1 gives 8, and 2 or more gives 12.5.
        return 3.5f + 4.5f * Math.min(strength, MAX_STRENGTH);
    }

    void shot(int shooter, double x, double y, double z, float strength, long nowMs) {
        if (strength <= 0f) {
            return;
        }
        // Flashes are appended in shot order, so the head of the deque is always the oldest.
        flashes.addLast(new Flash(shooter, x, y, z, strength, nowMs));
        while (flashes.size() > KEEP) {
            flashes.removeFirst();
        }
    }

    /** Currently lit flashes as lights, brightest first, trimmed to {@link #MAX_LIGHTS}. */
    List<Light> lit(long nowMs) {
        // This prunes the stored flashes, so every call to now() or handLevel also cleans the
        // deque.
        flashes.removeIf(f -> nowMs - f.at() >= LIFE_MS);
        List<Light> out = new ArrayList<>();
        for (Flash f : flashes) {
            float i = f.strength() * envelope(nowMs - f.at());
            // Faint flashes drop out before LIFE_MS. A suppressed 0.08 flash falls under 0.01
            // after 16·ln 8 ≈ 33 ms.
            if (i > 0.01f) {
                out.add(new Light(f.x(), f.y(), f.z(), i, radius(f.strength())));
            }
        }
        out.sort(Comparator.comparing(Light::intensity).reversed());
        return out.size() > MAX_LIGHTS ? out.subList(0, MAX_LIGHTS) : out;
    }

    /** 0..14 muzzle glow at the given point, from the brightest flash within 3 blocks. */
    int handLevel(double x, double y, double z, long nowMs) {
        float best = 0f;
        // Only the at most MAX_LIGHTS flash lights count here; tracer lights never brighten the
        // hand.
        for (Light f : lit(nowMs)) {
            double dx = f.x() - x, dy = f.y() - y, dz = f.z() - z;
            double d2 = dx * dx + dy * dy + dz * dz;
            if (d2 < 9.0) { // within 3 blocks
                // Intensity is capped at 1, so a fresh flash of strength 1 or 2 both reach level
                // 14.
                best = Math.max(best, Math.min(1f, f.intensity()));
            }
        }
        // Intensity 0.5 gives round(7.0) = 7.
        return Math.round(best * 14f);
    }

    /**
     * Folds the tracer lights into the same budget as the flashes, brightest first, trimmed to
     * {@link #MAX_LIGHTS}.
     */
    static List<Light> merge(List<Light> flashes, List<Light> tracers) {
        if (tracers.isEmpty()) {
            // The flash list is already sorted and trimmed by lit().
            return flashes;
        }
        List<Light> all = new ArrayList<>(flashes);
        all.addAll(tracers);
        // This sorts by descending intensity, the same order lit() uses.
        all.sort((a, b) -> Float.compare(b.intensity(), a.intensity()));
        return all.size() > MAX_LIGHTS ? all.subList(0, MAX_LIGHTS) : all;
    }

    private static final MuzzleLights INSTANCE = new MuzzleLights();

    /**
     * Clears only the muzzle flashes; tracer lights are left untouched.
     */
    public static void clear() {
        INSTANCE.flashes.clear();
    }
}
