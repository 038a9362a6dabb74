package com.selrino.induction;

/**
 * The ways to fill a coil: each tier has its inductance in henry, an idle draw and an id.
 */
public enum CoreTier {
    /**
     * NONE is the bare copper coil, with the same value as Henry.BARE_COIL. In Henry.steps the
     * tiers sit at 0, 2, 4, 7, 10 and 13.
     */
    NONE(0.0001, 1, "copper"),
    FERRITE(0.01, 1, "ferrite"),
    IRON(1.0, 1, "iron"),
    SUPERCONDUCTOR(1_000.0, 2, "superconductor"),
    MAGNETAR(1_000_000.0, 5, "magnetar"),
    HENRY(1_000_000_000.0, 5, "henry");

    private final double henry;
    private final int idleDraw;
    private final String id;

    CoreTier(double henry, int idleDraw, String id) {
        this.henry = henry;
        this.idleDraw = idleDraw;
        this.id = id;
    }

    public double henry() {
        return henry;
    }

    public int idleDraw() {
        return idleDraw;
    }

    public String id() {
        return id;
    }

    /** Only the Henry core is tame. */
    public boolean tame() {
        return this == HENRY;
    }
}
