/*
 * Runs one of two jobs per cycle, chosen by the mode: pressing a casing, propellant and projectile
 * into ammo by a player-selected pressing recipe, or recycling finished ammo back into casing,
 * gunpowder and projectile. The base machine calls currentOperation, and each branch either
 * returns an Operation (energy, time, outputs, consume action) or sets waitingReason and returns
 * null. The selected recipe is kept as an id and looked up in CaliberIndex.recipes on each use, so
 * the recipe buttons and the synced selected index both depend on that list keeping one order.
 * Mode and selection are saved to NBT, and changing either restarts progress.
 */
package com.selrino.machine;

import com.tacz.guns.api.item.IAmmo;
import com.selrino.ammo.AmmoVariant;
import com.selrino.ammo.AmmoVariants;
import com.selrino.ammo.CaliberIndex;
import com.selrino.ammo.CasingItem;
import com.selrino.ammo.PressingInput;
import com.selrino.ammo.PressingRecipe;
import com.selrino.ammo.ProjectileItem;
import com.selrino.registry.ModBlockEntities;
import com.selrino.registry.ModMenus;
import com.selrino.registry.ModSounds;
import com.selrino.registry.ModTags;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Press / recycle head: two modes, toggled with the mode button. */
public class AmmoPressBlockEntity extends MachineBlockEntity {
    /**
     * Slot 0 serves both modes: it takes an unfired casing for pressing or an ammo item for
     * recycling, as isValidInput shows.
     */
    public static final int SLOT_INPUT = 0;
    public static final int SLOT_POWDER = 1;
    public static final int SLOT_PROJECTILE = 2;
    public static final int SLOT_FUEL = 3;

    /**
     * Only reached after super.handleButton declines an id, so the base class has first claim on
     * every button id.
     */
    public static final int BUTTON_MODE = 2;
    /** Recipe button ids run from BUTTON_RECIPE_BASE upwards, by sorted index. */
    public static final int BUTTON_RECIPE_BASE = 100;

    /**
     * Three input and three output slot positions for the menu; the fuel slot is not in either
     * list.
     */
    public static final MachineLayout LAYOUT = new MachineLayout(
            List.of(                         // inputs: casing, powder, projectile
                    MachineLayout.at(SLOT_INPUT, 48, 18),
                    MachineLayout.at(SLOT_POWDER, 48, 36),
                    MachineLayout.at(SLOT_PROJECTILE, 48, 54)),
            List.of(                         // outputs
                    MachineLayout.at(0, 152, 18),
                    MachineLayout.at(1, 152, 36),
                    MachineLayout.at(2, 152, 54)),
            24, 54);

    /**
     * Also the fallback in loadMachine for any saved mode other than RECYCLE.
     */
    private PressMode mode = PressMode.PRESS;
    /**
     * Id of the chosen pressing recipe. Null means none is chosen, and press mode then waits with
     * NO_RECIPE. Recycle mode ignores it.
     */
    @Nullable
    private ResourceLocation selected;

