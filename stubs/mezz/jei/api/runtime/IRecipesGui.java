// Stand-in for JEI's IRecipesGui: opens JEI's recipe screen.
package mezz.jei.api.runtime;

import java.util.List;
import mezz.jei.api.recipe.RecipeType;

public interface IRecipesGui {
    void showTypes(List<RecipeType<?>> recipeTypes);
}
