/*
 * Maps gun ids to muzzle flash intensity with a two-level fallback: forGun looks up the exact id
 * in GUNS and, when it is absent, passes the gun type to forType, which returns a fixed value per
 * type or 0.8 for null and unknown types. Lookups are exact and case-sensitive and include the
 * namespace, so "tacz:deagle" matches while "deagle" or "TACZ:deagle" fall through to the type
 * default. The table is an immutable map built when the class loads, and a duplicate id in it
 * would throw during initialisation.
 */
package com.selrino.client;

import javax.annotation.Nullable;

/**
 * Muzzle flash intensity by gun id.
 */
public final class MuzzleFlashTable {

    // Per-gun intensities; guns not listed fall back to the type default.
    static final java.util.Map<String, Float> GUNS = java.util.Map.ofEntries(
        java.util.Map.entry("tacz:glock_17", 0.45f),
        java.util.Map.entry("tacz:m9a4", 0.45f),
        java.util.Map.entry("tacz:p320", 0.45f),
        java.util.Map.entry("tacz:cz75", 0.45f),
        java.util.Map.entry("tacz:hk_mk23", 0.45f),
        java.util.Map.entry("tacz:m1911", 0.45f),
        java.util.Map.entry("tacz:b93r", 0.50f),
        java.util.Map.entry("tacz:tec_9", 0.50f),
        java.util.Map.entry("tacz:taurus943", 0.30f),
        java.util.Map.entry("tacz:rhino357", 1.00f),
        java.util.Map.entry("tacz:deagle", 1.20f),
        java.util.Map.entry("tacz:deagle_golden", 1.20f),
        java.util.Map.entry("tacz:taurus500", 1.30f),
        java.util.Map.entry("tacz:timeless50", 1.30f),
        java.util.Map.entry("tacz:lonetrail", 1.40f),
        java.util.Map.entry("tacz:uzi", 0.50f),
        java.util.Map.entry("tacz:ump45", 0.45f),
        java.util.Map.entry("tacz:hk_mp5a5", 0.45f),
        java.util.Map.entry("tacz:vector45", 0.45f),
        java.util.Map.entry("tacz:hk_mp7a1", 0.40f),
        java.util.Map.entry("tacz:p90", 0.40f),
        java.util.Map.entry("tacz:ak47", 1.00f),
        java.util.Map.entry("tacz:type_81", 1.00f),
        java.util.Map.entry("tacz:qr_24", 1.00f),
        java.util.Map.entry("tacz:ak74m", 0.90f),
        java.util.Map.entry("tacz:ak12", 0.90f),
        java.util.Map.entry("tacz:qbz_191", 0.90f),
        java.util.Map.entry("tacz:m16a1", 0.80f),
        java.util.Map.entry("tacz:m16a4", 0.80f),
        java.util.Map.entry("tacz:aug", 0.80f),
        java.util.Map.entry("tacz:m4a1", 0.95f),
        java.util.Map.entry("tacz:scar_l", 0.95f),
        java.util.Map.entry("tacz:mcx_spear_lt", 0.95f),
        java.util.Map.entry("tacz:urgi", 0.95f),
        java.util.Map.entry("tacz:hk416d", 1.25f),
        java.util.Map.entry("tacz:hcar", 1.25f),
        java.util.Map.entry("tacz:scar_h", 1.25f),
        java.util.Map.entry("tacz:mk18", 1.30f),
        java.util.Map.entry("tacz:g36k", 1.05f),
        java.util.Map.entry("tacz:qbz_95", 0.85f),
        java.util.Map.entry("tacz:fn_fal", 1.10f),
        java.util.Map.entry("tacz:hk_g3", 1.15f),
        java.util.Map.entry("tacz:m1866", 0.90f),
        java.util.Map.entry("tacz:mk14", 1.20f),
        java.util.Map.entry("tacz:scar_mk20", 1.15f),
        java.util.Map.entry("tacz:sks_tactical", 0.95f),
        java.util.Map.entry("tacz:spr15hb", 0.80f),
        java.util.Map.entry("tacz:ai_awp", 1.35f),
        java.util.Map.entry("tacz:hm50b", 1.90f),
        java.util.Map.entry("tacz:kar98", 1.10f),
        java.util.Map.entry("tacz:m107", 2.00f),
        java.util.Map.entry("tacz:m95", 2.00f),
        java.util.Map.entry("tacz:m700", 1.05f),
        java.util.Map.entry("tacz:mrad", 1.40f),
        java.util.Map.entry("tacz:springfield1873", 1.00f),
        java.util.Map.entry("tacz:svd", 1.15f),
        java.util.Map.entry("tacz:fn_evolys", 1.20f),
        java.util.Map.entry("tacz:pkm", 1.20f),
        java.util.Map.entry("tacz:m249", 0.95f),
        java.util.Map.entry("tacz:rpk", 0.95f),
        java.util.Map.entry("tacz:minigun", 1.30f),
        java.util.Map.entry("tacz:aa12", 1.20f),
        java.util.Map.entry("tacz:m1014", 1.20f),
        java.util.Map.entry("tacz:spas_12", 1.20f),
        java.util.Map.entry("tacz:db_long", 1.30f),
        java.util.Map.entry("tacz:db_short", 1.70f),
        java.util.Map.entry("tacz:m1897", 1.25f),
        java.util.Map.entry("tacz:m870", 1.25f),
        java.util.Map.entry("tacz:m320", 0.60f),
        java.util.Map.entry("tacz:rpg7", 1.60f),
        java.util.Map.entry("selrino:m3e1", 1.60f));

    /** Resolves a gun to flash intensity: its own value, else its type default, else 0.8. */
    public static float forGun(String gunId, @Nullable String gunType) {
        // The id must not be null: maps built with Map.ofEntries throw NullPointerException on a
        // null key, unlike the nullable type. Example: "tacz:deagle" with type "pistol" gives 1.20
        // from the table and the type is ignored.
        Float own = GUNS.get(gunId);
        // Unlisted ids fall back to the type: "tacz:unknown" with "pistol" gives 0.50, and with a
        // null type gives 0.8.
        return own != null ? own : forType(gunType);
    }

    /** Default intensity by gun type; 0.8 for a missing or unknown type. */
    public static float forType(@Nullable String gunType) {
        // Needed because a switch on a null String throws NullPointerException.
        if (gunType == null) return 0.8f;
        // Type names must match exactly, in lower case; "Pistol" falls to the default.
        return switch (gunType) {
            case "pistol" -> 0.50f;
            case "smg" -> 0.45f;
            case "rifle" -> 1.00f;
            // Both types share one value.
            case "dmr", "mg" -> 1.15f;
            case "sniper" -> 1.30f;
            case "shotgun" -> 1.25f;
            case "rpg" -> 1.20f;
            // Same value as the null case, so a missing type and an unknown one give the same
            // result.
            default -> 0.80f;
        };
    }

    /**
     * Only static lookups; the class is never instantiated.
     */
    private MuzzleFlashTable() {
    }
}
