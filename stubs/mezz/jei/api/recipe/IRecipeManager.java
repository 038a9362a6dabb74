// Stand-in for JEI's IRecipeManager: the runtime's recipe lookups.
package mezz.jei.api.recipe;

public interface IRecipeManager {
    <R> IRecipeLookup<R> createRecipeLookup(RecipeType<R> recipeType);
}