    public AmmoPressBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.AMMO_PRESS.get(), pos, state, 4, 3);
    }

    @Override
    protected int fuelSlot() {
        return SLOT_FUEL;
    }

    public PressMode mode() {
        return mode;
    }

    public void setMode(PressMode mode) {
        this.mode = mode;
        progress = 0; // restart the cycle on mode change
        setChanged();
    }

    public void selectRecipe(@Nullable ResourceLocation id) {
        this.selected = id;
        // Restarts progress so a cycle partly run under the old recipe starts over under the new
        // one.
        progress = 0;
        setChanged();
    }

    @Override
    protected int extraData(int i) {
        // Synced value 0 is the mode ordinal, value 1 the selected recipe's list index or -1, and
        // any other index is 0.
        return switch (i) {
            case 0 -> mode.ordinal();
            case 1 -> selectedIndex();
            default -> 0;
        };
    }

    /**
     * Linear search by id. Returns -1 when nothing is selected, there is no level, or the saved id
     * matches no loaded recipe.
     */
    private int selectedIndex() {
        if (selected == null || level == null) return -1;
        List<RecipeHolder<PressingRecipe>> all = CaliberIndex.recipes(level);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id().equals(selected)) return i;
        }
        return -1;
    }

    @Override
    public boolean handleButton(Player player, int id) {
        if (super.handleButton(player, id)) return true;
        if (id == BUTTON_MODE) {
            setMode(mode.next());
            return true;
        }
        // For example, id 103 gives index 3 and selects the fourth recipe. Ids below 100 give a
        // negative index and fall through to false.
        int index = id - BUTTON_RECIPE_BASE;
        // With no level the list is empty, so every recipe button is refused.
        List<RecipeHolder<PressingRecipe>> all = level == null
                ? List.of() : CaliberIndex.recipes(level);
        if (index >= 0 && index < all.size()) {
            selectRecipe(all.get(index).id());
            return true;
        }
        return false;
    }

    @Override
    public boolean isValidInput(int slot, ItemStack stack) {
        return switch (slot) {
            // Accepts both unfired casings and ammo whatever the current mode, so either can be
            // loaded before switching modes.
            case SLOT_INPUT -> (stack.getItem() instanceof CasingItem casing && !casing.fired())
                    || stack.getItem() instanceof IAmmo;
            case SLOT_POWDER -> stack.is(ModTags.PROPELLANTS);
            case SLOT_PROJECTILE -> stack.getItem() instanceof ProjectileItem;
            default -> false;
        };
    }

    @Override
    protected SoundEvent cycleSound() {
        return ModSounds.PRESS_CYCLE.get();
    }

    @Override
    @Nullable
    protected Operation currentOperation(Level level) {
        return mode == PressMode.PRESS ? pressOperation(level) : recycleOperation(level);
    }

    // --- press mode -------------------------------------------------------

    @Nullable
    private Operation pressOperation(Level level) {
        // The recipe is resolved again each cycle from the id, so a selection whose recipe is no
        // longer loaded waits with NO_RECIPE.
        if (selected == null) {
            waitingReason = MachineStatus.NO_RECIPE;
            return null;
        }
        Optional<RecipeHolder<PressingRecipe>> holder = CaliberIndex.recipes(level).stream()
                .filter(h -> h.id().equals(selected)).findFirst();
        if (holder.isEmpty()) {
            waitingReason = MachineStatus.NO_RECIPE;
            return null;
        }
        PressingRecipe r = holder.get().value();
        PressingInput input = new PressingInput(inputs.getStackInSlot(SLOT_INPUT),
                inputs.getStackInSlot(SLOT_POWDER), inputs.getStackInSlot(SLOT_PROJECTILE));
        if (!r.matches(input, level)) {
            // All three slots empty means nothing was loaded, giving IDLE. Anything present that
            // fails the recipe gives MISSING_INPUT.
            boolean empty = input.casing().isEmpty() && input.powder().isEmpty()
                    && input.projectile().isEmpty();
            waitingReason = empty ? MachineStatus.IDLE : MachineStatus.MISSING_INPUT;
            return null;
        }
        // The projectile's variant decides both whether the recipe allows it and which variant the
        // result stack carries.
        AmmoVariant variant = ProjectileItem.variantOf(input.projectile());
        if (!r.allows(variant)) {
            waitingReason = MachineStatus.WRONG_AMMO;
            return null;
        }
        return new Operation(r.energy(), r.time(), List.of(r.resultStack(variant)),
                () -> {
                    // The casing count is always extracted. Powder and projectile are extracted
                    // only when the recipe's count is positive, so zero-count parts are left in
                    // their slots.
                    inputs.extractItem(SLOT_INPUT, r.casingCount(), false);
                    if (r.powderCount() > 0) inputs.extractItem(SLOT_POWDER, r.powderCount(), false);
                    if (r.projectileCount() > 0) inputs.extractItem(SLOT_PROJECTILE, r.projectileCount(), false);
                });
    }

    // --- recycle mode -----------------------------------------------------

    @Nullable
    private Operation recycleOperation(Level level) {
        ItemStack in = inputs.getStackInSlot(SLOT_INPUT);
        // An empty slot gives IDLE. Anything that is not ammo, such as a casing left over from
        // press mode, gives WRONG_AMMO.
        if (!(in.getItem() instanceof IAmmo ammo)) {
            waitingReason = in.isEmpty() ? MachineStatus.IDLE : MachineStatus.WRONG_AMMO;
            return null;
        }
        // The pressing recipe is found from the ammo's id, so only ammo some recipe produces can
        // be recycled.
        Optional<RecipeHolder<PressingRecipe>> holder =
                CaliberIndex.recipeForAmmo(level, ammo.getAmmoId(in));
        if (holder.isEmpty()) {
            waitingReason = MachineStatus.WRONG_AMMO;
            return null;
        }
        PressingRecipe r = holder.get().value();
        // A recycle needs one full pressing output. If a recipe yields 10 rounds and 7 are loaded,
        // the machine waits with MISSING_INPUT.
        if (in.getCount() < r.resultCount()) {
            waitingReason = MachineStatus.MISSING_INPUT;
            return null;
        }
        List<ItemStack> out = new ArrayList<>();
        ItemStack[] casings = r.casing().getItems();
        // Returns the first item the casing ingredient lists. If it lists none, no casing comes
        // back.
        if (casings.length > 0) out.add(casings[0].copyWithCount(r.casingCount()));
        if (r.powderCount() > 0) {
            // Powder always returns as vanilla gunpowder, whichever propellant was used to press
            // it.
            out.add(new ItemStack(Items.GUNPOWDER, r.powderCount()));
        }
        if (r.projectileCount() > 0) {
            // The projectile variant is read from the ammo stack itself, not from the recipe.
            out.add(new ItemStack(ProjectileItem.forVariant(AmmoVariants.of(in)),
                    r.projectileCount()));
        }
        // Half energy and half time, with time at least 10. Time 30 gives 15, and time 12 gives 6,
        // which is raised to 10. Energy 1001 gives 500 by integer division.
        return new Operation(r.energy() / 2, Math.max(10, r.time() / 2), out,
                () -> inputs.extractItem(SLOT_INPUT, r.resultCount(), false));
    }

    @Override
    protected void saveMachine(CompoundTag tag, HolderLookup.Provider registries) {
        // Stores the enum name, which loadMachine reads back.
        tag.putString("mode", mode.name());
        if (selected != null) tag.putString("selected", selected.toString());
    }

    @Override
    protected void loadMachine(CompoundTag tag, HolderLookup.Provider registries) {
        // Any value other than RECYCLE, a missing key included, loads as PRESS.
        mode = "RECYCLE".equals(tag.getString("mode")) ? PressMode.RECYCLE : PressMode.PRESS;
        // tryParse yields null for a malformed id, which leaves no recipe selected.
        selected = tag.contains("selected") ? ResourceLocation.tryParse(tag.getString("selected")) : null;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.selrino.ammo_press");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new MachineMenu(ModMenus.AMMO_PRESS.get(), id, inventory, this, LAYOUT);
    }
}
