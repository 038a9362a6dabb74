package com.selrino.machine;

import com.tacz.guns.api.item.IAmmo;
import com.selrino.ammo.AmmoVariant;
import com.selrino.ammo.AmmoVariants;
import com.selrino.config.TmConfig;
import com.selrino.magazine.AmmoBeltItem;
import com.selrino.magazine.MagazineContents;
import com.selrino.magazine.MagazineItem;
import com.selrino.registry.ModBlockEntities;
import com.selrino.registry.ModMenus;
import com.selrino.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Loads magazines round by round: slot 0 holds the magazine, slots 1–4 the rounds, and a
 * four-step pattern picks which ammo variant goes in next.
 */
public class MagazineLoaderBlockEntity extends MachineBlockEntity {
    /**
     * Six input slots: 0 is the magazine, 1–4 hold rounds, and 5 is fuel, the last one as
     * MachineMenu expects.
     */
    public static final int SLOT_MAGAZINE = 0;
    public static final int SLOT_FUEL = 5;
    /**
     * Button ids 10–13 cycle pattern entries 0–3; lower ids are tried by the superclass first.
     */
    public static final int BUTTON_PATTERN_BASE = 10;
    public static final int PATTERN_SIZE = 4;
    /** Game ticks per loaded round. */
    public static final int ROUND_TIME = 4;

    /** Game ticks per round for belt-fed magazines, which fill faster. */
    public static final int BELT_ROUND_TIME = 2;

    /** Energy cost per loaded round, taken from the server config once it is loaded. */
    public static int roundEnergy() {
        // Before the server config is loaded, each round costs 50.
        return TmConfig.SERVER_SPEC.isLoaded() ? TmConfig.LOADER_ENERGY_PER_ROUND.get() : 50;
    }

    /**
     * The layout lists only slots 0–4; the menu places the fuel slot itself.
     */
    public static final MachineLayout LAYOUT = new MachineLayout(
            java.util.List.of(MachineLayout.at(0, 48, 36),
                    MachineLayout.at(1, 74, 20), MachineLayout.at(2, 92, 20),
                    MachineLayout.at(3, 74, 38), MachineLayout.at(4, 92, 38)),
            java.util.List.of(MachineLayout.at(0, 152, 26), MachineLayout.at(1, 152, 46)),
            24, 54);

    /**
     * Entry 0 means no variant; n means the variant with ordinal n−1.
     */
    private final int[] pattern = new int[PATTERN_SIZE];

