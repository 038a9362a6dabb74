package com.selrino.gunparts;

/**
 * Form eines Laufs mit Rohlingszahl, Drall, Energie und Zeit.
 */
public enum BarrelForm {
    /**
     * Constant arguments follow the constructor order of id, blanks, rifled, energy and time. That
     * order differs from the field order.
     */
    SHORT("short", 1, true, 400, 100),
    LONG("long", 2, true, 600, 150),
    HEAVY("heavy", 3, true, 800, 200),
    /** Glattrohr, ohne Drall. */
    SMOOTH("smooth", 2, false, 500, 125);

    private final String id;
    private final int blanks;
    private final int energy;
    private final int time;
    private final boolean rifled;

    BarrelForm(String id, int blanks, boolean rifled, int energy, int time) {
        this.id = id;
        this.blanks = blanks;
        this.rifled = rifled;
        this.energy = energy;
        this.time = time;
    }

    /** Kennung der Form; das Lauf-Item heißt barrel_<id>. */
    public String id() {
        return id;
    }

    /** Anzahl der Rohlinge. */
    public int blanks() {
        return blanks;
    }

    /** Ob der Lauf gezogen ist (false = Glattrohr). */
    public boolean rifled() {
        return rifled;
    }

    public int energy() {
        return energy;
    }

    public int time() {
        return time;
    }
}
