// Stand-in for JEI's IGuiHelper: JEI's ready-made drawables.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableStatic;
import net.minecraft.world.item.ItemStack;

public interface IGuiHelper {
    IDrawable createDrawableItemStack(ItemStack ingredient);

    IDrawableStatic getSlotDrawable();

    IDrawableStatic getRecipeArrow();
}
