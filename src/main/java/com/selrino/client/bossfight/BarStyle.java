package com.selrino.client.bossfight;

import com.selrino.mob.tactical.BossBar;

/**
 * The drawable side of a {@link BossBar.Style}: the bar palette, plus the badge emblem as a pixel
 * grid (rows of equal length, one char per pixel, mapped to colors by {@link #pixel(char)};
 * unknown chars such as {@code .} are transparent).
 */
public enum BarStyle {
    /**
     * Colors are ARGB in the constructor's order. Glow is the only translucent one, and each
     * emblem is 8 rows of 8 pixels.
     */
    SIGMA(0xFFE6F7FF, 0xFF8FD3F5, 0xFF2C6E99, 0xFFC4F3FF, 0xFF2A9AD8, 0x6044C8FF, 0xFFD8F6FF, 0xFF7FE3FF,
            0xFF0B2233, true, new String[]{
            "HHHHHHHH",
            "HHHHHHHH",
            "HSSSSSSH",
            "KKKKKKKK",
            "KWKSSKWK",
            "SSSNNSSS",
            "SSSMMBBO",
            "SSSSSSSS"}),
    GIGA(0xFFFFF4B0, 0xFFE8B730, 0xFF7A4A00, 0xFFFFEA8A, 0xFFD08A00, 0x60FFC830, 0xFFFFE58A, 0xFFFFD24A,
            0xFF2E1E00, true, new String[]{
            "........",
            "Y..YY..Y",
            "Y..YY..Y",
            "YY.YY.YY",
            "YYYYYYYY",
            "YRYYYYRY",
            "DDDDDDDD",
            "........"}),
    /**
     * This style's glow uses 0x80 alpha, stronger than the 0x60 of the others.
     */
    HEROBRINE(0xFFFFFFFF, 0xFFCFE9F0, 0xFF5F7F8A, 0xFFFFFFFF, 0xFF9FE8F5, 0x8090F0FF, 0xFFFFFFFF, 0xFF7FF0FF,
            0xFF1A2226, true, new String[]{
            "HHHHHHHH",
            "HHHHHHHH",
            "HSSSSSSH",
            "SSSSSSSS",
            "SWWSSWWS",
            "SSSNNSSS",
            "SSMSSMSS",
            "SSMMMMSS"}),
    /**
     * Here and in COLOSSUS phases is false, so no phase markers are drawn.
     */
    WARLORD(0xFFFFB0A0, 0xFFB0302A, 0xFF4A0E0C, 0xFFFF6A5A, 0xFF8A1010, 0x60FF3020, 0xFFFFD0C0, 0xFFFF6A50,
            0xFF220605, false, new String[]{
            ".WWWWWW.",
            "WWWWWWWW",
            "WKKWWKKW",
            "WKKWWKKW",
            "WWWKWWWW",
            ".WWWWWW.",
            ".WKWKWK.",
            "..WWWW.."}),
    COLOSSUS(0xFFE0E4E8, 0xFF8A949E, 0xFF34393F, 0xFFFFB050, 0xFFD05A10, 0x60FF9030, 0xFFF0F2F4, 0xFFFF9A40,
            0xFF15181B, false, new String[]{
            "...GG...",
            ".G.GG.G.",
            "..GGGG..",
            "GGGKKGGG",
            "GGGKKGGG",
            "..GGGG..",
            ".G.GG.G.",
            "...GG..."});

    /** Frame shades, light to dark. */
    public final int light;
    public final int mid;
    public final int dark;
    /** Fill gradient, top to bottom. */
    public final int fillTop;
    public final int fillBottom;
    /** Translucent glow color. */
    public final int glow;
    public final int text;
    public final int accent;
    /** Emblem badge background. */
    public final int badge;
    /** Whether the bar shows phase markers. */
    public final boolean phases;
    /** The emblem bitmap. */
    public final String[] emblem;

    BarStyle(int light, int mid, int dark, int fillTop, int fillBottom, int glow, int text,
            int accent, int badge, boolean phases, String[] emblem) {
        this.light = light;
        this.mid = mid;
        this.dark = dark;
        this.fillTop = fillTop;
        this.fillBottom = fillBottom;
        this.glow = glow;
        this.text = text;
        this.accent = accent;
        this.badge = badge;
        this.phases = phases;
        this.emblem = emblem;
    }

    /** Every {@link BossBar.Style} is a real constant, so all of them have a palette. */
    public static BarStyle of(BossBar.Style style) {
        // With no default, adding a Style constant stops compiling until it is mapped here.
        return switch (style) {
            case SIGMA -> SIGMA;
            case GIGA -> GIGA;
            case HEROBRINE -> HEROBRINE;
            case WARLORD -> WARLORD;
            case COLOSSUS -> COLOSSUS;
        };
    }

    /** Emblem pixel to color; unknown chars are transparent. */
    public static int pixel(char ch) {
        // Every letter used in an emblem needs a case here, or it falls to default and disappears.
        return switch (ch) {
            case 'H' -> 0xFF3B2A1A; // hair
            case 'S' -> 0xFFB98A6A; // skin
            case 'K' -> 0xFF101010; // black
            case 'W' -> 0xFFFFFFFF; // white
            case 'N' -> 0xFF8A5A3A; // nose
            case 'M' -> 0xFF5A3020; // mouth
            case 'B' -> 0xFF7A4A22; // beard
            case 'O' -> 0xFFFF7A1A; // orange
            case 'Y' -> 0xFFFFD02A; // yellow
            case 'R' -> 0xFFE0115F; // red
            case 'D' -> 0xFF9A6A00; // dark gold
            case 'G' -> 0xFF9AA4AE; // grey
            // 0 has zero alpha, so the pixel is transparent. That is how '.' cells stay empty.
            default -> 0;
        };
    }
}
