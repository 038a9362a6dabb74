package com.selrino.ammo;

/**
 * Tracer coating arithmetic: one tracer powder coats
 * {@value #ROUNDS_PER_POWDER} standard cartridges.
 */
public final class TracerCoating {
    public static final int ROUNDS_PER_POWDER = 8;

    /** Outcome of coating: {@code rounds} cartridges coated using {@code powder} powder. */
    public record Coat(int rounds, int powder) {
    }

    private TracerCoating() {
    }

    /** Whether {@code ammo} x {@code variant} can be coated at all. */
    public static boolean coatable(AmmoClass ammo, AmmoVariant variant) {
        // Only standard rounds, and never rockets or grenades.
        return variant == AmmoVariant.STANDARD
                && ammo != AmmoClass.ROCKET && ammo != AmmoClass.GRENADE;
    }

    /** How much of a stack of {@code rounds} {@code powder} can coat, and the powder it uses. */
    public static Coat plan(int rounds, int powder) {
        // Example: 20 rounds with 2 powder coats min(20, 16) = 16. Negative inputs clamp to 0.
        int coated = Math.max(0, Math.min(rounds, powder * ROUNDS_PER_POWDER));
        // Ceiling division means a partial batch still costs a whole powder. 5 rounds with 3
        // powder coats 5 and uses 1.
        return new Coat(coated, (coated + ROUNDS_PER_POWDER - 1) / ROUNDS_PER_POWDER);
    }
}
