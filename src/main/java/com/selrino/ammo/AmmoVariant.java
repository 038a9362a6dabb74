package com.selrino.ammo;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/**
 * The loadable round variant: a code letter, display colours, default stat values
 * (speed, damage, armour-ignore bonus, pierce bonus, ignite time), a tracer flag and,
 * for the shotgun-only variants, a pellet count and pellet lifetime.
 */
public enum AmmoVariant implements StringRepresentable {
    /**
     * Columns are code, chat colour, RGB, speed, damage, armour-ignore bonus, pierce bonus, ignite
     * seconds and tracer. Code letters must stay unique, because byCode returns the first match.
     */
    STANDARD('S', ChatFormatting.GRAY, 0xB0B0B0, 1.00f, 1.00f, 0.00f, 0, 0, false),
    MATCH('M', ChatFormatting.AQUA, 0x55D6FF, 1.30f, 1.10f, 0.00f, 0, 0, false),
    ARMOR_PIERCING('A', ChatFormatting.GREEN, 0x6BE36B, 1.05f, 0.90f, 0.45f, 1, 0, false),
    INCENDIARY('I', ChatFormatting.GOLD, 0xFF8A2B, 0.95f, 0.90f, 0.00f, 0, 5, true),
    BLANK('B', ChatFormatting.WHITE, 0xEDE6D3, 0.55f, 0.10f, 0.00f, 0, 0, false),
    TRACER('T', ChatFormatting.RED, 0xFF4A3D, 1.00f, 1.00f, 0.00f, 0, 0, true),
    /** Shotgun-only: more, weaker pellets. */
    BIRDSHOT('V', ChatFormatting.YELLOW, 0xD9C36A, 0.90f, 0.25f, 0.00f, 0, 0, false, 3, 8),
    /** Shotgun-only: a single flaming pellet that ignites. */
    DRAGONS_BREATH('D', ChatFormatting.RED, 0xFF6A1F, 0.75f, 0.40f, 0.00f, 0, 5, true, 1, 5),
    /** Shotgun-only: a single pellet at full damage. */
    SLUG('L', ChatFormatting.DARK_GRAY, 0x8A8F94, 1.00f, 1.00f, 0.10f, 0, 0, false, 1, 0);

    /**
     * CODEC writes the lowercase name, so renaming a constant breaks saved values. STREAM_CODEC
     * sends the ordinal, so reordering changes network ids. Out-of-range ids wrap instead of
     * throwing: with 9 constants, 10 reads as MATCH and -1 as SLUG.
     */
    public static final Codec<AmmoVariant> CODEC = StringRepresentable.fromEnum(AmmoVariant::values);
    public static final StreamCodec<ByteBuf, AmmoVariant> STREAM_CODEC =
            ByteBufCodecs.idMapper(i -> values()[Math.floorMod(i, values().length)], Enum::ordinal);

    private final char code;
    private final ChatFormatting color;
    private final int rgb;
    private final float speed;
    private final float damage;
    private final float armorIgnoreBonus;
    private final int pierceBonus;
    private final int igniteSeconds;
    private final boolean tracer;
    /** Projectiles one round produces. */
    private final int pellets;
    /** Per-pellet lifetime override in ticks; 0 keeps the default. */
    private final int maxLifeTicks;

    /**
     * This is shorthand for one pellet with no lifetime override.
     */
    AmmoVariant(char code, ChatFormatting color, int rgb, float speed, float damage,
                float armorIgnoreBonus, int pierceBonus, int igniteSeconds, boolean tracer) {
        this(code, color, rgb, speed, damage, armorIgnoreBonus, pierceBonus, igniteSeconds, tracer, 1, 0);
    }

    AmmoVariant(char code, ChatFormatting color, int rgb, float speed, float damage,
                float armorIgnoreBonus, int pierceBonus, int igniteSeconds, boolean tracer,
                int pellets, int maxLifeTicks) {
        this.pellets = pellets;
        this.maxLifeTicks = maxLifeTicks;
        this.code = code;
        this.color = color;
        this.rgb = rgb;
        this.speed = speed;
        this.damage = damage;
        this.armorIgnoreBonus = armorIgnoreBonus;
        this.pierceBonus = pierceBonus;
        this.igniteSeconds = igniteSeconds;
        this.tracer = tracer;
    }

    /** The single-letter code of this variant. */
    public char code() {
        return code;
    }

    /** Reverse of {@link #code()} — unknown letters fall back to STANDARD. */
    public static AmmoVariant byCode(char c) {
        // An unknown letter silently becomes STANDARD rather than failing.
        for (AmmoVariant v : values()) {
            if (v.code == c) return v;
        }
        return STANDARD;
    }

    public ChatFormatting color() {
        return color;
    }

    /** 0xRRGGBB colour of this variant. */
    public int rgb() {
        return rgb;
    }

    public String translationKey() {
        return "ammo_variant.selrino." + getSerializedName();
    }

    /**
     * Display name key for ammo of this variant: shotgun STANDARD reads as buckshot;
     * every other combination uses {@link #translationKey()} unchanged.
     */
    public String displayKey(boolean shotgun) {
        // Only STANDARD is renamed for shotguns; every other variant keeps its own key.
        return shotgun && this == STANDARD
                ? "ammo_variant.selrino.buckshot"
                : translationKey();
    }

    // Default stat values of the variant.

    public float defaultSpeed() {
        return speed;
    }

    public float defaultDamage() {
        return damage;
    }

    public float defaultArmorIgnoreBonus() {
        return armorIgnoreBonus;
    }

    public int defaultPierceBonus() {
        return pierceBonus;
    }

    public int defaultIgniteSeconds() {
        return igniteSeconds;
    }

    public boolean defaultTracer() {
        return tracer;
    }

    /** Projectiles one round produces. */
    public int pellets() {
        return pellets;
    }

    /** Per-pellet lifetime override in ticks; 0 keeps the default. */
    public int maxLifeTicks() {
        return maxLifeTicks;
    }

    /** True for the variants only shotgun ammo can carry. */
    public boolean shotgunOnly() {
        // These are exactly the three constants built with the pellet and lifetime arguments.
        return this == BIRDSHOT || this == DRAGONS_BREATH || this == SLUG;
    }

    /** True for every variant the press can produce; tracers cannot be pressed. */
    public boolean fromPress() {
        return this != TRACER;
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
