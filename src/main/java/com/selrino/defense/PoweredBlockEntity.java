/*
 * Shared base for powered defense blocks that keep a PressEnergyStorage buffer sized from
 * DefenseConfig, refilled by burning items from a single fuel slot. Up to two upgrade items scale
 * costs, intervals and speed, and a RedstoneMode decides whether the block may run. A subclass is
 * expected to call burnFuel with its redstone gate and spend energy via tryConsume. Each mutator
 * here calls setChanged, and saveAdditional and loadAdditional round-trip every field.
 */
package com.selrino.defense;

import com.selrino.machine.PressEnergyStorage;
import com.selrino.machine.PressLogic;
import com.selrino.machine.RedstoneMode;
import com.selrino.machine.UpgradeItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Base for powered defense blocks: an energy buffer, a fuel slot that refills
 * it from vanilla burn times, an upgrade bank and a redstone mode.
 */
public abstract class PoweredBlockEntity extends BlockEntity implements MenuProvider {
    protected final PressEnergyStorage energy;

    /** One slot, any vanilla-burnable item works. */
    protected final ItemStackHandler fuel = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Uses the same smelting burn time that burnFuel later converts to energy, so every
            // accepted item can start a burn.
            return stack.getBurnTime(RecipeType.SMELTING) > 0;
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    /** Two upgrade slots holding one upgrade item each. */
    protected final ItemStackHandler upgrades = new ItemStackHandler(2) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return stack.getItem() instanceof UpgradeItem;
        }

        @Override
        public int getSlotLimit(int slot) {
            // A limit of one per slot means each upgrade kind can count at most two.
            return 1;
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    protected int burnLeft;
    protected int burnTotal;
    protected RedstoneMode redstoneMode = RedstoneMode.IGNORE;

    protected PoweredBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // DefenseConfig is read only here at construction, and the callback marks the block dirty
        // whenever energy changes.
        this.energy = new PressEnergyStorage(DefenseConfig.capacity(), DefenseConfig.maxReceive(), this::setChanged);
    }

    public PressEnergyStorage energy() {
        return energy;
    }

    public ItemStackHandler fuel() {
        return fuel;
    }

    public ItemStackHandler upgrades() {
        return upgrades;
    }

    public RedstoneMode redstoneMode() {
        return redstoneMode;
    }

    public void setRedstoneMode(RedstoneMode mode) {
        redstoneMode = mode;
        setChanged();
    }

    public int burnLeft() {
        return burnLeft;
    }

    public int burnTotal() {
        return burnTotal;
    }

    public boolean redstoneAllows() {
        // With no level yet, the block is treated as allowed.
        return level == null || redstoneMode.allows(level.hasNeighborSignal(worldPosition));
    }

    public int upgradeCount(UpgradeItem.Kind kind) {
        int n = 0;
        for (int i = 0; i < upgrades.getSlots(); i++) {
            // Counts slots, not stack sizes, so the result ranges from 0 to 2.
            if (upgrades.getStackInSlot(i).getItem() instanceof UpgradeItem u && u.kind() == kind) n++;
        }
        return n;
    }

    /** Base cost scaled down by efficiency upgrades; a positive base never drops below 1. */
    public int effectiveCost(int base) {
        if (base <= 0) return 0;
        // For example, base 100 with two efficiency upgrades gives ceil(100 × 0.49) = 49, while a
        // base of 1 stays 1.
        return Math.max(1, (int) Math.ceil(base * Math.pow(0.7, upgradeCount(UpgradeItem.Kind.EFFICIENCY))));
    }

    /** Base interval scaled up by efficiency upgrades. */
    public int effectiveInterval(int baseTicks) {
        // Dividing by 0.7^n lengthens the interval, so base 20 with one upgrade gives round(28.57)
        // = 29.
        return Math.max(1, (int) Math.round(baseTicks / Math.pow(0.7, upgradeCount(UpgradeItem.Kind.EFFICIENCY))));
    }

    /** Multiplier from installed speed upgrades. */
    public double speedFactor() {
        // Zero, one and two upgrades give factors of 1.0, 1.75 and 2.5.
        return 1.0 + 0.75 * upgradeCount(UpgradeItem.Kind.SPEED);
    }

    /**
     * Continues a current burn or starts a new one from the fuel slot.
     *
     * @param allowed redstone gate
     * @return whether the generator is burning
     */
    protected boolean burnFuel(boolean allowed) {
        int fePerTick = DefenseConfig.fuelPerTick();
        ItemStack f = fuel.getStackInSlot(0);
        int burnTime = f.getBurnTime(RecipeType.SMELTING);
        // A new burn starts only when none is running, redstone allows it, the item burns, and
        // PressLogic.shouldIgnite accepts the current stored and maximum energy.
        if (allowed && burnLeft <= 0 && PressLogic.shouldIgnite(burnTime > 0, true,
                energy.getEnergyStored(), energy.getMaxEnergyStored())) {
            // The remainder is read before extraction and restored only if the slot ends up empty.
            ItemStack remainder = f.getCraftingRemainingItem();
            fuel.extractItem(0, 1, false);
            if (!remainder.isEmpty() && fuel.getStackInSlot(0).isEmpty()) {
                fuel.setStackInSlot(0, remainder);
            }
            // burnTotal keeps the full length so progress can be shown against burnLeft.
            burnLeft = burnTotal = PressLogic.burnTicks(PressLogic.fuelEnergy(burnTime, DefenseConfig.energyPerCoal()), fePerTick);
        }
        if (allowed && burnLeft > 0) {
            int made = PressLogic.burnStep(energy.getEnergyStored(), energy.getMaxEnergyStored(), fePerTick);
            // burnLeft drops only when energy was actually made, so a full buffer pauses the burn
            // instead of wasting it.
            if (made > 0) {
                energy.generate(made);
                burnLeft--;
            }
            // Returns true for an active burn even on a tick where nothing was generated.
            return true;
        }
        return false;
    }

    public boolean tryConsume(int amount) {
        // A zero or negative cost succeeds without touching the buffer.
        if (amount <= 0) return true;
        if (energy.getEnergyStored() < amount) return false;
        energy.consume(amount);
        return true;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("energy", energy.serializeNBT(registries));
        tag.put("fuel", fuel.serializeNBT(registries));
        tag.put("upgrades", upgrades.serializeNBT(registries));
        tag.putInt("burn", burnLeft);
        tag.putInt("burnTotal", burnTotal);
        tag.putString("redstone", redstoneMode.name());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("energy")) energy.deserializeNBT(registries, tag.get("energy"));
        if (tag.contains("fuel")) fuel.deserializeNBT(registries, tag.getCompound("fuel"));
        if (tag.contains("upgrades")) upgrades.deserializeNBT(registries, tag.getCompound("upgrades"));
        // getInt yields 0 for a missing key, so saves without these keys load with no burn
        // running.
        burnLeft = tag.getInt("burn");
        burnTotal = tag.getInt("burnTotal");
        try {
            // An unknown mode name falls back to IGNORE instead of failing the load.
            redstoneMode = tag.contains("redstone") ? RedstoneMode.valueOf(tag.getString("redstone")) : RedstoneMode.IGNORE;
        } catch (IllegalArgumentException e) {
            redstoneMode = RedstoneMode.IGNORE;
        }
    }
}
