package com.selrino.machine;

/**
 * Chip-fab display staging (pure logic, no clientside classes): maps a
 * job's progress to one of {@link #COUNT} display stages and gives each
 * stage's translation key.
 */
public final class ChipFabStages {
    /** Number of display stages. */
    public static final int COUNT = 10;

    /**
     * Stage at {@code progress} of {@code total}: 0 when nothing has
     * happened yet, COUNT - 1 at or past completion, otherwise progress
     * scaled down to COUNT stages.
     */
    public static int stageAt(int progress, int total) {
        // A zero or negative total yields stage 0, which also avoids dividing by zero.
        if (total <= 0 || progress <= 0) return 0;
        if (progress >= total) return COUNT - 1;
        // The long product avoids int overflow. Example: 150 of 300 gives stage 5.
        return (int) Math.min(COUNT - 1, (long) progress * COUNT / total);
    }

    /** Translation key of a stage's frame name (1-based "stage.N"). */
    public static String translationKey(int stage) {
        // Out-of-range stages are clamped, so stage 0 maps to "stage.1" and stage 9 to "stage.10".
        return "gui.selrino.chipfab.stage." + (1 + Math.max(0, Math.min(COUNT - 1, stage)));
    }

    private ChipFabStages() {}
}
