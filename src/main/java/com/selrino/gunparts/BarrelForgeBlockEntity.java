/*
 * Picks a barrel-forging recipe for the items in slots A and B and hands the machine base an
 * operation that yields the recipe's result. All recipes are listed sorted by id string, so a list
 * index is stable: the screen sends it as a button offset to handleButton, and extraData reports
 * it back for the current choice. selectRecipe stores the chosen id, which is saved to NBT and
 * loaded back. currentOperation prefers the selected recipe while its ingredient kinds fit;
 * otherwise exactly one recipe must fit in both kind and count, and it records a waiting status
 * whenever nothing is chosen.
 */
package com.selrino.gunparts;

import com.selrino.machine.MachineBlockEntity;
import com.selrino.machine.MachineLayout;
import com.selrino.machine.MachineMenu;
import com.selrino.machine.MachineStatus;
import com.selrino.machine.ProcessingRecipe;
import com.selrino.registry.ModSounds;

import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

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
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

/**
 * Laufschmiede: fertigt nach Rezept aus bis zu zwei Eingaben einen Lauf. Das Rezept
 * wählt der Spieler per Knopf, sonst muss es eindeutig sein.
 */
public class BarrelForgeBlockEntity extends MachineBlockEntity {

    /** Eingabe-Slots A und B. Brennstoff separat. */
    public static final int SLOT_A = 0;
    /**
     * Slots A and B are the recipe inputs, while SLOT_FUEL is returned by fuelSlot and does not
     * appear in LAYOUT.
     */
    public static final int SLOT_B = 1;
    public static final int SLOT_FUEL = 2;

    /** Knopf-Basis: BUTTON_RECIPE_BASE + n = Rezept #n. */
    public static final int BUTTON_RECIPE_BASE = 100;

    public static final MachineLayout LAYOUT = new MachineLayout(
            List.of(MachineLayout.at(SLOT_A, 48, 22), MachineLayout.at(SLOT_B, 48, 44)),
            List.of(MachineLayout.at(0, 152, 33)),
            24, 54);

    /** Vom Spieler gewählte Rezept-Id (sonst muss das Rezept eindeutig sein). */
    @Nullable private ResourceLocation selected;

    public BarrelForgeBlockEntity(BlockPos pos, BlockState state) {
        super(GunPartsRegistry.BARREL_FORGE_ENTITY.get(), pos, state, 3, 1);
    }

    /** Alle Rezepte in stabiler Reihenfolge (Grundlage der Rezeptwahl). */
    public static List<RecipeHolder<BarrelForgingRecipe>> recipes(Level level) {
        // Sorting by the id string makes indices stable, and both the button offsets and extraData
        // depend on that. The list is rebuilt on every call, so any change to the recipe set
        // shifts the indices.
        return level.getRecipeManager().getAllRecipesFor(GunPartsRegistry.BARREL_FORGING_TYPE.get()).stream()
                .sorted(Comparator.comparing(h -> h.id().toString()))
                .toList();
    }

    /** Wählt das Rezept und setzt den Fortschritt zurück. */
    public void selectRecipe(@Nullable ResourceLocation recipeId) {
        this.selected = recipeId;
        // Resetting progress means that switching recipes throws away the work already done on the
        // previous one.
        progress = 0;
        setChanged();
    }

    @Override
    protected int fuelSlot() {
        return SLOT_FUEL;
    }

    /** Eigene Annahme: jeder Slot nimmt ein, was ein Rezept als Zutat braucht. */
    @Override
    protected boolean isValidInput(int slot, ItemStack stack) {
        // With no level attached, recipes cannot be looked up, so any stack is accepted.
        if (level == null) return true;
        // A stack is allowed in any input slot if it matches any ingredient of any recipe,
        // whatever is in the other slot and whatever the count.
        for (RecipeHolder<BarrelForgingRecipe> holder : recipes(level)) {
            for (SizedIngredient ing : holder.value().ingredients()) {
                if (ing.ingredient().test(stack)) return true;
            }
        }
        return false;
    }

    @Override
    protected SoundEvent cycleSound() {
        return ModSounds.WORKS_CYCLE.get();
    }

