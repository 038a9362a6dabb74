package com.selrino.client.mob;

/**
 * Per gun type render scale for mounted guns.
 */
public final class MountScale {

    public static final float PISTOL = 1.8F;
    public static final float DRONE_SMG = 1.6F;

    /** Pistols and drone SMGs are scaled up; everything else stays at 1. */
    public static float of(String gunId, boolean isDrone) {
        // Exact id match; "smg" scales only when drone-mounted, and any other id keeps scale 1.
        return switch (gunId) {
            case "pistol" -> PISTOL;
            case "smg" -> isDrone ? DRONE_SMG : 1f;
            default -> 1f;
        };
    }

    private MountScale() {}
}
