/*
 * Draws and drives the ammo press panel: a button that toggles between pressing and recycling,
 * and, in press mode, a recipe list filtered by the casing in slot 0. The mode and the selected
 * recipe are read from extra(0) and extra(1) on every frame. Clicks and scrolls never change them
 * locally; they only send a button id through press(). visible() is shared by rendering, clicking
 * and scrolling, so all three see the same filtered indices, and each index points into the full
 * recipes() list. Recycle mode hides the list and shows a short text instead.
 */
package com.selrino.client.machine;

import com.selrino.ammo.AmmoClass;
import com.selrino.ammo.AmmoVariant;
import com.selrino.ammo.CaliberIndex;
import com.selrino.ammo.PressingRecipe;
import com.selrino.ammo.ProjectileItem;
import com.selrino.machine.AmmoPressBlockEntity;
import com.selrino.machine.MachineMenu;
import com.selrino.machine.PressMode;
import com.selrino.magazine.MagazineItem;
import com.selrino.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

/** 弹药冲压机界面：配方选择列表 + 模式开关按钮。 */
public class AmmoPressScreen extends MachineScreen {
    // 模式开关按钮：点按切换冲压 / 回收；图标 = 当前模式的产物
    public static final int MODE_X = 124, MODE_Y = 54;
    // 配方列表区左上角
    public static final int LIST_X = 70, LIST_Y = 15;

    /**
     * Shared by rendering, clicking, scrolling and hover checks; it is built with the list's
     * panel-relative corner and is given leftPos/topPos on each call.
     */
    private final RecipeSelector selector = new RecipeSelector(LIST_X, LIST_Y);

    public AmmoPressScreen(MachineMenu menu, Inventory inv, Component title) { super(menu, inv, title); }

    private PressMode mode() { return PressMode.byId(extra(0)); }
    private List<RecipeHolder<PressingRecipe>> recipes() {
        // With no client level the list is empty, so visible() yields no indices and the tooltip's
        // bounds check rejects any selection.
        return minecraft != null && minecraft.level != null ? CaliberIndex.recipes(minecraft.level) : List.of();
    }

    /** 当前可选配方下标：弹壳槽为空时全部可选，否则只留下接受该弹壳的配方。 */
    private List<Integer> visible() {
        List<RecipeHolder<PressingRecipe>> all = recipes();
        var casing = menu.getSlot(0).getItem();
        // Indices stay positions in the full recipes() list, so a click result can be sent as it
        // is and extra(1) can be compared against recipes().size(); the casing stack is read once,
        // so every predicate call tests the same stack.
        return RecipeSelector.visible(all.size(), i -> casing.isEmpty() || all.get(i).value().casing().test(casing));
    }

    /** 弹头槽中的物品决定显示的弹药变体。 */
    private AmmoVariant shownVariant() {
        return ProjectileItem.variantOf(menu.getSlot(2).getItem());
    }

    @Override
    protected void renderMachine(GuiGraphics g, int mx, int my) {
        // 当前模式开关（对齐 MODE_X/Y）
        boolean rec = mode() == PressMode.RECYCLE;
        boolean hov = inside(mx, my, MODE_X, MODE_Y, 20, 18);
        button(g, leftPos + MODE_X, topPos + MODE_Y, 20, 18, hov, false);
        // The icon shows the product of the current mode: scrap when recycling, a casing when
        // pressing.
        g.renderItem(new ItemStack(rec ? ModItems.CASING_SCRAP.get() : ModItems.PISTOL_CASING.get()),
                leftPos + MODE_X + 2, topPos + MODE_Y + 1);

        // Recycle mode returns before the list is drawn, so no rows, icons or selection appear
        // while recycling.
        if (rec) {
            g.drawWordWrap(font, Component.translatable("gui.selrino.press.recycle_short"),
                    leftPos + LIST_X, topPos + LIST_Y + 8, 50, 0xFFB8BEC6);
            return;
        }
        List<RecipeHolder<PressingRecipe>> all = recipes();
        AmmoVariant shown = shownVariant();
        // Row icons come from resultStack(shown), so swapping the projectile in slot 2 changes
        // every icon; names have their formatting codes stripped so they show as plain text.
        selector.render(g, font, leftPos, topPos, mx, my, visible(), extra(1),
                i -> all.get(i).value().resultStack(shown),
                i -> Component.literal(ChatFormatting.stripFormatting(
                        MagazineItem.ammoName(all.get(i).value().ammoId()).getString())),
                Component.translatable("gui.selrino.press.pick"));
    }

