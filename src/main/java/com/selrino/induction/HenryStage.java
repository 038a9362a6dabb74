package com.selrino.induction;

/**
 * Severity bands for a henry value against three ascending thresholds.
 */
public enum HenryStage {
    CALM,
    UNSTABLE,
    DANGER,
    CRITICAL;

    public static HenryStage of(double henry, double unstable, double danger, double critical) {
        // Checked from the top, so the thresholds must ascend, and a value equal to a threshold
        // takes the higher stage.
        if (henry >= critical) return CRITICAL;
        if (henry >= danger) return DANGER;
        if (henry >= unstable) return UNSTABLE;
        return CALM;
    }
}
