package com.selrino.induction;

/**
 * Coil math: pure formulas for field range, feed rate, coupling efficiency and
 * the combined inductance of a group.
 */
public final class InductionMath {

    /** Field range at zero steps. */
    public static final double MIN_RANGE = 3.0;

    /** Range gained per {@link Henry#steps} step. */
    public static final double RANGE_PER_DECADE = 1.5;

    /** The longest reach any field casts. */
    public static final double MAX_RANGE = 24.0;

    /** Feed rate at zero steps. */
    public static final double BASE_RATE = 10.0;

    /** Applied-field range in blocks. */
    public static double range(double henry) {
        // At 4 steps the range is 3 + 6 = 9 blocks. The 24-block cap is reached at 14 steps.
        return java.lang.Math.min(MAX_RANGE, MIN_RANGE + RANGE_PER_DECADE * Henry.steps(henry));
    }

    /** Feed rate, growing by half the base rate per step. */
    public static double rate(double henry) {
        // At 4 steps the rate is 10 × 3 = 30.
        return BASE_RATE * (1.0 + 0.5 * Henry.steps(henry));
    }

    /**
     * Field coupling at a distance: 0.9 at the centre, falling quadratically to 0.4
     * at the edge, and zero beyond the range or for a non-positive range.
     */
    public static double efficiency(double distance, double range) {
        if (range <= 0 || distance > range) return 0;
        double f = distance / range;
        // Within range f ≤ 1, so the edge gives exactly 0.4. At half range the result is 0.9 −
        // 0.125 = 0.775.
        return java.lang.Math.max(0.4, 0.9 - 0.5 * f * f);
    }

    /**
     * Combined inductance of coupled fields: (Σ√L)², with negative values counted as zero.
     */
    public static double couple(double[] henries) {
        double roots = 0;
        // Two coils of 4 give (2 + 2)² = 16, four times a single coil. An empty array gives 0.
        for (double l : henries) roots += java.lang.Math.sqrt(java.lang.Math.max(0, l));
        return roots * roots;
    }

    private InductionMath() {}
}
