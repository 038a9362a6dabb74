// Stand-in for JEI's IJeiRuntime: JEI's running managers, handed to plugins once loaded.
package mezz.jei.api.runtime;

import mezz.jei.api.recipe.IRecipeManager;

public interface IJeiRuntime {
    IRecipeManager getRecipeManager();

    IRecipesGui getRecipesGui();

    IIngredientManager getIngredientManager();
}