    @Override
    protected boolean renderMachineTooltip(GuiGraphics g, int mx, int my) {
        // 模式按钮
        if (inside(mx, my, MODE_X, MODE_Y, 20, 18)) {
            boolean rec = mode() == PressMode.RECYCLE;
            g.renderComponentTooltip(font, lines(
                            Component.translatable(rec ? "gui.selrino.press.mode.recycle"
                                    : "gui.selrino.press.mode.press"),
                            Component.translatable(rec ? "gui.selrino.press.recycle_hint"
                                    : "gui.selrino.press.press_hint"),
                            Component.translatable("gui.selrino.press.mode_click")),
                    mx, my);
            return true;
        }
        if (mode() != PressMode.PRESS) return false;
        int sel = extra(1);
        // 悬停在列表上时显示当前选中配方的详情
        if (selector.contains(leftPos, topPos, mx, my) && sel >= 0 && sel < recipes().size()) {
            PressingRecipe r = recipes().get(sel).value();
            g.renderComponentTooltip(font, lines(
                            MagazineItem.ammoName(r.ammoId()).copy().append(" ×" + r.resultCount()),
                            Component.translatable("gui.selrino.press.needs",
                                    r.casingCount(), r.powderCount(), r.projectileCount(), r.energy()),
                            Component.translatable("gui.selrino.press.variant_hint",
                                    Component.translatable(shownVariant().displayKey(
                                            AmmoClass.ofAmmoId(r.ammoId()).orElse(null)
                                                    == AmmoClass.SHOTGUN))),
                            Component.translatable("gui.selrino.press.browse_hint")),
                    mx, my);
            return true;
        }
        // 没有选中配方时提示无可用配方
        if (extra(1) < 0 && selector.contains(leftPos, topPos, mx, my)) {
            g.renderTooltip(font, Component.translatable("gui.selrino.press.no_recipe"), mx, my);
            return true;
        }
        return false;
    }

    @Override
    protected net.minecraft.network.chat.Component slotHint(int menuIndex) {
        return switch (menuIndex) {
            // Slot 0 takes casings while pressing but cartridges while recycling, so its hint
            // follows the live mode.
            case 0 -> Component.translatable(mode() == PressMode.RECYCLE
                    ? "gui.selrino.press.slot.cartridges"
                    : "gui.selrino.press.slot.casings");
            case 1 -> Component.translatable("gui.selrino.press.slot.powder");
            case 2 -> Component.translatable("gui.selrino.press.slot.projectile");
            default -> super.slotHint(menuIndex);
        };
    }

    @Override
    protected boolean machineClicked(double mx, double my) {
        // 模式开关：按钮 2 切换模式
        if (inside(mx, my, MODE_X, MODE_Y, 20, 18)) { press(AmmoPressBlockEntity.BUTTON_MODE); return true; }
        // 列表选择：可选集与渲染一致
        if (mode() == PressMode.PRESS) {
            // Only a non-negative row index is sent, encoded as an offset from BUTTON_RECIPE_BASE;
            // e.g. row 3 becomes BUTTON_RECIPE_BASE + 3.
            int r = selector.clicked(leftPos, topPos, mx, my, visible(), extra(1));
            if (r >= 0) { press(AmmoPressBlockEntity.BUTTON_RECIPE_BASE + r); return true; }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // 滚轮逐条切换配方；可选集与点击一致
        if (mode() == PressMode.PRESS) {
            // sy is the vertical wheel delta; the step starts from the current extra(1), and an
            // unhandled scroll falls through to the default handling.
            int r = selector.scrolled(leftPos, topPos, mx, my, sy, visible(), extra(1));
            if (r >= 0) { press(AmmoPressBlockEntity.BUTTON_RECIPE_BASE + r); return true; }
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }
}
