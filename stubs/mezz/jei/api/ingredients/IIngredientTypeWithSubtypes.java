// Stand-in for JEI's IIngredientTypeWithSubtypes: an ingredient type whose ingredients have a base (e.g. ItemStack over Item).
package mezz.jei.api.ingredients;

public interface IIngredientTypeWithSubtypes<B, I> extends IIngredientType<I> {
    Class<? extends B> getIngredientBaseClass();
}
