package com.selrino.gunparts;

import java.util.ArrayList;
import java.util.List;

/**
 * IDs der Waffenteile.
 */
public final class GunParts {

    /** Die übrigen Teile außer den Läufen. */
    public static final List<String> OTHER_PARTS = List.of("barrel_blank", "launch_tube", "slide_pistol", "receiver", "receiver_heavy");

    /** Jede Teil-ID: alle Läufe, dann die übrigen Teile. */
    public static final List<String> PART_IDS = all();

    /** Item-ID des Laufs einer Form. */
    public static String barrelId(BarrelForm form) {
        return "barrel_" + form.id();
    }

    /**
     * Runs during static init. OTHER_PARTS must stay declared above PART_IDS, or it is still null
     * here.
     */
    private static List<String> all() {
        List<String> ids = new ArrayList<>();
        // Barrels come first, in enum declaration order: barrel_short, barrel_long, barrel_heavy,
        // barrel_smooth.
        for (BarrelForm form : BarrelForm.values()) ids.add(barrelId(form));
        ids.addAll(OTHER_PARTS);
        return List.copyOf(ids);
    }

    private GunParts() {
    }
}
