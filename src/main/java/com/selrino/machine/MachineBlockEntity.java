package com.selrino.machine;

import com.selrino.config.TmConfig;
import com.selrino.magazine.MagazineItem;
import com.selrino.network.MachineProbePayload;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Shared engine behind every machine: item IO slots (input / fuel / output), an energy buffer, a
 * progress cycle, redstone control, and a two-slot upgrade inventory. Subclasses supply only the
 * per-machine pieces (which slots are inputs, the current {@link Operation}, the sound, extra
 * synced data).
 */
public abstract class MachineBlockEntity extends BlockEntity implements MenuProvider {
    // Synced data slots (consumed by the machine menus).
    public static final int DATA_PROGRESS = 0;
    public static final int DATA_MAX_PROGRESS = 1;
    public static final int DATA_ENERGY = 2;
    public static final int DATA_CAPACITY = 3;
    public static final int DATA_BURN = 4;
    public static final int DATA_BURN_TOTAL = 5;
    public static final int DATA_STATUS = 6;
    public static final int DATA_REDSTONE = 7;
    /**
     * Extra values occupy indices 8 to 11 and reach extraData as 0 to 3.
     */
    public static final int DATA_EXTRA = 8; // + up to 4 machine-specific ints
    public static final int DATA_COUNT = 12;
    /** The one menu button, shared by all machines: cycles the redstone mode. */
    public static final int BUTTON_REDSTONE = 1;

    /**
     * A unit of recipe work: how much energy one craft cycle costs, how many ticks it takes, and the
     * outputs it produces. Input items are consumed when the cycle completes.
     */
    public record Operation(int energy, int time, List<ItemStack> outputs, Runnable consume) {
    }

    /** Client-only per-machine animation driver, called from {@link #clientTick}. */
    public interface ClientEffects {
        void tick(MachineBlockEntity machine, BlockState state);
    }

    protected final ItemStackHandler inputs;
    protected final ItemStackHandler outputs;
    /** Two upgrade slots (speed / efficiency), validated by item type. */
    protected final ItemStackHandler upgrades = new ItemStackHandler(2) {
        // With a limit of 1 per slot, each upgrade kind counts at most 2.
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return stack.getItem() instanceof UpgradeItem;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };
    protected final PressEnergyStorage energy;

    protected int progress;
    protected int maxProgress;
    protected int burnLeft;
    protected int burnTotal;
    /**
     * Server-side: ticks left on the activity-signal hold, which keeps {@link MachineBlock#ACTIVE}
     * from flickering between bursts of work.
     */
    protected int activeTicks;

    /**
     * Synced as an ordinal, so reordering MachineStatus changes what clients read.
     */
    protected MachineStatus status = MachineStatus.IDLE;
    /** What the machine is waiting on when there is no operation; subclasses may set it. */
    protected MachineStatus waitingReason = MachineStatus.MISSING_INPUT;

