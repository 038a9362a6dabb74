package com.selrino.machine;

/** pure static energy and burn math for machines */
public final class PressLogic {
    private PressLogic() {}

    /**
     * fe to put in, zero if no burn or no room
     */
    public static int burnEnergy(int burnTicksLeft, int fePerTick, int stored, int capacity) {
        if (burnTicksLeft <= 0) return 0;
        return Math.max(0, Math.min(fePerTick, capacity - stored));
    }

    /** energy per tick, rounded up */
    public static int energyPerTick(int energy, int time) {
        if (energy <= 0 || time <= 0) return 0;
        // Ceiling division. For example, 800 FE over 60 ticks gives 14 per tick.
        return (energy + time - 1) / time;
    }

    /**
     * One step's share of the energy, chosen so the steps 0..time-1 add up to exactly the energy.
     * For example, 800 over 60 gives 13 or 14 per step, 800 in total. The step is clamped into
     * range, and long avoids overflow.
     */
    public static int energyForStep(int energy, int time, int step) {
        if (energy <= 0 || time <= 0) return 0;
        int s = Math.max(0, Math.min(time - 1, step));
        return (int) ((long) energy * (s + 1) / time - (long) energy * s / time);
    }

    public static boolean canRun(int stored, int energyPerTick) {
        return stored >= energyPerTick;
    }

    public static boolean shouldIgnite(boolean hasFuel, boolean fuelAllowed, int stored, int capacity) {
        return hasFuel && fuelAllowed && stored < capacity;
    }

    /** fePerCoal scaled by burn time relative to coal's 1600 ticks */
    public static int fuelEnergy(int burnTime, int fePerCoal) {
        // For example, a burn time of 800 at 1000 FE per coal gives 500.
        return (int) ((long) Math.max(0, burnTime) * Math.max(0, fePerCoal) / 1600L);
    }

    /** ticks needed to deliver the fuel energy, rounded up, at least one */
    public static int burnTicks(int fuelEnergy, int fePerTick) {
        if (fuelEnergy <= 0 || fePerTick <= 0) return 0;
        // For example, 500 FE at 30 per tick gives 17 ticks.
        return Math.max(1, (fuelEnergy + fePerTick - 1) / fePerTick);
    }

    public static int burnStep(int stored, int capacity, int fePerTick) {
        return Math.max(0, Math.min(fePerTick, capacity - stored));
    }

    public static final int ACTIVE_GRACE_TICKS = 20;

    /** stays active for ACTIVE_GRACE_TICKS after work */
    public static int nextActiveTicks(boolean workedThisTick, int ticksLeft) {
        return workedThisTick ? ACTIVE_GRACE_TICKS : Math.max(0, ticksLeft - 1);
    }
}
