package com.selrino.compat.jei;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.FeedType;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.selrino.ammo.AmmoClass;
import com.selrino.magazine.MagazineContents;
import com.selrino.magazine.MagazineForm;
import com.selrino.magazine.MagazineItem;
import com.selrino.magazine.MagazineSizes;
import com.selrino.magazine.MagazineSpec;
import com.selrino.magazine.Speedloaders;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableStatic;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * JEI guide showing how magazines, ammo belts and speedloaders are made and
 * filled. The entries are built from the loaded gun pack.
 */
public final class MagazineGuideCategory implements IRecipeCategory<MagazineGuideCategory.Guide> {

    public static final RecipeType<Guide> TYPE =
            RecipeType.create("selrino", "magazine_guide", Guide.class);

    public enum Kind { MAGAZINE, BELT, SPEEDLOADER }

    /** A bucket plus every gun that feeds it; {@code form} keeps differently formed magazines apart. */
    public record Guide(Kind kind, ResourceLocation ammoId, int size, List<ResourceLocation> guns, String form) {
        /**
         * For belts and speedloaders, which carry no form. magazine() then gets no form from byId
         * and passes null.
         */
        public Guide(Kind kind, ResourceLocation ammoId, int size, List<ResourceLocation> guns) {
            this(kind, ammoId, size, guns, "");
        }

        public MagazineContents magazine(int rounds) {
            return new MagazineContents(ammoId, size, rounds)
                    .withForm(MagazineForm.byId(form).orElse(null));
        }

        public boolean belt() {
            return kind == Kind.BELT;
        }
    }

    private final IDrawable icon;
    private final IDrawableStatic arrow;
    private final IDrawableStatic slot;

    public MagazineGuideCategory(IGuiHelper gui) {
        this.icon = gui.createDrawableItemStack(MagazineItem.create(
                new MagazineContents(AmmoClass.PISTOL.ammoId(), 15, 15)));
        this.arrow = gui.getRecipeArrow();
        this.slot = gui.getSlotDrawable();
    }