    /** Slot 0 = Index des gewählten Rezepts, sonst -1. */
    @Override
    protected int extraData(int which) {
        // Only index 0 carries data. It gives -1 when nothing is selected, when there is no level,
        // or when the selected id is no longer among the recipes.
        if (which != 0 || selected == null || level == null) return -1;
        List<RecipeHolder<BarrelForgingRecipe>> all = recipes(level);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id().equals(selected)) return i;
        }
        return -1;
    }

    /** Knöpfe 100+n wählen Rezept #n. */
    @Override
    public boolean handleButton(Player player, int id) {
        // The base class gets the first chance at the id, and recipe offsets are tried only if it
        // declines.
        if (super.handleButton(player, id)) return true;
        // Example: id 102 gives index 2, the third recipe in sorted order, and ids below 100 give
        // a negative index and return false.
        int index = id - BUTTON_RECIPE_BASE;
        List<RecipeHolder<BarrelForgingRecipe>> all = level == null ? List.of() : recipes(level);
        if (index >= 0 && index < all.size()) {
            selectRecipe(all.get(index).id());
            return true;
        }
        return false;
    }

    /** Slot-Belegung, wenn die Eingaben Menge UND Art des Rezepts erfüllen. */
    @Nullable
    private int[] satisfiable(BarrelForgingRecipe r, ProcessingRecipe.Input in) {
        // map[k] is the input slot assigned to ingredient k, and the counts are checked here
        // separately.
        int[] map = r.slotAssignment(in);
        if (map == null) return null;
        for (int k = 0; k < map.length; k++) {
            // Example: an ingredient that needs 3 items with only 2 in its mapped slot makes the
            // whole recipe unsatisfiable.
            if (inputs.getStackInSlot(map[k]).getCount() < r.ingredients().get(k).count()) return null;
        }
        return map;
    }

    @Nullable
    @Override
    protected Operation currentOperation(Level level) {
        ProcessingRecipe.Input in = new ProcessingRecipe.Input(
                inputs.getStackInSlot(SLOT_A), inputs.getStackInSlot(SLOT_B));
        if (in.a().isEmpty() && in.b().isEmpty()) {
            waitingReason = MachineStatus.IDLE;
            return null;
        }
        List<RecipeHolder<BarrelForgingRecipe>> all = recipes(level);

        // Gewähltes Rezept zuerst, sonst das einzige erfüllbare
        RecipeHolder<BarrelForgingRecipe> chosen = null;
        // The selection is used only while its ingredient kinds fit the current inputs; otherwise
        // the automatic choice below applies instead of stalling.
        if (selected != null) {
            for (RecipeHolder<BarrelForgingRecipe> holder : all) {
                if (holder.id().equals(selected) && holder.value().acceptsKinds(in)) chosen = holder;
            }
        }
        if (chosen == null) {
            List<RecipeHolder<BarrelForgingRecipe>> byKind = all.stream()
                    .filter(h -> h.value().acceptsKinds(in)).toList();
            List<RecipeHolder<BarrelForgingRecipe>> byCount = byKind.stream()
                    .filter(h -> satisfiable(h.value(), in) != null).toList();
            // Two satisfiable recipes are ambiguous, so the player must pick one with a button.
            if (byCount.size() == 1) chosen = byCount.get(0);
            else {
                // No recipe fits by kind gives WRONG_AMMO, recipes fit by kind but none by count
                // gives MISSING_INPUT, and more than one satisfiable recipe gives NO_RECIPE.
                waitingReason = byKind.isEmpty() ? MachineStatus.WRONG_AMMO
                        : byCount.isEmpty() ? MachineStatus.MISSING_INPUT : MachineStatus.NO_RECIPE;
                return null;
            }
        }
        BarrelForgingRecipe r = chosen.value();
        // This recheck matters for the selected recipe, which so far has been tested only by kind.
        int[] map = satisfiable(r, in);
        if (map == null) {
            waitingReason = MachineStatus.MISSING_INPUT;
            return null;
        }
        // The slot map is captured now, and the callback removes exactly each ingredient's count
        // from the slot mapped to it.
        return new Operation(r.energy(), r.time(), List.of(r.resultStack()),
                () -> {
                    for (int k = 0; k < map.length; k++) {
                        inputs.extractItem(map[k], r.ingredients().get(k).count(), false);
                    }
                });
    }

    @Override
    protected void saveMachine(CompoundTag tag, HolderLookup.Provider registries) {
        // The key is written only when a recipe is selected, so a missing key on load means no
        // selection.
        if (selected != null) tag.putString("selected", selected.toString());
    }

    @Override
    protected void loadMachine(CompoundTag tag, HolderLookup.Provider registries) {
        // tryParse returns null for a malformed id, which leaves the forge with no selection.
        selected = tag.contains("selected") ? ResourceLocation.tryParse(tag.getString("selected")) : null;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.selrino.barrel_forge");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInv, Player player) {
        return new MachineMenu(GunPartsRegistry.BARREL_FORGE_MENU.get(), containerId, playerInv, this, LAYOUT);
    }
}
