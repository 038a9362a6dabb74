package com.selrino.casing;

import com.selrino.ammo.CasingType;
import com.selrino.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;

/**
 * Shared clink recipe for landing casings. Volume follows the impact speed;
 * stone uses the casing type's own landing sound, metal, wood and glass use a
 * per-casing-type sound family, and every other surface has a single sound of
 * its own.
 */
public final class CasingSounds {
    /** Minimum impact speed for a clink. */
    public static final double MIN_IMPACT = 0.02;
    /** Impact speed that counts as a bouncing hit. */
    public static final double BOUNCE_IMPACT = 0.16;

    /** Bounce factor for wall hits. */
    public static final double WALL_BOUNCE = 0.30;
    /** Fixed gain for wall hits. */
    public static final float WALL_GAIN = 0.6f;

    private static final double MIN_VOLUME = 0.06;
    private static final double MAX_VOLUME = 0.7;

    private CasingSounds() {}

    /** Clink volume for an impact speed, clamped to a quiet range. */
    public static float volume(double verticalImpact) {
        // Linear in impact speed, then clamped to [0.06, 0.7]. For example, 0.16 gives 0.06 +
        // 0.192 = 0.252; the ceiling is reached at about 0.53, and zero or negative impacts stay
        // at 0.06.
        return (float) Math.max(MIN_VOLUME,
                Math.min(MAX_VOLUME, MIN_VOLUME + verticalImpact * 1.2));
    }

    /** The clink a casing of this type makes on this surface. */
    public static SoundEvent sound(CasingType type, CasingSurface surface) {
        // This switch has no default, so a new CasingSurface constant will not compile until it is
        // mapped here.
        return switch (surface) {
            case STONE -> type.landSound();
            case METAL -> family(type, ModSounds.CASING_METAL);
            case WOOD -> family(type, ModSounds.CASING_WOOD);
            case GLASS -> family(type, ModSounds.CASING_GLASS);
            case GRASS -> ModSounds.CASING_GRASS.get();
            case DIRT -> ModSounds.CASING_DIRT.get();
            case SAND -> ModSounds.CASING_SAND.get();
            case GRAVEL -> ModSounds.CASING_GRAVEL.get();
            case SNOW -> ModSounds.CASING_SNOW.get();
            case WOOL -> ModSounds.CASING_WOOL.get();
            case LEAVES -> ModSounds.CASING_LEAVES.get();
            case MUD -> ModSounds.CASING_MUD.get();
            case WATER -> ModSounds.CASING_WATER.get();
        };
    }

    /**
     * Playback pitch: a per-casing-type base on soft surfaces (per-casing
     * surfaces already have type-specific sounds), with a slight random spread.
     *
     * @param variation random in [0, 1)
     */
    public static float pitch(CasingType type, CasingSurface surface, float variation) {
        // Per-casing surfaces keep base 1.0. The spread multiplies by 0.9 to 1.1, so a shotgun on
        // sand plays at 0.81 to 0.99.
        float base = surface.perCasing() ? 1.0f : switch (type) {
            case PISTOL, P90 -> 1.15f;
            case RIFLE -> 1.0f;
            case SHOTGUN -> 0.9f;
            case SNIPER, GRENADE -> 0.8f;
        };
        return base * (0.9f + variation * 0.2f);
    }

    /**
     * P90 shares the pistol sound and grenade shares the sniper sound. A new CasingType must be
     * added here and in pitch.
     */
    private static SoundEvent family(CasingType type, ModSounds.Family family) {
        return switch (type) {
            case PISTOL, P90 -> family.pistol().get();
            case RIFLE -> family.rifle().get();
            case SHOTGUN -> family.shotgun().get();
            case SNIPER, GRENADE -> family.sniper().get();
        };
    }
}
