// Stand-in for JEI's IFocusGroup: the ingredients a JEI view is focused on.
package mezz.jei.api.recipe;

public interface IFocusGroup {
}
