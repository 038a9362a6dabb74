package com.selrino.client;

/**
 * Pure helpers for placing an item model on the floor:
 * {@link #centerOffset} recentres the bbox at the origin, and {@link #lift}
 * raises the item by half its scaled thickness, at least a small minimum.
 */
public final class GroundPose {

    /** Smallest lift above the floor. */
    public static final float MIN_LIFT = 0.05f;

    /** Lift of half the scaled {@code thickness}, at least {@link #MIN_LIFT}. */
    public static float lift(float scale, float thickness) {
        // Thin items hit the floor. Scale 0.5 and thickness 0.0625 would give 0.016, so 0.05 is
        // used.
        return Math.max(MIN_LIFT, scale * thickness / 2f);
    }

    /**
     * The translation that moves the centre of the bbox span
     * {@code [min, max]}, scaled and translated, onto the origin.
     */
    public static float centerOffset(float translationComponent, float scale, float min, float max) {
        // The span is measured against 0.5. A span [0.25, 0.75] is already centred there, so only
        // the translation is undone.
        return -(translationComponent + scale * ((min + max) / 2f - 0.5f));
    }

    private GroundPose() {}
}