    protected RedstoneMode redstoneMode = RedstoneMode.IGNORE;

    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case DATA_PROGRESS -> progress;
                case DATA_MAX_PROGRESS -> maxProgress;
                case DATA_ENERGY -> energy.getEnergyStored();
                case DATA_CAPACITY -> energy.getMaxEnergyStored();
                case DATA_BURN -> burnLeft;
                case DATA_BURN_TOTAL -> burnTotal;
                case DATA_STATUS -> status.ordinal();
                case DATA_REDSTONE -> redstoneMode.ordinal();
                // Indices below DATA_EXTRA or at or above DATA_COUNT read as 0.
                default -> index < DATA_EXTRA || index >= DATA_COUNT ? 0 : extraData(index - DATA_EXTRA);
            };
        }

        // Client-side writes are ignored.
        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    protected MachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int inputSlots, int outputSlots) {
        super(type, pos, state);
        this.inputs = new ItemStackHandler(inputSlots) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                // The fuel slot takes anything with a smelting burn time and skips isValidInput.
                return slot == fuelSlot() ? stack.getBurnTime(RecipeType.SMELTING) > 0 : isValidInput(slot, stack);
            }

            @Override
            public int getSlotLimit(int slot) {
                return inputSlotLimit(slot);
            }

            @Override
            protected void onContentsChanged(int slot) {
                setChanged();
            }
        };
        this.outputs = new OutputSlots(outputSlots) {
            @Override
            protected void onContentsChanged(int slot) {
                setChanged();
            }
        };

        // Until the server config is loaded, fixed defaults of 20,000 capacity and 200 receive are
        // used.
        boolean ready = TmConfig.SERVER_SPEC.isLoaded();
        this.energy = new PressEnergyStorage(ready ? TmConfig.PRESS_ENERGY_CAPACITY.get() : 20_000,
                ready ? TmConfig.PRESS_MAX_RECEIVE.get() : 200,
                this::setChanged);
    }

    /** Slot that accepts fuel items. */
    protected abstract int fuelSlot();

    protected abstract boolean isValidInput(int slot, ItemStack stack);

    /**
     * The recipe to run right now, or {@code null} if none (may also set
     * {@link #waitingReason}).
     */
    @Nullable
    protected abstract Operation currentOperation(Level level);

    protected abstract SoundEvent cycleSound();

    protected int inputSlotLimit(int slot) {
        return 64;
    }

    /** Machine-specific synced value {@code i} (see {@link #DATA_EXTRA}). */
    protected int extraData(int i) {
        return 0;
    }

    // One screen button for all machines: cycle the shared redstone mode.
    public boolean handleButton(Player player, int buttonId) {
        if (buttonId == BUTTON_REDSTONE) {
            redstoneMode = redstoneMode.next();
            setChanged();
            return true;
        }
        return false;
    }

    /** Hook for machine-specific persisted state. */
    protected void saveMachine(CompoundTag tag, HolderLookup.Provider registries) {
    }

    protected void loadMachine(CompoundTag tag, HolderLookup.Provider registries) {
    }

    public ItemStackHandler inputs() {
        return inputs;
    }

    public ItemStackHandler outputs() {
        return outputs;
    }

    public ItemStackHandler upgrades() {
        return upgrades;
    }

    public PressEnergyStorage energy() {
        return energy;
    }

    public ContainerData data() {
        return data;
    }

    /** Snapshot of the machine's state for the probe payload. */
    public MachineProbePayload.Data probe() {
        return new MachineProbePayload.Data(worldPosition, status.ordinal(),
                energy.getEnergyStored(), energy.getMaxEnergyStored(),
                progress, maxProgress, burnLeft > 0);
    }

    public MachineStatus status() {
        return status;
    }

    public RedstoneMode redstoneMode() {
        return redstoneMode;
    }

    public void setRedstoneMode(RedstoneMode mode) {
        this.redstoneMode = mode;
        setChanged();
    }

    /**
     * Counts slots, not item counts.
     */
    public int upgradeCount(UpgradeItem.Kind kind) {
        int n = 0;
        for (int i = 0; i < upgrades.getSlots(); i++) {
            if (upgrades.getStackInSlot(i).getItem() instanceof UpgradeItem u && u.kind() == kind)
                n++;
        }
        return n;
    }

    public int effectiveTime(int baseTime) {
        // Base 100 takes ceil(100/1.75)=58 ticks with one speed upgrade and 40 with two; never
        // under 1 tick.
        return Math.max(1, (int) Math.ceil(baseTime / (1.0 + 0.75 * upgradeCount(UpgradeItem.Kind.SPEED))));
    }

    public int effectiveEnergy(int baseEnergy) {
        // Speed raises cost and each efficiency upgrade multiplies it by 0.7: base 100 with one of
        // each costs ceil(105.0)=105, and with two efficiency only ceil(49.0)=49.
        return (int) Math.ceil(baseEnergy * (1 + 0.5 * upgradeCount(UpgradeItem.Kind.SPEED))
                * Math.pow(0.7, upgradeCount(UpgradeItem.Kind.EFFICIENCY)));
    }

    /** Whether {@code stacks} fit in the output slots right now (simulated insertion). */
    protected boolean outputsFit(List<ItemStack> stacks) {
        // The check runs on a scratch copy, so the real outputs are untouched. All stacks are
        // checked together, so each later stack only sees the room the earlier ones left.
        var sim = new OutputSlots(outputs.getSlots());
        for (int i = 0; i < outputs.getSlots(); i++) sim.setStackInSlot(i, outputs.getStackInSlot(i).copy());
        for (ItemStack s : stacks) {
            ItemStack rest = s.copy();
            for (int i = 0; i < sim.getSlots() && !rest.isEmpty(); i++) rest = sim.insertItem(i, rest, false);
            if (!rest.isEmpty()) return false;
        }
        return true;
    }

    /** Output slots, where stackable magazine pouches stack up to 16. */
    private static class OutputSlots extends ItemStackHandler {
        OutputSlots(int slots) {
            super(slots);
        }

        @Override
        protected int getStackLimit(int slot, ItemStack stack) {
            // Pouches are capped at 16, and never above the slot limit.
            return MagazineItem.pouchStacks(stack) ? Math.min(getSlotLimit(slot), MagazineItem.POUCH_STACK) : super.getStackLimit(slot, stack);
        }
    }

    protected void insertOutputs(List<ItemStack> stacks) {
        for (ItemStack s : stacks) {
            ItemStack rest = s.copy();
            // Anything that doesn't fit is dropped, so call this only after outputsFit has passed.
            for (int i = 0; i < outputs.getSlots() && !rest.isEmpty(); i++) rest = outputs.insertItem(i, rest, false);
        }
    }

    // ---- client-side render animation ----------------------------------------------------------

    /** Shared by every machine; see {@link MachineAnimState}. */
    public final MachineAnimState anim = new MachineAnimState();

    /** Client-only animation driver, when one is registered (see {@link ClientEffects}). */
    public static volatile ClientEffects clientEffects;

    /**
     * Client-side tick: advances {@link #anim} from the block's {@link MachineBlock#ACTIVE} state and
     * runs the registered {@link ClientEffects}, if any.
     */
    public static <T extends MachineBlockEntity> void clientTick(Level level, BlockPos pos, BlockState state, T be) {
        be.anim.tick(state.getValue(MachineBlock.ACTIVE));
        // Read the volatile field once so the null check and the call see the same value.
        var fx = clientEffects;
        if (fx != null) fx.tick(be, state);
    }

    /** Server-side tick: advances the energy/cycle logic and keeps {@link MachineBlock#ACTIVE} in sync. */
    public static <T extends MachineBlockEntity> void serverTick(Level level, BlockPos pos, BlockState state, T be) {
        be.tick(level, pos, state);
    }

    protected void tick(Level level, BlockPos pos, BlockState state) {
        final int fePerTick = TmConfig.PRESS_FUEL_ENERGY_PER_TICK.get();

        boolean redstoneOk = redstoneMode.allows(level.hasNeighborSignal(pos));
        // Reset every tick. currentOperation may overwrite it, so a stale reason never outlives
        // its cause.
        waitingReason = MachineStatus.MISSING_INPUT;

        // While redstone blocks the machine, currentOperation is not consulted at all.
        Operation op = redstoneOk ? currentOperation(level) : null;
        boolean outFits = op != null && outputsFit(op.outputs());
        boolean working = op != null && outFits;
        int cycleTime = working ? effectiveTime(op.time()) : 0;
        // This tick's energy share, taken from the upgraded cost and the upgraded duration.
        int work = working ? PressLogic.energyForStep(effectiveEnergy(op.energy()), cycleTime, progress) : 0;

        // Ignite the next fuel item when nothing is burning and the shared predicate allows it.
        ItemStack fuelStack = inputs.getStackInSlot(fuelSlot());
        int fuelTime = fuelStack.getBurnTime(RecipeType.SMELTING);
        if (redstoneOk && burnLeft <= 0) {
            if (PressLogic.shouldIgnite(fuelTime > 0, TmConfig.PRESS_COAL_FALLBACK.get(),
                    energy.getEnergyStored(), energy.getMaxEnergyStored())) {
                // Read the remainder before extraction, which may empty the slot.
                ItemStack remainder = fuelStack.getCraftingRemainingItem();
                inputs.extractItem(fuelSlot(), 1, false);
                // The remainder only goes back when the slot emptied; otherwise it is not kept.
                if (!remainder.isEmpty() && inputs.getStackInSlot(fuelSlot()).isEmpty()) inputs.setStackInSlot(fuelSlot(), remainder);
                int fuelEnergy = PressLogic.fuelEnergy(fuelTime, TmConfig.FUEL_ENERGY_PER_COAL.get());
                // burnTotal keeps the full length of this fuel item for the burn gauge.
                burnLeft = burnTotal = PressLogic.burnTicks(fuelEnergy, fePerTick);
            }
        }
        if (redstoneOk && burnLeft > 0) {
            int step = PressLogic.burnStep(energy.getEnergyStored(), energy.getMaxEnergyStored(), fePerTick);
            // burnLeft only counts down on ticks where a positive amount was generated.
            if (step > 0) {
                energy.generate(step);
                burnLeft--;
            }
        }

        // Advance the cycle while there is valid work, output room, and energy this tick.
        boolean advanced = false;
        if (working) {
            // Upgrades can change while a cycle is running, so the maximum is refreshed every
            // working tick.
            maxProgress = cycleTime; // keep the UI in sync with upgrades
            // Without enough energy for the whole step, progress holds where it is rather than
            // advancing.
            if (PressLogic.canRun(energy.getEnergyStored(), work)) {
                energy.consume(work);
                progress++;
                advanced = true;
                if (progress >= cycleTime) {
                    // Inputs are consumed first, then outputs are inserted, and progress restarts
                    // at 0.
                    op.consume().run();
                    insertOutputs(op.outputs());
                    progress = 0;
                    // Pitch varies randomly between 0.9 and 1.1.
                    level.playSound(null, pos, cycleSound(), SoundSource.BLOCKS, 0.6f, 0.9f + level.random.nextFloat() * 0.2f);
                }
            }
        } else if (progress != 0) {
            progress = 0;
        }

        // The single reason this tick did whatever it did — the first matching case names it
        // (redstone gate > waiting-for-work > output-full > out-of-energy > running).
        if (!redstoneOk) status = MachineStatus.REDSTONE_PAUSED;
        else if (op == null) status = waitingReason;
        else if (!outFits) status = MachineStatus.OUTPUT_FULL;
        else if (!advanced) status = MachineStatus.NO_ENERGY;
        else status = MachineStatus.RUNNING;

        // Sync the lit state, holding it for a grace window after the last activity so the blockstate
        // doesn't flicker between bursts of work.
        activeTicks = PressLogic.nextActiveTicks(advanced || burnLeft > 0, activeTicks);
        boolean burning = activeTicks > 0;
        // Only write the block state when the value actually changes, which avoids a block update
        // every tick.
        if (state.hasProperty(MachineBlock.ACTIVE) && state.getValue(MachineBlock.ACTIVE) != burning) {
            // Flag 3 notifies neighbours and sends the change to clients.
            level.setBlock(pos, state.setValue(MachineBlock.ACTIVE, burning), 3);
        }
        // Idle machines are not marked dirty every tick.
        if (advanced || burnLeft > 0) setChanged();
    }

    /**
     * Side capabilities: the bottom face only allows extracting outputs; every other face only
     * accepts valid inputs and fuel.
     */
    public IItemHandler itemHandlerFor(@Nullable Direction side) {
        // A fresh view is built on each call; being records, two views of the same handler compare
        // equal.
        return side == Direction.DOWN ? new OutputView(outputs) : new InputView(inputs);
    }

    /** Per-side IItemHandler views, as records so they compare by value. */
    private record InputView(ItemStackHandler handler) implements IItemHandler {
        @Override public int getSlots() { return handler.getSlots(); }
        @Override public ItemStack getStackInSlot(int slot) { return handler.getStackInSlot(slot); }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean sim) { return handler.insertItem(slot, stack, sim); }
        /**
         * Extraction from the input side always returns empty.
         */
        @Override public ItemStack extractItem(int slot, int amount, boolean sim) { return ItemStack.EMPTY; }
        @Override public int getSlotLimit(int slot) { return handler.getSlotLimit(slot); }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return handler.isItemValid(slot, stack); }
    }

    private record OutputView(ItemStackHandler handler) implements IItemHandler {
        @Override public int getSlots() { return handler.getSlots(); }
        @Override public ItemStack getStackInSlot(int slot) { return handler.getStackInSlot(slot); }
        /**
         * Every insert is refused, and the stack comes back unchanged.
         */
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean sim) { return stack; }
        @Override public ItemStack extractItem(int slot, int amount, boolean sim) { return handler.extractItem(slot, amount, sim); }
        @Override public int getSlotLimit(int slot) { return handler.getSlotLimit(slot); }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return false; }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("inputs", inputs.serializeNBT(registries));
        tag.put("outputs", outputs.serializeNBT(registries));
        tag.put("upgrades", upgrades.serializeNBT(registries));
        tag.put("energy", energy.serializeNBT(registries));
        tag.putInt("progress", progress);
        tag.putInt("burn", burnLeft);
        tag.putInt("burnTotal", burnTotal);
        // Saved by name, so reordering RedstoneMode keeps saves valid.
        tag.putString("redstone", redstoneMode.name());
        saveMachine(tag, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        inputs.deserializeNBT(registries, tag.getCompound("inputs"));
        outputs.deserializeNBT(registries, tag.getCompound("outputs"));
        // Tags without these keys keep the constructor defaults.
        if (tag.contains("upgrades")) upgrades.deserializeNBT(registries, tag.getCompound("upgrades"));
        if (tag.contains("energy")) energy.deserializeNBT(registries, tag.get("energy"));
        progress = tag.getInt("progress");
        burnLeft = tag.getInt("burn");
        burnTotal = tag.getInt("burnTotal");
        try {
            // A missing or unknown mode name falls back to IGNORE.
            redstoneMode = tag.contains("redstone") ? RedstoneMode.valueOf(tag.getString("redstone")) : RedstoneMode.IGNORE;
        } catch (IllegalArgumentException ignored) {
            redstoneMode = RedstoneMode.IGNORE;
        }
        loadMachine(tag, registries);
    }
}
