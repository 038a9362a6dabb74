/*
 * Holds one int of energy between zero and the capacity and runs the onChange callback on every
 * real change. Input from outside goes through receiveEnergy, which is limited by maxReceive per
 * call and by the free space, and extraction always returns zero. The owner adds energy with
 * generate and removes it with consume, and the stored amount is saved as a bare IntTag.
 */
package com.selrino.machine;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * The energy buffer of machines and powered blocks. Cables may push energy in up to maxReceive a
 * call but never pull it out: energy leaves only through the owner's own work ({@link #consume}).
 * Burning fuel adds energy through {@link #generate}, which ignores the receive limit.
 */
public class PressEnergyStorage implements IEnergyStorage {

    private final int capacity;
    private final int maxReceive;
    private final Runnable onChange;
    /**
     * Starts at zero; every write goes through set except the one in deserializeNBT.
     */
    private int stored;

    public PressEnergyStorage(int capacity, int maxReceive, Runnable onChange) {
        this.capacity = capacity;
        this.maxReceive = maxReceive;
        this.onChange = onChange;
    }

    @Override
    public int receiveEnergy(int toReceive, boolean simulate) {
        // Example: with capacity 1000, stored 950 and maxReceive 100, an offer of 80 accepts
        // min(50, 80) = 50; a negative offer accepts 0.
        int accepted = Math.max(0, Math.min(capacity - stored, Math.min(maxReceive, toReceive)));
        if (!simulate) {
            set(stored + accepted);
        }
        return accepted;
    }

    @Override
    public int extractEnergy(int toExtract, boolean simulate) {
        return 0;
    }

    @Override
    public int getEnergyStored() {
        return stored;
    }

    @Override
    public int getMaxEnergyStored() {
        return capacity;
    }

    @Override
    public boolean canExtract() {
        return false;
    }

    @Override
    public boolean canReceive() {
        // A maxReceive of zero or less makes the storage refuse all input from cables.
        return maxReceive > 0;
    }

    /** Energy made by the owner itself (fuel), up to the capacity. */
    public void generate(int amount) {
        set(Math.min(capacity, stored + Math.max(0, amount)));
    }

    /** Energy spent by the owner's work, down to zero. */
    public void consume(int amount) {
        set(Math.max(0, stored - Math.max(0, amount)));
    }

    /** Sets the stored energy outright (menu sync, item state, tests), clamped to the capacity. */
    public void setStoredForSync(int energy) {
        set(Math.max(0, Math.min(capacity, energy)));
    }

    public Tag serializeNBT(HolderLookup.Provider registries) {
        return IntTag.valueOf(stored);
    }

    public void deserializeNBT(HolderLookup.Provider registries, Tag tag) {
        if (tag instanceof IntTag intTag) {
            // Loading clamps to the current capacity and does not run onChange; a tag that is not
            // an IntTag leaves stored unchanged.
            stored = Math.max(0, Math.min(capacity, intTag.getAsInt()));
        }
    }

    private void set(int energy) {
        // onChange runs only on a real change, so offering energy to a full buffer does not notify
        // the owner.
        if (energy != stored) {
            stored = energy;
            onChange.run();
        }
    }
}
