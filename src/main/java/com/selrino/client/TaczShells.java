package com.selrino.client;

/**
 * Diagnostics for TACZ's client shell drops.
 */
public final class TaczShells {

    /** Diagnostic: how many TACZ shell drops were blocked. */
    public static int blocked;

    /**
     * The class has no instances; it only holds the static counter.
     */
    private TaczShells() {}
}
