/*
 * Machine with two input slots and a fuel slot that runs the combined processing and magazine
 * recipe list. A recipe comes from a player-selected id, set through menu buttons, when that
 * recipe matches the inputs; otherwise it is the single recipe whose ingredient kinds match. The
 * chosen recipe becomes an Operation whose completion callback removes the ingredient counts from
 * the slots they were matched to. The selection is saved in NBT and reported to the menu as an
 * index into the recipe list.
 */
package com.selrino.machine;

import com.selrino.registry.ModBlockEntities;
import com.selrino.registry.ModMenus;
import com.selrino.registry.ModSounds;

import java.util.List;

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

import org.jetbrains.annotations.Nullable;

/**
 * two-input machine running processing and magazine recipes, with an optional selected recipe
 */
public class MaterialWorksBlockEntity extends MachineBlockEntity {
    public static final int SLOT_A = 0;
    public static final int SLOT_B = 1;
    public static final int SLOT_FUEL = 2;

    public static final MachineLayout LAYOUT = new MachineLayout(
            List.of(MachineLayout.at(SLOT_A, 48, 22), MachineLayout.at(SLOT_B, 48, 44)),
            List.of(MachineLayout.at(SLOT_A, 152, 22), MachineLayout.at(SLOT_B, 152, 44)),
            24, 54);

    public MaterialWorksBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MATERIAL_WORKS.get(), pos, state, 3, 2);
    }

    /**
     * Button ids from 100 upward select recipes by list position; id 103 selects the fourth
     * recipe. Smaller ids are handled by the base class first.
     */
    public static final int BUTTON_RECIPE_BASE = 100;

    public static List<RecipeHolder<ProcessingRecipe>> recipes(Level level) {
        return MagazineMaking.withMagazines(level);
    }

    @Nullable
    private ResourceLocation selected;

    /**
     * Resetting progress keeps work done toward a previous recipe from counting toward the new
     * one.
     */
    public void selectRecipe(@Nullable ResourceLocation id) {
        selected = id;
        progress = 0;
        setChanged();
    }

    @Override
    protected int fuelSlot() {
        return SLOT_FUEL;
    }

    @Override
    protected boolean isValidInput(int slot, ItemStack stack) {
        // With no level yet, there is no recipe list to check against, so any stack is accepted.
        if (level == null) return true;
        // A stack is accepted if it matches any ingredient of any recipe, regardless of slot or
        // count.
        for (RecipeHolder<ProcessingRecipe> h : recipes(level))
            for (SizedIngredient ing : h.value().ingredients())
                if (ing.ingredient().test(stack)) return true;
        return false;
    }

    @Override
    protected SoundEvent cycleSound() {
        return ModSounds.WORKS_CYCLE.get();
    }

    @Override
    protected int extraData(int i) {
        // Only data index 0 is used. It carries the selected recipe's position, or -1 when nothing
        // is selected, there is no level, or the id is no longer in the list.
        if (i != 0 || selected == null || level == null) return -1;
        var list = recipes(level);
        for (int j = 0; j < list.size(); j++) if (list.get(j).id().equals(selected)) return j;
        return -1;
    }

    @Override
    public boolean handleButton(Player player, int id) {
        if (super.handleButton(player, id)) return true;
        int index = id - BUTTON_RECIPE_BASE;
        var list = level == null ? List.<RecipeHolder<ProcessingRecipe>>of() : recipes(level);
        // Indices outside the current list are rejected and leave the selection unchanged.
        if (index < 0 || index >= list.size()) return false;
        selectRecipe(list.get(index).id());
        return true;
    }

    @Override
    @Nullable
    protected Operation currentOperation(Level level) {
        var in = new ProcessingRecipe.Input(inputs.getStackInSlot(SLOT_A), inputs.getStackInSlot(SLOT_B));
        // Both slots empty means idle rather than a recipe problem.
        if (in.a().isEmpty() && in.b().isEmpty()) { waitingReason = MachineStatus.IDLE; return null; }
        var all = recipes(level);
        RecipeHolder<ProcessingRecipe> chosen = null;
        // A selected recipe is used only if its ingredient kinds match the current inputs;
        // otherwise the automatic choice below applies.
        if (selected != null) {
            for (var h : all)
                if (h.id().equals(selected) && h.value().acceptsKinds(in)) chosen = h;
        }
        if (chosen == null) {
            var candidates = all.stream().filter(h -> h.value().acceptsKinds(in)).toList();
            // Automatic choice needs exactly one candidate: none gives WRONG_AMMO, two or more
            // give NO_RECIPE, and the player must then select one.
            if (candidates.size() != 1) {
                waitingReason = candidates.isEmpty() ? MachineStatus.WRONG_AMMO : MachineStatus.NO_RECIPE;
                return null;
            }
            chosen = candidates.get(0);
        }
        var r = chosen.value();
        // This check is stricter than acceptsKinds, which lets both ingredients match the same
        // slot; for example, two ingredients that both match only slot A pass acceptsKinds but get
        // null here.
        int[] slots = r.slotAssignment(in);
        if (slots == null) { waitingReason = MachineStatus.MISSING_INPUT; return null; }
        // slots[i] is the slot assigned to ingredient i, so each ingredient's count is checked
        // against its own slot.
        for (int i = 0; i < slots.length; i++) {
            if (inputs.getStackInSlot(slots[i]).getCount() < r.ingredients().get(i).count()) {
                waitingReason = MachineStatus.MISSING_INPUT; return null;
            }
        }
        // The callback extracts from the slots assigned here, with each ingredient's count.
        return new Operation(r.energy(), r.time(), List.of(r.resultStack()), () -> {
            for (int i = 0; i < slots.length; i++)
                inputs.extractItem(slots[i], r.ingredients().get(i).count(), false);
        });
    }

    @Override
    protected void saveMachine(CompoundTag tag, HolderLookup.Provider registries) {
        // Nothing is written when no recipe is selected, so loading then sets selected to null.
        if (selected != null) tag.putString("selected", selected.toString());
    }

    @Override
    protected void loadMachine(CompoundTag tag, HolderLookup.Provider registries) {
        // tryParse yields null for a malformed string, which clears the selection.
        selected = tag.contains("selected") ? ResourceLocation.tryParse(tag.getString("selected")) : null;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.selrino.material_works");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new MachineMenu(ModMenus.MATERIAL_WORKS.get(), id, inventory, this, LAYOUT);
    }
}