    public MagazineLoaderBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MAGAZINE_LOADER.get(), pos, state, 6, 2);
    }

    public void setPattern(int index, @Nullable AmmoVariant variant) {
        pattern[index] = variant == null ? 0 : variant.ordinal() + 1;
        setChanged();
    }

    @Override protected int fuelSlot() { return SLOT_FUEL; }

    @Override
    protected boolean isValidInput(int slot, ItemStack stack) {
        return slot == SLOT_MAGAZINE
                ? stack.getItem() instanceof MagazineItem
                : stack.getItem() instanceof IAmmo;
    }

    /**
     * The magazine slot holds a single magazine.
     */
    @Override protected int inputSlotLimit(int slot) { return slot == SLOT_MAGAZINE ? 1 : 64; }

    @Override protected SoundEvent cycleSound() { return ModSounds.MAGAZINE_LOAD_ROUND.get(); }

    @Override
    protected int extraData(int i) {
        return i < PATTERN_SIZE ? pattern[i] : 0;
    }

    @Override
    public boolean handleButton(Player player, int id) {
        if (super.handleButton(player, id)) return true;
        int i = id - BUTTON_PATTERN_BASE;
        if (i >= 0 && i < PATTERN_SIZE) {
            // Wraps from the last variant back to 0. With 3 variants it cycles 0,1,2,3,0.
            pattern[i] = (pattern[i] + 1) % (AmmoVariant.values().length + 1);
            setChanged();
            return true;
        }
        return false;
    }

    @Override
    @Nullable
    protected Operation currentOperation(Level level) {
        ItemStack mag = inputs.getStackInSlot(SLOT_MAGAZINE);
        // An ammo belt without contents becomes the belt magazine of the first belt-feed
        // caliber found in the ammo slots.
        if (mag.getItem() instanceof AmmoBeltItem && MagazineItem.contents(mag).isEmpty()) {
            java.util.Set<net.minecraft.resources.ResourceLocation> belts =
                    com.selrino.magazine.BeltFeed.calibers();
            for (int slot = 1; slot <= 4; slot++) {
                ItemStack ammo = inputs.getStackInSlot(slot);
                if (ammo.getItem() instanceof IAmmo a && belts.contains(a.getAmmoId(ammo))) {
                    // Replaces the empty belt in the slot, so the contents read below come from
                    // the new stack.
                    inputs.setStackInSlot(SLOT_MAGAZINE, AmmoBeltItem.create(a.getAmmoId(ammo), 0));
                    mag = inputs.getStackInSlot(SLOT_MAGAZINE);
                    break;
                }
            }
        }
        java.util.Optional<MagazineContents> opt = MagazineItem.contents(mag);
        if (opt.isEmpty()) { waitingReason = MachineStatus.IDLE; return null; } // no magazine to load
        if (opt.get().isFull()) {
            // A full magazine moves to the output.
            return new Operation(0, 1, java.util.List.of(mag.copy()),
                    () -> inputs.setStackInSlot(SLOT_MAGAZINE, ItemStack.EMPTY));
        }
        // A full output slot must stall the pattern, not eat a round with nowhere to land.
        if (!outputsFit(java.util.List.of(mag.copy()))) {
            waitingReason = MachineStatus.OUTPUT_FULL;
            return null;
        }
        MagazineContents target = opt.get();
        // An empty magazine adopts its ammo from what's in the slots: its own ammo first,
        // then any same-family round that comes in a magazine of this capacity.
        if (target.rounds() == 0 && mag.getItem() instanceof MagazineItem
                && !(mag.getItem() instanceof com.selrino.magazine.FeedItem)) {
            net.minecraft.resources.ResourceLocation chosen = null;
            for (int slot = 1; slot <= 4 && chosen == null; slot++) {
                ItemStack ammo = inputs.getStackInSlot(slot);
                // The first pass only confirms the magazine's current ammo.
                if (MagazineItem.isAmmoFor(ammo, target)) chosen = target.ammoId();
            }
            for (int slot = 1; slot <= 4 && chosen == null; slot++) {
                ItemStack ammo = inputs.getStackInSlot(slot);
                if (ammo.getItem() instanceof IAmmo a
                        && com.selrino.magazine.MagazineSizes.sizes(a.getAmmoId(ammo)).contains(target.baseCapacity())
                        && sameFamily(level, a.getAmmoId(ammo), target.ammoId())) {
                    chosen = a.getAmmoId(ammo);
                }
            }
            // Only the local target changes here. The stack itself adopts the ammo when its first
            // round is loaded.
            if (chosen != null && !chosen.equals(target.ammoId())) target = target.withAmmo(chosen);
        }
        final MagazineContents fillAs = target;
        // The wanted variant depends on capacity and rounds already loaded; null places no
        // constraint.
        AmmoVariant want = LoadPattern.wanted(pattern, fillAs.capacity(), fillAs.rounds());
        boolean anyCaliber = false;
        for (int slot = 1; slot <= 4; slot++) {
            ItemStack ammo = inputs.getStackInSlot(slot);
            if (!MagazineItem.isAmmoFor(ammo, fillAs)) continue;
            anyCaliber = true;
            AmmoVariant variant = AmmoVariants.of(ammo);
            if (want != null && variant != want) continue; // pattern wants a different variant here
            final int from = slot;
            // Belt-fed magazines fill twice as fast.
            int time = mag.getItem() instanceof AmmoBeltItem ? BELT_ROUND_TIME : ROUND_TIME;
            return new Operation(roundEnergy(), time, java.util.List.of(), () -> {
                // The round is taken only when the operation completes, not when it is chosen.
                ItemStack taken = inputs.extractItem(from, 1, false);
                if (taken.isEmpty()) return; // the slot emptied in the meantime
                // The magazine is re-read at completion rather than captured, so it reflects the
                // slot's current stack.
                ItemStack m = inputs.getStackInSlot(SLOT_MAGAZINE).copy();
                MagazineItem.contents(m).ifPresent(c -> MagazineItem.setContents(m,
                        (c.rounds() == 0 ? c.withAmmo(fillAs.ammoId()) : c).load(AmmoVariants.of(taken), 1)));
                inputs.setStackInSlot(SLOT_MAGAZINE, m);
            });
        }
        // Rounds that fit but not in the variant the pattern wants count as missing input;
        // otherwise no round fits the magazine at all.
        waitingReason = anyCaliber ? MachineStatus.MISSING_INPUT : MachineStatus.WRONG_AMMO;
        return null;
    }

    /** Same casing type, or the magazine's casing is unknown. */
    private static boolean sameFamily(Level level, net.minecraft.resources.ResourceLocation ammo,
                                      net.minecraft.resources.ResourceLocation magazineAmmo) {
        java.util.Optional<com.selrino.ammo.CasingType> magazineCasing =
                com.selrino.ammo.CaliberIndex.casingFor(level, magazineAmmo);
        // If the magazine's casing is unknown, any ammo counts as the same family; otherwise both
        // casings must be present and equal.
        return magazineCasing.isEmpty() || magazineCasing.equals(com.selrino.ammo.CaliberIndex.casingFor(level, ammo));
    }

    @Override
    protected void saveMachine(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putIntArray("pattern", pattern);
    }

    @Override
    protected void loadMachine(CompoundTag tag, HolderLookup.Provider registries) {
        int[] saved = tag.getIntArray("pattern");
        // A missing or short saved array leaves the remaining entries at 0.
        for (int i = 0; i < PATTERN_SIZE; i++) pattern[i] = i < saved.length ? saved[i] : 0;
    }

    @Override
    public Component getDisplayName() { return Component.translatable("container.selrino.magazine_loader"); }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new MachineMenu(ModMenus.MAGAZINE_LOADER.get(), containerId, inventory, this, LAYOUT);
    }
}
