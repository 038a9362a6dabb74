/*
 * Maps an ammo id to the tint and short label shown on a magazine, and a casing with a capacity or
 * stored contents to the form kind reported by MagazineForm. Colour lookup tries the ammo class
 * first, then a per-path table, then a hue worked out from the id itself. Labels follow a similar
 * order: a class translation key, then a per-path short label, then the upper-cased path cut to
 * five characters. Every method is static and reads only the immutable tables below.
 */
package com.selrino.magazine;

import com.selrino.ammo.AmmoClass;
import com.selrino.ammo.CasingType;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Display metadata for magazines: kind, tint and label. The physical shape is owned by
 * {@link MagazineForm}.
 */
public final class MagazineStyle {

    /** Kind of the magazine form for a casing at a capacity. */
    public static float kind(CasingType casing, int gunCapacity) {
        return MagazineForm.of(casing, gunCapacity).kind();
    }

    /** Kind of the stack's stored form, else of the form for its base capacity. */
    public static float kind(CasingType casing, MagazineContents contents) {
        // The stored form id wins; a form is rebuilt from the base capacity only when that id
        // resolves to nothing, so a stack keeps the kind of the form it was given.
        return MagazineForm.byId(contents.form())
                .orElseGet(() -> MagazineForm.of(casing, contents.baseCapacity()))
                .kind();
    }

    // --- tint ---

    private static final Map<String, Integer> COLORS = Map.ofEntries(
            Map.entry("9mm", 0xE8C33A),
            Map.entry("45acp", 0xE0822C),
            Map.entry("357mag", 0xC9473B),
            Map.entry("50ae", 0x9C5BD6),
            Map.entry("762x25", 0xD4A84A),
            Map.entry("57x28", 0x9BE04A),
            Map.entry("46x30", 0x3EC7D9),
            Map.entry("22wmr", 0xBFBFBF),
            Map.entry("500mag", 0xB0402E),
            Map.entry("556x45", 0x4FB85A),
            Map.entry("545x39", 0x8AA43B),
            Map.entry("762x39", 0xB5552E),
            Map.entry("308", 0x3D7BD6),
            Map.entry("30_06", 0x2F5FAF),
            Map.entry("762x54", 0x2A3F8F),
            Map.entry("792x57", 0x5C6FB8),
            Map.entry("338", 0x2BA39B),
            Map.entry("50bmg", 0x6B6B6B),
            Map.entry("300blk", 0x3A3A3A),
            Map.entry("58x42", 0x7FAE2E),
            Map.entry("68x51fury", 0xD95FA0),
            Map.entry("6x43", 0xF2B705),
            Map.entry("45_70", 0x8C6239),
            Map.entry("12g", 0xD8343A));

    /** Short labels per ammo path. */
    private static final Map<String, String> LABELS = Map.ofEntries(
            Map.entry("9mm", "9mm"), Map.entry("45acp", ".45"), Map.entry("357mag", ".357"), Map.entry("50ae", ".50AE"),
            Map.entry("762x25", "7.62T"),
            Map.entry("57x28", "5.7"), Map.entry("46x30", "4.6"), Map.entry("22wmr", ".22"), Map.entry("500mag", ".500"),
            Map.entry("556x45", "5.56"),
            Map.entry("545x39", "5.45"), Map.entry("762x39", "7.62"), Map.entry("308", ".308"),
            Map.entry("30_06", ".30-06"), Map.entry("762x54", "7.62R"),
            Map.entry("792x57", "8mm"), Map.entry("338", ".338"), Map.entry("50bmg", ".50"),
            Map.entry("300blk", ".300"),
            Map.entry("58x42", "5.8"), Map.entry("68x51fury", "6.8"), Map.entry("6x43", "6x43"),
            Map.entry("45_70", ".45-70"),
            Map.entry("12g", "12G"));

    /** Tints per ammo class, used before the per-caliber entries. */
    private static final Map<AmmoClass, Integer> CLASS_COLORS = Map.of(
            AmmoClass.PISTOL, 0xE8C33A,
            AmmoClass.RIFLE, 0x4FB85A,
            AmmoClass.SNIPER, 0x2BA39B,
            AmmoClass.SHOTGUN, 0xD8343A,
            AmmoClass.ROCKET, 0x8C6239,
            AmmoClass.GRENADE, 0x6F7F3A,
            AmmoClass.P90, 0x9BE04A);

    /** Translation key for class labels; null for ammo without a class. */
    public static String labelKey(ResourceLocation ammoId) {
        return AmmoClass.ofAmmoId(ammoId)
                .map(cls -> "magazine.selrino.label." + cls.serializedName())
                .orElse(null);
    }

    public static Component labelComponent(ResourceLocation ammoId) {
        String key = labelKey(ammoId);
        // Ammo with a class gets a translated label; any other ammo gets the literal short label
        // from label().
        return key != null ? Component.translatable(key) : Component.literal(label(ammoId));
    }

    public static int color(ResourceLocation ammoId) {
        Optional<AmmoClass> cls = AmmoClass.ofAmmoId(ammoId);
        // Any ammo with a class takes the class tint, so the per-path COLORS table is reached only
        // for ammo without a class.
        if (cls.isPresent()) return CLASS_COLORS.get(cls.get());
        Integer c = COLORS.get(ammoId.getPath());
        if (c != null) return c;
        // Unknown ammo: a stable hue from the id.
        float hue = (ammoId.toString().hashCode() & 0xFFFF) / 65535f;
        // Saturation and value are fixed, so unknown ammo differs only in hue; the mask keeps just
        // the 24 RGB bits.
        return Mth.hsvToRgb(hue, 0.6f, 0.85f) & 0xFFFFFF;
    }

    public static String label(ResourceLocation ammoId) {
        String l = LABELS.get(ammoId.getPath());
        if (l != null) return l;
        // Fallback label: the upper-cased path, cut to its first five characters, so a path
        // "abcdefg" shows as "ABCDE" and shorter paths stay whole.
        String p = ammoId.getPath().toUpperCase(Locale.ROOT);
        return p.length() > 5 ? p.substring(0, 5) : p;
    }

    private MagazineStyle() {}
}
