package com.selrino.machine;

import java.util.List;

/** The shared GUI geometry for every machine screen. */
public record MachineLayout(List<MachineLayout.Pos> inputs, List<MachineLayout.Pos> outputs, int fuelX, int fuelY) {
    public static final int WIDTH = 176;
    public static final int HEIGHT = 178;

    /** Player inventory + hotbar. */
    public static final int INV_Y = 96;
    /**
     * The hotbar sits 4 pixels below the three inventory rows: 96 + 3 × 18 = 150, then 154.
     */
    public static final int HOTBAR_Y = 154;

    /** Side column: upgrade slots, then the redstone button. */
    public static final int SIDE_X = 180;
    public static final int UPGRADE_Y0 = 10;
    /**
     * Upgrade slot i sits at y = 10 + 18·i, so the two slots land at 10 and 28, both above
     * REDSTONE_Y.
     */
    public static final int UPGRADE_STEP = 18;

    public static final int REDSTONE_Y = 50;

    public static final int ENERGY_X = 8;
    public static final int ENERGY_Y = 18;
    public static final int ENERGY_W = 10;
    public static final int ENERGY_H = 52;

    public static final int STATUS_Y = 76;

    public record Pos(int slot, int x, int y) {
    }

    /** A slot position. */
    public static Pos at(int slot, int x, int y) {
        return new Pos(slot, x, y);
    }
}