    /** Collects every magazine, belt and speedloader bucket from the loaded guns. */
    public static List<Guide> guides() {
        // One guide per magazine type (caliber + capacity + form). Guns that
        // share a magazine collapse into a single entry listing every such
        // gun; exempt guns are left out.
        Map<String, List<ResourceLocation>> byMagazine = new LinkedHashMap<>();
        Map<String, Guide> keys = new LinkedHashMap<>();
        // Iteration follows the gun index. The LinkedHashMaps keep that order for the guides, and
        // for the guns within each guide.
        for (Map.Entry<ResourceLocation, CommonGunIndex> e : TimelessAPI.getAllCommonGunIndex()) {
            GunData data = e.getValue().getGunData();
            if (MagazineSpec.isExempt(e.getKey())) {
                continue;
            }
            // Only detachable-magazine guns count: non-magazine feed, infinite reload or a
            // capacity of 0 or 1 gives no magazine guide.
            if (data.getReloadData().getType() != FeedType.MAGAZINE
                    || data.getReloadData().isInfinite() || data.getAmmoAmount() <= 1) {
                continue;
            }
            // Capacity comes from MagazineSizes, so it can differ from the gun's own ammo amount.
            int size = MagazineSizes.sizeFor(data.getAmmoId(), e.getKey(), data.getAmmoAmount());
            // the form a magazine for this gun gets
            String form = MagazineForm.applyGunForm(new MagazineContents(data.getAmmoId(), size, 0), e.getKey())
                    .form();
            // Caliber, capacity and form together make the key. Two guns with the same ammo id,
            // size 30 and form share one key and end up in one guide.
            String key = data.getAmmoId() + "#" + size + "#" + form;
            byMagazine.computeIfAbsent(key, k -> new ArrayList<>()).add(e.getKey());
            keys.putIfAbsent(key, new Guide(Kind.MAGAZINE, data.getAmmoId(), size, List.of(), form));
        }
        List<Guide> out = new ArrayList<>();
        keys.forEach((k, g) -> out.add(new Guide(Kind.MAGAZINE, g.ammoId(), g.size(), byMagazine.get(k), g.form())));
        // One belt guide per belt caliber, listing the belt guns that fire it.
        for (ResourceLocation caliber : com.selrino.magazine.BeltFeed.calibers()) {
            List<ResourceLocation> guns = new ArrayList<>();
            for (Map.Entry<ResourceLocation, CommonGunIndex> e : TimelessAPI.getAllCommonGunIndex()) {
                if (com.selrino.magazine.BeltFeed.isBeltGun(e.getKey())
                        && e.getValue().getGunData().getAmmoId().equals(caliber)) {
                    guns.add(e.getKey());
                }
            }
            out.add(new Guide(Kind.BELT, caliber, com.selrino.magazine.BeltFeed.capacity(), guns));
        }
        // Speedloader buckets, grouped by caliber and capacity like magazines.
        Map<String, List<ResourceLocation>> bySpeed = new LinkedHashMap<>();
        Map<String, Guide> speedKeys = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, CommonGunIndex> e : TimelessAPI.getAllCommonGunIndex()) {
            if (!Speedloaders.isSpeedloaderGun(e.getKey())) continue;
            GunData data = e.getValue().getGunData();
            // The key uses the raw ammo amount while the size is clamped to at least 1. An amount
            // of 0 therefore gets its own bucket with size 1.
            String key = data.getAmmoId() + "#" + data.getAmmoAmount();
            bySpeed.computeIfAbsent(key, k -> new ArrayList<>()).add(e.getKey());
            speedKeys.putIfAbsent(key, new Guide(Kind.SPEEDLOADER, data.getAmmoId(),
                    Math.max(1, data.getAmmoAmount()), List.of()));
        }
        speedKeys.forEach((k, g) -> out.add(new Guide(Kind.SPEEDLOADER, g.ammoId(), g.size(), bySpeed.get(k))));
        return out;
    }

    @Override
    public RecipeType<Guide> getRecipeType() {
        return TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("jei.selrino.magazine_guide");
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public int getWidth() {
        return 178;
    }

    @Override
    public int getHeight() {
        return 94;
    }

    private static net.minecraft.world.item.ItemStack ammo(ResourceLocation id, int count) {
        // The stack is built with count 1 and then recounted, so the displayed count is whatever
        // the caller passes.
        return com.tacz.guns.api.item.builder.AmmoItemBuilder.create().setId(id).setCount(1).build()
                .copyWithCount(count);
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder b, Guide guide, IFocusGroup focuses) {
        // Every gun that feeds this bucket, shown together in one catalyst
        // slot; a hover cycles through the list.
        List<net.minecraft.world.item.ItemStack> guns = guide.guns().stream()
                .map(id -> GunItemBuilder.create().setId(id).setAmmoCount(0).build())
                .toList();

        if (guide.belt()) {
            // (1) leather + iron ingot + brass ingot -> empty belt
            // (2) belt + ammo + coal                 -> full belt
            net.minecraft.world.item.ItemStack empty = com.selrino.magazine.AmmoBeltItem.empty();
            // The fill step's input is a belt already tied to this caliber with 0 rounds, not the
            // caliber-less empty belt from step 1.
            net.minecraft.world.item.ItemStack started = com.selrino.magazine.AmmoBeltItem.create(guide.ammoId(), 0);
            net.minecraft.world.item.ItemStack full = com.selrino.magazine.AmmoBeltItem.create(guide.ammoId(), guide.size());
            // craft the empty belt
            in(b, 14, 4, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.LEATHER));
            in(b, 32, 4, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.IRON_INGOT));
            in(b, 50, 4, new net.minecraft.world.item.ItemStack(com.selrino.compat.CreateBrass.ingot()));
            out(b, 4, empty);
            // fill
            in(b, 14, 26, started);
            // The ammo stack is capped at 64; a belt of 100 rounds shows 64.
            in(b, 32, 26, ammo(guide.ammoId(), Math.min(guide.size(), 64)));
            in(b, 50, 26, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.COAL));
            out(b, 26, full);
            // the guns that take this belt, as a catalyst slot
            if (!guns.isEmpty()) {
                // The -1, -1 offset places the 18 px slot frame around the 16 px item.
                b.addSlot(RecipeIngredientRole.CATALYST, 14, 48).setBackground(slot, -1, -1).addItemStacks(guns);
            }
            return; // the belt has no bench-gun step
        }

        boolean speed = guide.kind() == Kind.SPEEDLOADER;
        // Speedloaders are built straight from caliber and size with no form. Magazines go through
        // guide.magazine, which carries the form.
        net.minecraft.world.item.ItemStack emptyMag = speed
                ? com.selrino.magazine.SpeedloaderItem.create(new MagazineContents(guide.ammoId(), guide.size(), 0))
                : MagazineItem.create(guide.magazine(0));
        net.minecraft.world.item.ItemStack fullMag = speed
                ? com.selrino.magazine.SpeedloaderItem.create(new MagazineContents(guide.ammoId(), guide.size(), guide.size()))
                : MagazineItem.create(guide.magazine(guide.size()));
        // (1) ingots -> magazine blank
        in(b, 14, 4, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.IRON_INGOT));
        in(b, 32, 4, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.IRON_INGOT));
        in(b, 50, 4, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.COPPER_INGOT));
        out(b, 4, new net.minecraft.world.item.ItemStack(com.selrino.registry.ModItems.MAGAZINE_BLANK.get()));
        // (2) blank + gun -> empty magazine
        in(b, 14, 26, new net.minecraft.world.item.ItemStack(com.selrino.registry.ModItems.MAGAZINE_BLANK.get()));
        if (!guns.isEmpty()) {
            b.addSlot(RecipeIngredientRole.CATALYST, 32, 26).setBackground(slot, -1, -1).addItemStacks(guns);
        }
        out(b, 26, emptyMag);
        // (3) empty magazine + ammo + coal -> filled
        in(b, 14, 48, emptyMag);
        in(b, 32, 48, ammo(guide.ammoId(), guide.size()));
        in(b, 50, 48, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.COAL));
        out(b, 48, fullMag);
    }

    /** An input slot with the standard slot background. */
    private void in(IRecipeLayoutBuilder b, int x, int y, net.minecraft.world.item.ItemStack stack) {
        b.addSlot(RecipeIngredientRole.INPUT, x, y).setBackground(slot, -1, -1).addItemStack(stack);
    }

    private void out(IRecipeLayoutBuilder b, int y, net.minecraft.world.item.ItemStack stack) {
        b.addSlot(RecipeIngredientRole.OUTPUT, 104, y).setBackground(slot, -1, -1).addItemStack(stack);
    }

    @Override
    public void draw(Guide guide, IRecipeSlotsView slots, net.minecraft.client.gui.GuiGraphics g,
                     double mouseX, double mouseY) {
        Font font = Minecraft.getInstance().font;
        int grey = 0xFF505050;
        // Step numbers and arrows; rows sit on the 22-pixel item pitch: 4 / 26 / 48.
        String[] steps = {"1", "2", "3"};
        // The belt has two steps, the others three. Both loops below run over rows, so steps and
        // where are only read up to rows.length.
        int[] rows = guide.belt() ? new int[] {4, 26} : new int[] {4, 26, 48};
        for (int i = 0; i < rows.length; i++) {
            g.drawString(font, steps[i], 3, rows[i] + 4, 0xFF8A6A2E, false);
            arrow.draw(g, 74, rows[i]);
        }
        // Where each step is done, drawn right of the output slots.
        String[] where = guide.belt()
                // the belt skips the gun step
                ? new String[] {"jei.selrino.guide.workbench",
                                "jei.selrino.guide.loader"}
                : new String[] {"jei.selrino.guide.workbench",
                                "jei.selrino.guide.workbench_gun",
                                "jei.selrino.guide.loader"};
        for (int i = 0; i < rows.length; i++) {
            small(g, font, Component.translatable(where[i]), 124, rows[i] + 5, grey);
        }
        // A closing note at 75% scale, wrapped to at most three lines. Belts
        // have no third step, so their note sits in that free row, right of
        // the gun slot.
        Component last = guide.belt()
                ? Component.translatable("jei.selrino.guide.belt")
                : Component.translatable(guide.kind() == Kind.SPEEDLOADER
                        ? "jei.selrino.guide.speedloader_reload"
                        : "jei.selrino.guide.reload");
        // Belts put the note in the free third row, right of the gun slot at x=14. The others put
        // it below the third row.
        int y = guide.belt() ? 48 : 70;
        int x = guide.belt() ? 34 : 3;
        // wrap width in unscaled units so the 75% text fills the width left from x
        List<FormattedCharSequence> lines = font.split(last, (getWidth() - x) * 4 / 3);
        // Lines beyond the third are dropped. Spaced 8 px apart from y=70, the third starts at 86,
        // inside the 94 px height.
        for (int i = 0; i < Math.min(3, lines.size()); i++) {
            // Push and pop keep the translate and scale from reaching later drawing.
            g.pose().pushPose();
            g.pose().translate(x, y + i * 8, 0);
            g.pose().scale(0.75F, 0.75F, 1);
            g.drawString(font, lines.get(i), 0, 0, grey, false);
            g.pose().popPose();
        }
    }

    /** Draws text at 75% scale. */
    private static void small(net.minecraft.client.gui.GuiGraphics g, Font font, Component text,
                              int x, int y, int color) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(0.75F, 0.75F, 1);
        g.drawString(font, text, 0, 0, color, false);
        g.pose().popPose();
    }
}
