package com.selrino.client.machine;

import com.selrino.machine.MachineMenu;
import com.selrino.machine.MaterialWorksBlockEntity;
import com.selrino.machine.ProcessingRecipe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * Shows the material works' recipe list and lets the player pick a recipe by click or scroll.
 * extra(0) holds the selected recipe's index in the full list from
 * MaterialWorksBlockEntity.recipes. visible() narrows that list to recipes matching the items in
 * menu slots 0 and 1, and RecipeSelector draws it and maps clicks and scrolls back to a full-list
 * index. Every pick is sent as BUTTON_RECIPE_BASE + index, and a negative index from the selector
 * means nothing was picked.
 */
public class MaterialWorksScreen extends MachineScreen {
    public static final int LIST_X = 70;
    public static final int LIST_Y = 15;
    private final RecipeSelector selector = new RecipeSelector(LIST_X, LIST_Y);

    public MaterialWorksScreen(MachineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    private java.util.List<RecipeHolder<ProcessingRecipe>> recipes() {
        // Without a client level the list is empty, so visible() matches nothing and the tooltip
        // bails out.
        return minecraft == null || minecraft.level == null ? java.util.List.of()
                : MaterialWorksBlockEntity.recipes(minecraft.level);
    }

    private java.util.List<Integer> visible() {
        var all = recipes();
        // With both material slots empty every recipe is listed; otherwise only
        // recipes with an ingredient matching either material.
        ItemStack first = menu.getSlot(0).getItem();
        ItemStack second = menu.getSlot(1).getItem();
        // The predicate receives full-list indices, so the indices RecipeSelector gets back stay
        // valid for all.get(i) and for the button id.
        return RecipeSelector.visible(all.size(), i -> {
            if (first.isEmpty() && second.isEmpty()) return true;
            for (var ing : all.get(i).value().ingredients()) {
                if (!first.isEmpty() && ing.ingredient().test(first)) return true;
                if (!second.isEmpty() && ing.ingredient().test(second)) return true;
            }
            return false;
        });
    }

    @Override
    protected void renderMachine(GuiGraphics g, int mouseX, int mouseY) {
        var all = recipes();
        selector.render(g, font, leftPos, topPos, mouseX, mouseY, visible(), extra(0),
                i -> all.get(i).value().resultStack(),
                i -> all.get(i).value().resultStack().getHoverName(),
                Component.translatable("gui.selrino.works.pick"));
    }

    @Override
    protected boolean renderMachineTooltip(GuiGraphics g, int mouseX, int mouseY) {
        int index = extra(0);
        // The tooltip always describes the selected recipe, not the row under the cursor, and only
        // when extra(0) is a valid index.
        if (!selector.contains(leftPos, topPos, mouseX, mouseY) || index < 0 || index >= recipes().size()) {
            return false;
        }
        var recipe = recipes().get(index).value();
        ItemStack result = recipe.resultStack();
        List<Component> lines = new ArrayList<>();
        lines.add(result.getHoverName().copy().append(" ×" + result.getCount()));
        for (var ingredient : recipe.ingredients()) {
            ItemStack[] items = ingredient.ingredient().getItems();
            // Each ingredient is named by its first matching item, or "?" when it matches none.
            Component name = items.length > 0 ? items[0].getHoverName() : Component.literal("?");
            lines.add(Component.literal("  " + ingredient.count() + "× ").append(name).withStyle(ChatFormatting.GRAY));
        }
        // Time is divided by 20.0 to turn ticks into seconds; e.g. 200 ticks shows as 10.0.
        lines.add(Component.translatable("gui.selrino.machine.cost", recipe.energy(), recipe.time() / 20.0)
                .withStyle(ChatFormatting.DARK_GRAY));
        lines.add(Component.translatable("gui.selrino.works.select_hint").withStyle(ChatFormatting.DARK_GRAY));
        g.renderComponentTooltip(font, lines, mouseX, mouseY);
        return true;
    }

    @Override
    protected Component slotHint(int menuIndex) {
        // Menu slots 0 and 1 are the two material inputs; later input slots get the base fuel hint
        // when they are the fuel slot.
        return menuIndex < 2 ? Component.translatable("gui.selrino.works.slot.material") : super.slotHint(menuIndex);
    }

    @Override
    protected boolean machineClicked(double mouseX, double mouseY) {
        int index = selector.clicked(leftPos, topPos, mouseX, mouseY, visible(), extra(0));
        if (index < 0) return false;
        press(MaterialWorksBlockEntity.BUTTON_RECIPE_BASE + index);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling over the list can also change the selection, and that choice is sent to the
        // server just as a click would be.
        int index = selector.scrolled(leftPos, topPos, mouseX, mouseY, scrollY, visible(), extra(0));
        if (index >= 0) {
            press(MaterialWorksBlockEntity.BUTTON_RECIPE_BASE + index);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
}
