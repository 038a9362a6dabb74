package com.selrino.compat.jei;

import com.selrino.SelriNo;

import java.util.List;

import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.runtime.IJeiRuntime;

/**
 * Check for the JEI categories: logs whether the JEI runtime is available
 * and how many recipes the chosen category has, then opens its recipe GUI.
 */
public final class JeiAutoTest {

    /**
     * Runs the check and shows the GUI for the given category index
     * (0 = pressing, 1 = processing, 2 = tumbling, 3 = magazine guide).
     */
    public static boolean show(int index) {
        // The runtime is null until JEI has handed it over. Then nothing is opened and the check
        // reports false.
        IJeiRuntime rt = TmJeiPlugin.runtime;
        if (rt == null) {
            SelriNo.LOGGER.error("AUTOTEST check jei_runtime FAIL (no runtime)");
            return false;
        }
        // The list order fixes the index meaning: 0..3 as in the doc above. Any other index makes
        // List.get throw.
        List<RecipeType<?>> types = List.of(TmJeiPlugin.PRESSING, TmJeiPlugin.PROCESSING,
                TmJeiPlugin.TUMBLING, MagazineGuideCategory.TYPE);
        RecipeType<?> type = types.get(index);
        long count = count(rt, type);
        SelriNo.LOGGER.info("AUTOTEST check jei_{} {} recipes={}",
                type.getUid().getPath(), count > 0 ? "ok" : "FAIL", count);

        // The GUI opens even when the count is zero; a FAIL is only logged.
        rt.getRecipesGui().showTypes(List.of(type));
        return true;
    }

    private static <T> long count(IJeiRuntime rt, RecipeType<T> type) {
        return rt.getRecipeManager().createRecipeLookup(type).get().count();
    }

    private JeiAutoTest() {}
}
