/*
 * Matches and assembles a grid recipe that turns rounds into tracer rounds. The private scan in
 * rounds walks the grid once and accepts only exactly one powder plus a non-empty set of coatable
 * stacks sharing one ammo id. Both matches and assemble rerun that scan and then ask
 * TracerCoating.plan how many rounds one powder covers. Because matches demands that the plan
 * cover every round cell, assemble yields exactly one round per cell whenever matches passed.
 */
package com.selrino.ammo;

import com.selrino.registry.ModItems;
import com.selrino.registry.ModRecipes;
import com.tacz.guns.api.item.IAmmo;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Tracer powder in the crafting grid: one powder and up to eight standard rounds of a single ammo
 * id give the same rounds back as tracers. Rockets, grenades and rounds of another variant never
 * match, as with the powder's right-click coating.
 */
public class TracerRecipe extends CustomRecipe {

    public TracerRecipe(CraftingBookCategory category) {
        super(category);
    }

    /** The round cells of a grid holding one powder and coatable rounds of one ammo id. */
    private record Rounds(ItemStack first, int cells) {
    }

    /** The grid's rounds, or null when it is not one powder plus matching rounds. */
    @Nullable
    private static Rounds rounds(CraftingInput input) {
        int powder = 0;
        int cells = 0;
        ItemStack first = ItemStack.EMPTY;
        for (int i = 0; i < input.size(); i++) {
            ItemStack s = input.getItem(i);
            if (s.isEmpty()) {
                continue;
            }
            if (s.is(ModItems.TRACER_POWDER.get())) {
                powder++;
                continue;
            }
            if (!TracerPowderItem.coatable(s)) {
                return null;
            }
            if (first.isEmpty()) {
                first = s;
            } else if (!ammoId(first).equals(ammoId(s))) {
                return null;
            }
            // Each cell gives one round to the craft, whatever its stack size.
            cells++;
        }
        // Powder plus three round cells gives Rounds(first, 3); two powders, or a powder with no
        // rounds, gives null.
        return powder == 1 && cells > 0 ? new Rounds(first, cells) : null;
    }

    private static ResourceLocation ammoId(ItemStack rounds) {
        return ((IAmmo) rounds.getItem()).getAmmoId(rounds);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        Rounds rounds = rounds(input);
        // One powder must cover every round cell; if the plan coats fewer rounds than there are
        // cells, the grid is refused rather than consuming rounds that come back uncoated.
        return rounds != null && TracerCoating.plan(rounds.cells(), 1).rounds() == rounds.cells();
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        Rounds rounds = rounds(input);
        if (rounds == null) {
            return ItemStack.EMPTY;
        }
        int coated = TracerCoating.plan(rounds.cells(), 1).rounds();
        // The result copies the first stack's components at the coated count, then sets the tracer
        // variant; the other cells share its ammo id, so they add nothing else to the output.
        return AmmoVariants.with(rounds.first().copyWithCount(coated), AmmoVariant.TRACER);
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // Two cells are the least that can hold one powder and one round.
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipes.TRACER_ROUNDS.get();
    }
}
