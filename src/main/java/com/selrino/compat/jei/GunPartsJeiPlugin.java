/*
 * Lists barrel-forging recipes in JEI. registerCategories builds the ForgingCategory from JEI's
 * GUI helper, and registerRecipes fills it from the client level's recipe manager.
 * registerRecipeCatalysts attaches the barrel forge item. The BARREL_FORGING type ties these three
 * together, and the category turns each recipe holder into input slots, an output slot, an arrow
 * and a cost line.
 */
package com.selrino.compat.jei;

import com.selrino.SelriNo;
import com.selrino.gunparts.BarrelForgingRecipe;
import com.selrino.gunparts.GunPartsRegistry;

import java.util.Arrays;
import java.util.Comparator;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableStatic;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

/**
 * JEI category for the barrel-forge recipe, read from the client's recipe
 * manager. The forge itself is shown as the recipe catalyst.
 */
@JeiPlugin
public class GunPartsJeiPlugin implements IModPlugin {

    /**
     * Recipe type that links the category, the registered recipes and the catalyst; all three must
     * use this same constant, or the recipes never appear under the category.
     */
    public static final RecipeType<RecipeHolder<BarrelForgingRecipe>> BARREL_FORGING =
            RecipeType.createRecipeHolderType(SelriNo.id("barrel_forging"));

    @Override
    public ResourceLocation getPluginUid() {
        return SelriNo.id("gun_parts");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration reg) {
        reg.addRecipeCategories(new ForgingCategory(reg.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration reg) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a loaded client level there is no recipe manager to read, so no recipes are
        // registered instead of failing.
        if (level == null) {
            return;
        }
        // Sorting by the full id string fixes the display order regardless of how the manager
        // iterates, e.g. "selrino:a_barrel" before "selrino:b_barrel".
        reg.addRecipes(BARREL_FORGING, level.getRecipeManager()
                .getAllRecipesFor(GunPartsRegistry.BARREL_FORGING_TYPE.get()).stream()
                .sorted(Comparator.comparing(h -> h.id().toString()))
                .toList());
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration reg) {
        reg.addRecipeCatalyst(new ItemStack(GunPartsRegistry.BARREL_FORGE_ITEM.get()), BARREL_FORGING);
    }

    static final class ForgingCategory implements IRecipeCategory<RecipeHolder<BarrelForgingRecipe>> {

        private final IDrawable icon;
        private final IDrawableStatic arrow;

        ForgingCategory(IGuiHelper gui) {
            // The icon reuses the forge item, the same stack shown as the catalyst.
            this.icon = gui.createDrawableItemStack(new ItemStack(GunPartsRegistry.BARREL_FORGE_ITEM.get()));
            this.arrow = gui.getRecipeArrow();
        }

        @Override
        public RecipeType<RecipeHolder<BarrelForgingRecipe>> getRecipeType() {
            return BARREL_FORGING;
        }

        @Override
        public Component getTitle() {
            return Component.translatable("block.selrino.barrel_forge");
        }

        @Override
        public IDrawable getIcon() {
            return icon;
        }

        @Override
        public int getWidth() {
            return 150;
        }

        @Override
        public int getHeight() {
            return 44;
        }

        @Override
        public void setRecipe(IRecipeLayoutBuilder b, RecipeHolder<BarrelForgingRecipe> holder, IFocusGroup focuses) {
            BarrelForgingRecipe r = holder.value();
            // Input slots start at x=1 and advance 18 pixels each, so three ingredients sit at
            // x=1, 19 and 37.
            int x = 1;
            for (SizedIngredient ing : r.ingredients()) {
                // The slot cycles through every item matching the ingredient, each copied to the
                // ingredient's count so the shown stack size is the amount required.
                b.addSlot(RecipeIngredientRole.INPUT, x, 6)
                        .addItemStacks(Arrays.stream(ing.ingredient().getItems())
                                .map(s -> s.copyWithCount(ing.count())).toList());
                x += 18;
            }
            // The output sits at a fixed x=120, to the right of the arrow drawn at x=78.
            b.addSlot(RecipeIngredientRole.OUTPUT, 120, 6).addItemStack(r.resultStack());
        }

        @Override
        public void draw(RecipeHolder<BarrelForgingRecipe> holder, IRecipeSlotsView slots,
                net.minecraft.client.gui.GuiGraphics g, double mx, double my) {
            arrow.draw(g, 78, 6);
            // The time is in ticks, and dividing by 20.0 turns it into seconds, e.g. 100 ticks
            // shows 5.0. The text sits at y=34, below the slot row at y=6.
            g.drawString(Minecraft.getInstance().font,
                    Component.translatable("gui.selrino.machine.cost",
                            holder.value().energy(), holder.value().time() / 20.0),
                    0, 34, 0xFF505050, false);
        }
    }
}
