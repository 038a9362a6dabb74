/*
 * Runs chip fabrication. Each cycle tries every chip fab recipe against the four input slots, and
 * the first one that slotAssignment can place wins; its consume action removes each ingredient's
 * count from the slot assigned to it. Insertion uses a looser check, assignable, which ignores
 * counts and only asks whether the new item and the related items in the other slots can each take
 * a distinct ingredient of one recipe. Slot 4 holds fuel, and results go to one output slot.
 */
package com.selrino.machine;

import com.selrino.registry.ModBlockEntities;
import com.selrino.registry.ModMenus;
import com.selrino.registry.ModRecipes;
import com.selrino.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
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
 * The chip fabricator: four input slots whose contents together satisfy
 * whichever {@link ChipFabRecipe} they match. An item is refused unless,
 * for some recipe, it and the other input slots' items for that recipe can
 * each be given a different ingredient.
 */
public class ChipFabBlockEntity extends MachineBlockEntity {
    /**
     * Follows the ChipFabRecipe.SLOTS input slots, indices 0 to 3.
     */
    public static final int SLOT_FUEL = 4;

    public static final MachineLayout LAYOUT = new MachineLayout(
            // four input slots in a 2x2 grid
            List.of(MachineLayout.at(0, 46, 19),
                    MachineLayout.at(1, 64, 19),
                    MachineLayout.at(2, 46, 37),
                    MachineLayout.at(3, 64, 37)),
            List.of(MachineLayout.at(0, 154, 71)),
            24, 54);

    public ChipFabBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CHIP_FAB.get(), pos, state, 5, 1);
    }

    /**
     * Recipes come back in whatever order the recipe manager gives, and that order decides which
     * recipe wins when several match.
     */
    public static List<RecipeHolder<ChipFabRecipe>> recipes(Level level) {
        return level.getRecipeManager().getAllRecipesFor(ModRecipes.CHIP_FAB_TYPE.get());
    }

    @Override
    protected int fuelSlot() {
        return SLOT_FUEL;
    }

    @Override
    protected boolean isValidInput(int slot, ItemStack stack) {
        // With no level there are no recipes to check, so any item is accepted.
        if (level == null) return true;
        // The item must fit an ingredient of some recipe, and it and the other input slots' items
        // for that recipe must each be given a different ingredient.
        for (RecipeHolder<ChipFabRecipe> h : recipes(level)) {
            List<SizedIngredient> ings = h.value().ingredients();
            List<ItemStack> items = new ArrayList<>();
            items.add(stack);
            for (int i = 0; i < ChipFabRecipe.SLOTS; i++) {
                // The target slot is skipped because the incoming stack stands in for its contents
                // in this check.
                if (i == slot) continue;
                ItemStack other = inputs.getStackInSlot(i);
                // Items in other slots that fit no ingredient of this recipe are left out, so
                // unrelated items do not block it. If a recipe has ingredients A and B and one
                // slot already holds A, a second A is refused unless B also accepts it.
                if (!other.isEmpty() && ings.stream().anyMatch(ing -> ing.ingredient().test(other))) items.add(other);
            }
            if (assignable(ings, items, 0, new boolean[ings.size()])) return true;
        }
        return false;
    }

    /**
     * Depth-first backtracking: gives items[idx] each unused ingredient that accepts it, recurses,
     * and clears the flag on failure. Counts are not checked. More items than ingredients can
     * never succeed.
     */
    private static boolean assignable(List<SizedIngredient> ings, List<ItemStack> items, int idx, boolean[] used) {
        if (idx == items.size()) return true;
        for (int j = 0; j < ings.size(); j++) {
            if (used[j] || !ings.get(j).ingredient().test(items.get(idx))) continue;
            used[j] = true;
            if (assignable(ings, items, idx + 1, used)) return true;
            used[j] = false;
        }
        return false;
    }

    @Override
    protected SoundEvent cycleSound() {
        return ModSounds.WORKS_CYCLE.get();
    }

    private List<ItemStack> inputStacks() {
        List<ItemStack> list = new ArrayList<>(ChipFabRecipe.SLOTS);
        for (int i = 0; i < ChipFabRecipe.SLOTS; i++) list.add(inputs.getStackInSlot(i));
        return list;
    }

    @Override
    @Nullable
    protected Operation currentOperation(Level level) {
        List<ItemStack> stacks = inputStacks();
        // All four slots empty means IDLE. Items that match no recipe give MISSING_INPUT after the
        // loop.
        if (stacks.stream().allMatch(ItemStack::isEmpty)) {
            waitingReason = MachineStatus.IDLE;
            return null;
        }
        for (RecipeHolder<ChipFabRecipe> h : recipes(level)) {
            ChipFabRecipe r = h.value();
            int[] slots = r.slotAssignment(stacks);
            if (slots == null) continue;
            // slots[i] is the slot assigned to ingredient i, so the consume action removes
            // ingredient i's count from that slot.
            return new Operation(r.energy(), r.time(), List.of(r.result().copy()), () -> {
                for (int i = 0; i < slots.length; i++) {
                    inputs.extractItem(slots[i], r.ingredients().get(i).count(), false);
                }
            });
        }
        waitingReason = MachineStatus.MISSING_INPUT;
        return null;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.selrino.chip_fab");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new MachineMenu(ModMenus.CHIP_FAB.get(), id, inventory, this, LAYOUT);
    }
}
