/*
 * Draws the barrel forge's screen on top of MachineScreen: a recipe list filtered by the two input
 * slots, a stage label while forging, and a tooltip for the chosen recipe. The selected index
 * comes from extra(0), and progress and total come from value(0) and value(1). Choosing a recipe
 * by click or scroll changes nothing locally. It sends button BUTTON_RECIPE_BASE plus the index to
 * the server. Indices are positions in BarrelForgeBlockEntity.recipes, so both sides need the same
 * recipe order.
 */
package com.selrino.gunparts.client;

import com.selrino.client.machine.MachineScreen;
import com.selrino.client.machine.RecipeSelector;
import com.selrino.gunparts.BarrelForgeBlockEntity;
import com.selrino.gunparts.BarrelForgingRecipe;
import com.selrino.machine.MachineMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

/** The barrel forging machine's screen. */
public class BarrelForgeScreen extends MachineScreen {

    public static final int LIST_X = 70;
    public static final int LIST_Y = 15;
    /** Number of forging stages shown while working. */
    public static final int STAGES = 5;

    /**
     * The selector is given the list's position and then handles drawing, hit tests and scrolling
     * for it.
     */
    private final RecipeSelector selector = new RecipeSelector(LIST_X, LIST_Y);

    public BarrelForgeScreen(MachineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    /**
     * Returns an empty list before the client has a level, so visible() yields no indices and
     * nothing is looked up in all.
     */
    private List<RecipeHolder<BarrelForgingRecipe>> recipes() {
        return minecraft == null || minecraft.level == null
                ? List.of() : BarrelForgeBlockEntity.recipes(minecraft.level);
    }

    /**
     * A recipe is shown when both inputs are empty, or when any of its ingredients accepts the
     * stack in slot 0 or slot 1. Ingredient counts are not checked here.
     */
    private List<Integer> visible() {
        List<RecipeHolder<BarrelForgingRecipe>> all = recipes();
        ItemStack first = menu.getSlot(0).getItem();
        ItemStack second = menu.getSlot(1).getItem();
        return RecipeSelector.visible(all.size(), i -> {
            if (first.isEmpty() && second.isEmpty()) return true;
            for (SizedIngredient ing : all.get(i).value().ingredients()) {
                if (!first.isEmpty() && ing.ingredient().test(first)) return true;
                if (!second.isEmpty() && ing.ingredient().test(second)) return true;
            }
            return false;
        });
    }

    /** Which of the five stages a progress value is in. */
    static int stage(int progress, int total) {
        // A zero total is caught here, which avoids dividing by zero.
        if (total <= 0 || progress <= 0) return 0;
        // Multiplying in long avoids int overflow. Example: progress 50, total 200 gives 50*5/200
        // = 1, shown as stage 2; progress 200 gives 5, clamped to 4.
        return (int) Math.min(STAGES - 1, (long) progress * STAGES / total);
    }

    @Override
    protected void renderMachine(GuiGraphics g, int mouseX, int mouseY) {
        List<RecipeHolder<BarrelForgingRecipe>> all = recipes();
        selector.render(g, font, leftPos, topPos, mouseX, mouseY, visible(), extra(0),
                i -> all.get(i).value().resultStack(),
                i -> all.get(i).value().resultStack().getHoverName(),
                Component.translatable("gui.selrino.forge.pick"));
        int progress = value(0);
        int total = value(1);
        if (progress > 0 && total > 0) {
            // Adding 1 maps indices 0 to 4 onto the keys stage.1 to stage.5; the label is centred
            // on x = 128.
            Component step = Component.translatable("gui.selrino.forge.stage." + (stage(progress, total) + 1));
            g.drawString(font, step, leftPos + 128 - font.width(step) / 2, topPos + 58, 0xFFE0A040, false);
        }
    }

    @Override
    protected boolean renderMachineTooltip(GuiGraphics g, int mouseX, int mouseY) {
        int index = extra(0);
        // The tooltip describes the selected recipe, not the entry under the cursor, and only when
        // the cursor is over the list and the index is in range.
        if (!selector.contains(leftPos, topPos, mouseX, mouseY) || index < 0 || index >= recipes().size()) {
            return false;
        }
        BarrelForgingRecipe r = recipes().get(index).value();
        List<Component> lines = new java.util.ArrayList<>();
        lines.add(r.resultStack().getHoverName());
        for (SizedIngredient ing : r.ingredients()) {
            ItemStack[] items = ing.ingredient().getItems();
            // The first matching item stands in for the ingredient, and "?" appears when the
            // ingredient matches no items.
            Component name = items.length > 0 ? items[0].getHoverName() : Component.literal("?");
            lines.add(Component.literal("  " + ing.count() + "× ").append(name).withStyle(ChatFormatting.GRAY));
        }
        // Time is in ticks, so dividing by 20 gives seconds; for example, 100 ticks show as 5.0.
        lines.add(Component.translatable("gui.selrino.machine.cost", r.energy(), r.time() / 20.0)
                .withStyle(ChatFormatting.DARK_GRAY));
        lines.add(Component.translatable("gui.selrino.works.select_hint").withStyle(ChatFormatting.DARK_GRAY));
        g.renderComponentTooltip(font, lines, mouseX, mouseY);
        return true;
    }

    @Override
    protected Component slotHint(int menuIndex) {
        // Menu slots 0 and 1 are the two blank inputs.
        return menuIndex < 2 ? Component.translatable("gui.selrino.forge.slot.blank") : super.slotHint(menuIndex);
    }

    @Override
    protected boolean machineClicked(double mouseX, double mouseY) {
        int index = selector.clicked(leftPos, topPos, mouseX, mouseY, visible(), extra(0));
        if (index < 0) return false;
        // recipe picks are sent as button 100 + recipe index
        press(BarrelForgeBlockEntity.BUTTON_RECIPE_BASE + index);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling over the list moves the selection and sends the same button as a click;
        // elsewhere, scrolling is handled by the parent screen.
        int index = selector.scrolled(leftPos, topPos, mouseX, mouseY, scrollY, visible(), extra(0));
        if (index >= 0) {
            press(BarrelForgeBlockEntity.BUTTON_RECIPE_BASE + index);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
}
