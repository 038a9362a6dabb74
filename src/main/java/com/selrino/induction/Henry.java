package com.selrino.induction;

import java.util.Locale;

/**
 * Henry formatting with an SI prefix.
 *
 * <p>Three significant figures: {@code 12.5 kH}, never {@code 12500.0 H} and never {@code 1000.0 H}.
 */
public final class Henry {
    /** Inductance of a bare coil, also the floor of {@link #steps}. */
    public static final double BARE_COIL = 1e-4;

    private static final String[] PREFIX = {"p", "n", "\u00b5", "m", "", "k", "M", "G", "T", "P"};
    private static final int UNIT_INDEX = 4;

    /**
     * {@code decimal} replaces the decimal point. Values outside the prefix range are clamped to the smallest or
     * largest prefix.
     */
    public static String format(double henry, char decimal) {
        // Zero, negatives and NaN fail the greater-than test, so they print as 0 H together with
        // infinity.
        if (!(henry > 0) || Double.isInfinite(henry)) return "0 H";
        // One prefix per power of a thousand: 12500 has log10 about 4.1, giving index 1, which is
        // k.
        int index = (int) Math.floor(Math.log10(henry) / 3.0);
        // Clamped to the indexes from p to P.
        index = Math.max(-UNIT_INDEX, Math.min(PREFIX.length - 1 - UNIT_INDEX, index));
        double scaled = henry / Math.pow(1000.0, index);
        int decimals = scaled >= 100 ? 0 : scaled >= 10 ? 1 : 2;
        double factor = Math.pow(10, decimals);
        double rounded = Math.round(scaled * factor) / factor;
        // Rounding can reach 1000, for example 999.6 with no decimals, which carries to 1 of the
        // next prefix. At P no carry is possible.
        if (rounded >= 1000 && index + UNIT_INDEX < PREFIX.length - 1) {
            index++;
            rounded = Math.round(rounded / 1000.0 * 100.0) / 100.0;
            decimals = 2;
        }
        var text = String.format(Locale.ROOT, "%." + decimals + "f", rounded);
        // Only fractional zeros are trimmed: "12.50" becomes "12.5", while "100" keeps its zeros.
        if (text.indexOf('.') >= 0) {
            text = text.replaceAll("0+$", "");
            if (text.endsWith(".")) text = text.substring(0, text.length() - 1);
        }
        // The separator is swapped last because the trimming looks for '.'.
        return text.replace('.', decimal) + " " + PREFIX[index + UNIT_INDEX] + "H";
    }

    /** How many powers of ten a value sits above a bare coil, never negative. */
    public static double steps(double henry) {
        // For example 1 H sits 4 steps up, and anything at or below a bare coil is 0.
        return Math.max(0, Math.log10(Math.max(henry, BARE_COIL) / BARE_COIL));
    }

    /** The base-10 logarithm of henry in thousandths, rounded. */
    public static int toLog1000(double henry) {
        // The floor keeps the log finite for zero or negatives. For example 1 kH gives 3000.
        return (int) Math.round(Math.log10(Math.max(henry, 1e-12)) * 1000.0);
    }

    public static double fromLog1000(int log1000) {
        return Math.pow(10, log1000 / 1000.0);
    }

    private Henry() {}
}
