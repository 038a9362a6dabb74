/*
 * Connects the mod's machines to JEI so players can browse their recipes. JEI calls
 * registerCategories, then registerRecipes, then registerRecipeCatalysts, and later
 * onRuntimeAvailable. The recipes come from the client level's recipe manager, plus generated
 * magazine entries and guide pages. Text-only info pages are added for items that have no recipe
 * view. Each machine category extends Base, which shares a fixed 150x44 layout, an item icon, the
 * recipe arrow and an energy/time footer. The four RecipeType constants are the keys that tie each
 * category's getRecipeType to the matching addRecipes and addRecipeCatalyst calls.
 */
package com.selrino.compat.jei;

import com.selrino.SelriNo;
import com.selrino.ammo.AmmoVariant;
import com.selrino.ammo.CasingItem;
import com.selrino.ammo.PressingRecipe;
import com.selrino.compat.CreateBrass;
import com.selrino.compat.NoExtendedMags;
import com.selrino.machine.ChipFabRecipe;
import com.selrino.machine.ChipFabStages;
import com.selrino.machine.MagazineMaking;
import com.selrino.machine.ProcessingRecipe;
import com.selrino.machine.TumblingRecipe;
import com.selrino.magazine.MagazineItem;
import com.selrino.registry.ModItems;
import com.selrino.registry.ModRecipes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableStatic;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.registries.DeferredItem;

@JeiPlugin
public class TmJeiPlugin implements IModPlugin
{
    /**
     * Each constant must be the one returned by its category's getRecipeType and used when adding
     * recipes, or the recipes and their category won't be linked.
     */
    public static final RecipeType<RecipeHolder<PressingRecipe>> PRESSING =
            RecipeType.createRecipeHolderType(SelriNo.id("pressing"));
    public static final RecipeType<RecipeHolder<ProcessingRecipe>> PROCESSING =
            RecipeType.createRecipeHolderType(SelriNo.id("processing"));
    public static final RecipeType<RecipeHolder<ChipFabRecipe>> CHIP_FAB =
            RecipeType.createRecipeHolderType(SelriNo.id("chip_fab"));
    public static final RecipeType<RecipeHolder<TumblingRecipe>> TUMBLING =
            RecipeType.createRecipeHolderType(SelriNo.id("tumbling"));

    /** live JEI runtime, set once JEI makes it available */
    public static volatile IJeiRuntime runtime;

    @Override
    public ResourceLocation getPluginUid()
    {
        return SelriNo.id("jei");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration reg)
    {
        // One gui helper builds the icon and arrow drawables for every category.
        IGuiHelper gui = reg.getJeiHelpers().getGuiHelper();
        // Five categories are registered, and each one's getRecipeType must match a type that
        // registerRecipes fills.
        reg.addRecipeCategories(new PressingCategory(gui),
                new ProcessingCategory(gui),
                new ChipFabCategory(gui), new TumblingCategory(gui),
                new MagazineGuideCategory(gui));
    }

    @Override
    public void registerRecipes(IRecipeRegistration reg)
    {
        ClientLevel level = Minecraft.getInstance().level;
        // Recipes are read from the client level, so with no level loaded this returns early and
        // registers nothing, not even the info pages further down.
        if (level == null)
        {
            return;
        }
        RecipeManager rm = level.getRecipeManager();
        reg.addRecipes(PRESSING, rm.getAllRecipesFor(ModRecipes.PRESSING_TYPE.get()));
        reg.addRecipes(PROCESSING, rm.getAllRecipesFor(ModRecipes.PROCESSING_TYPE.get()));
        // Generated magazine entries go into the same PROCESSING category as the data-driven
        // recipes, so they are drawn by ProcessingCategory.
        reg.addRecipes(PROCESSING, MagazineMaking.magazines(level));
        reg.addRecipes(CHIP_FAB, rm.getAllRecipesFor(ModRecipes.CHIP_FAB_TYPE.get()));
        // info pages for items without their own recipe view
        reg.addIngredientInfo(new ItemStack(ModItems.MICROCHIP.get()), VanillaTypes.ITEM_STACK,
                Component.translatable("jei.selrino.info.microchip"));
        reg.addRecipes(TUMBLING, rm.getAllRecipesFor(ModRecipes.TUMBLING_TYPE.get()));
        // All six fired casings share one info text key.
        for (DeferredItem<CasingItem> fired : List.of(ModItems.FIRED_PISTOL_CASING,
                ModItems.FIRED_RIFLE_CASING, ModItems.FIRED_SHOTGUN_HULL, ModItems.FIRED_SNIPER_CASING,
                ModItems.FIRED_GRENADE_CASING, ModItems.FIRED_P90_CASING))
        {
            reg.addIngredientInfo(new ItemStack(fired.get()), VanillaTypes.ITEM_STACK,
                    Component.translatable("jei.selrino.info.fired"));
        }
        reg.addIngredientInfo(new ItemStack(ModItems.CASING_SCRAP.get()), VanillaTypes.ITEM_STACK,
                Component.translatable("jei.selrino.info.scrap"));
        // magazine guide pages
        reg.addRecipes(MagazineGuideCategory.TYPE, MagazineGuideCategory.guides());
        // The blank magazine and the loader share the magazine info text with the guide magazines
        // below.
        for (DeferredItem<? extends Item> item : List.of(ModItems.MAGAZINE_BLANK, ModItems.MAGAZINE_LOADER))
        {
            reg.addIngredientInfo(new ItemStack(item.get()), VanillaTypes.ITEM_STACK,
                    Component.translatable("jei.selrino.info.magazine"));
        }
        // info page for every magazine shown in the guides
        reg.addIngredientInfo(MagazineGuideCategory.guides().stream()
                .filter(g -> g.kind() == MagazineGuideCategory.Kind.MAGAZINE)
                .map(g -> MagazineItem.create(g.magazine(0))).toList(), VanillaTypes.ITEM_STACK,
                Component.translatable("jei.selrino.info.magazine"));
        reg.addIngredientInfo(new ItemStack(ModItems.AMMO_BELT.get()), VanillaTypes.ITEM_STACK,
                Component.translatable("jei.selrino.info.belt"));
        reg.addIngredientInfo(new ItemStack(ModItems.SPEEDLOADER.get()), VanillaTypes.ITEM_STACK,
                Component.translatable("jei.selrino.info.speedloader"));
        reg.addIngredientInfo(new ItemStack(ModItems.TRACER_POWDER.get()), VanillaTypes.ITEM_STACK,
                Component.translatable("jei.selrino.info.tracer_powder"));
        reg.addIngredientInfo(new ItemStack(ModItems.CASING_BOX.get()), VanillaTypes.ITEM_STACK,
                Component.translatable("jei.selrino.info.casing_box"));
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration reg)
    {
        // Catalysts are the items JEI shows as the place where each category's recipes are made;
        // the magazine guide has two, the loader and the crafting table.
        reg.addRecipeCatalyst(new ItemStack(ModItems.AMMO_PRESS.get()), PRESSING);
        reg.addRecipeCatalyst(new ItemStack(ModItems.MATERIAL_WORKS.get()), PROCESSING);
        reg.addRecipeCatalyst(new ItemStack(ModItems.CHIP_FAB.get()), CHIP_FAB);
        reg.addRecipeCatalyst(new ItemStack(ModItems.CASE_TUMBLER.get()), TUMBLING);
        reg.addRecipeCatalyst(new ItemStack(ModItems.MAGAZINE_LOADER.get()), MagazineGuideCategory.TYPE);
        reg.addRecipeCatalyst(new ItemStack(Items.CRAFTING_TABLE), MagazineGuideCategory.TYPE);
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime)
    {
        // The runtime is stored before any hiding, so code that reads this field sees it as soon
        // as JEI provides it; volatile makes the write visible to other threads.
        runtime = jeiRuntime;
        // When CreateBrass reports active, the mod's own brass ingot and sheet are taken out of
        // JEI's ingredient list; this only hides them in JEI.
        if (CreateBrass.active())
        {
            jeiRuntime.getIngredientManager().removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK,
                    List.of(new ItemStack(ModItems.BRASS_INGOT.get()),
                            new ItemStack(ModItems.BRASS_SHEET.get())));
        }
        // hide extended magazines when they are disabled
        if (NoExtendedMags.enabled())
        {
            // Every item stack JEI knows is scanned and only those that isExtendedMag accepts are
            // kept.
            List<ItemStack> ext = jeiRuntime.getIngredientManager()
                    .getAllIngredients(VanillaTypes.ITEM_STACK).stream()
                    .filter(NoExtendedMags::isExtendedMag).toList();
            // The removal call is skipped when no extended magazine was found.
            if (!ext.isEmpty())
            {
                jeiRuntime.getIngredientManager().removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK, ext);
            }
        }
    }

    /**
     * Shared base for the machine categories: it holds the icon and arrow and draws the common
     * footer; subclasses supply the type, title, slots and any extra text.
     */
    private static abstract class Base<T> implements IRecipeCategory<T>
    {
        protected final IDrawable icon;
        protected final IDrawableStatic arrow;

        Base(IGuiHelper gui, ItemStack icon)
        {
            // The icon is a drawable of the machine's own item, passed in by each subclass.
            this.icon = gui.createDrawableItemStack(icon);
            this.arrow = gui.getRecipeArrow();
        }

        @Override
        public IDrawable getIcon()
        {
            return icon;
        }

        @Override
        public int getWidth()
        {
            // Every slot sits at y 6, every output at x 120 or below, and text lines at y 24 and
            // 34, so all of it fits inside this 150 wide area.
            return 150;
        }

        @Override
        public int getHeight()
        {
            // A height of 44 leaves room for the slot row, an optional text line at y 24 and the
            // footer at y 34.
            return 44;
        }

        protected void footer(GuiGraphics g, int energy, int time)
        {
            // The arrow sits at x 78 between the inputs and the outputs; ChipFabCategory's tooltip
            // hit box uses the same position.
            arrow.draw(g, 78, 6);
            // Time is in ticks and is divided by 20.0 to show seconds, so 200 ticks shows as 10.0;
            // the colour is opaque ARGB grey, and false turns off the text shadow.
            g.drawString(Minecraft.getInstance().font,
                    Component.translatable("gui.selrino.machine.cost", energy, time / 20.0), 0, 34, 0xFF505050,
                    false);
        }

        static List<ItemStack> withCount(Ingredient ing, int count)
        {
            // Each item the ingredient matches becomes one stack with the required count, so the
            // slot cycles through the alternatives; an ingredient matching two items with count 3
            // gives two stacks of 3, and an ingredient with no items gives an empty slot.
            return Arrays.stream(ing.getItems()).map(s -> s.copyWithCount(count)).toList();
        }
    }

    static final class PressingCategory extends Base<RecipeHolder<PressingRecipe>>
    {
        PressingCategory(IGuiHelper gui)
        {
            // The ammo press item serves as the category icon.
            super(gui, new ItemStack(ModItems.AMMO_PRESS.get()));
        }

        @Override
        public RecipeType<RecipeHolder<PressingRecipe>> getRecipeType()
        {
            return PRESSING;
        }

        @Override
        public Component getTitle()
        {
            return Component.translatable("block.selrino.ammo_press");
        }

        @Override
        public void setRecipe(IRecipeLayoutBuilder b, RecipeHolder<PressingRecipe> holder, IFocusGroup focuses)
        {
            PressingRecipe r = holder.value();
            // Input slots are 18 pixels apart: casing at x 1, powder at 19, projectile at 37.
            b.addSlot(RecipeIngredientRole.INPUT, 1, 6)
                    .addItemStacks(withCount(r.casing(), r.casingCount()));
            // Powder and projectile slots are added only when their counts are above zero; the
            // slots keep fixed positions, so a missing powder slot leaves a gap and the projectile
            // does not shift left.
            if (r.powderCount() > 0)
            {
                b.addSlot(RecipeIngredientRole.INPUT, 19, 6)
                        .addItemStacks(withCount(PressingRecipe.POWDER, r.powderCount()));
            }
            if (r.projectileCount() > 0)
            {
                b.addSlot(RecipeIngredientRole.INPUT, 37, 6)
                        .addItemStacks(withCount(r.projectile(), r.projectileCount()));
            }
            // The single output slot cycles through one result stack for each AmmoVariant the
            // recipe allows; if it allows none, the slot is empty.
            b.addSlot(RecipeIngredientRole.OUTPUT, 120, 6)
                    .addItemStacks(Arrays.stream(AmmoVariant.values()).filter(r::allows).map(r::resultStack).toList());
        }

        @Override
        public void draw(RecipeHolder<PressingRecipe> holder, IRecipeSlotsView slots, GuiGraphics g, double mx,
                         double my)
        {
            // The footer shows this recipe's energy and time.
            footer(g, holder.value().energy(), holder.value().time());
        }
    }

    static final class ProcessingCategory extends Base<RecipeHolder<ProcessingRecipe>>
    {
        ProcessingCategory(IGuiHelper gui)
        {
            super(gui, new ItemStack(ModItems.MATERIAL_WORKS.get()));
        }

        @Override
        public RecipeType<RecipeHolder<ProcessingRecipe>> getRecipeType()
        {
            return PROCESSING;
        }

        @Override
        public Component getTitle()
        {
            return Component.translatable("block.selrino.material_works");
        }

        @Override
        public void setRecipe(IRecipeLayoutBuilder b, RecipeHolder<ProcessingRecipe> holder, IFocusGroup focuses)
        {
            ProcessingRecipe r = holder.value();
            // Inputs run left to right from x 1 in steps of 18, so three ingredients sit at x 1,
            // 19 and 37.
            int x = 1;
            for (SizedIngredient ing : r.ingredients())
            {
                b.addSlot(RecipeIngredientRole.INPUT, x, 6)
                        .addItemStacks(withCount(ing.ingredient(), ing.count()));
                x += 18;
            }
            // Only one output is shown, taken from resultStack.
            b.addSlot(RecipeIngredientRole.OUTPUT, 120, 6).addItemStack(r.resultStack());
        }

        @Override
        public void draw(RecipeHolder<ProcessingRecipe> holder, IRecipeSlotsView slots, GuiGraphics g, double mx,
                         double my)
        {
            footer(g, holder.value().energy(), holder.value().time());
        }
    }

    static final class ChipFabCategory extends Base<RecipeHolder<ChipFabRecipe>>
    {
        ChipFabCategory(IGuiHelper gui)
        {
            super(gui, new ItemStack(ModItems.CHIP_FAB.get()));
        }

        @Override
        public RecipeType<RecipeHolder<ChipFabRecipe>> getRecipeType()
        {
            return CHIP_FAB;
        }

        @Override
        public Component getTitle()
        {
            return Component.translatable("block.selrino.chip_fab");
        }

        @Override
        public void setRecipe(IRecipeLayoutBuilder b, RecipeHolder<ChipFabRecipe> holder, IFocusGroup focuses)
        {
            ChipFabRecipe r = holder.value();
            int x = 1;
            for (SizedIngredient ing : r.ingredients())
            {
                b.addSlot(RecipeIngredientRole.INPUT, x, 6)
                        .addItemStacks(withCount(ing.ingredient(), ing.count()));
                x += 18;
            }
            // The result is copied so that JEI gets its own stack and not the one stored in the
            // recipe.
            b.addSlot(RecipeIngredientRole.OUTPUT, 120, 6).addItemStack(r.result().copy());
        }

        @Override
        public void draw(RecipeHolder<ChipFabRecipe> holder, IRecipeSlotsView slots, GuiGraphics g, double mx,
                         double my)
        {
            footer(g, holder.value().energy(), holder.value().time());
            // The stages line at y 24 sits above the footer, and getTooltipStrings uses the same
            // band (y 24 to 32) as a hover area.
            g.drawString(Minecraft.getInstance().font,
                    Component.translatable("jei.selrino.chipfab.stages", ChipFabStages.COUNT), 0, 24, 0xFF305A8E,
                    false);
        }

        @Override
        public List<Component> getTooltipStrings(RecipeHolder<ChipFabRecipe> holder, IRecipeSlotsView slots, double mx,
                                                 double my)
        {
            // the process arrow (78..102 x) and the stages line
            if (!((mx >= 78 && mx < 102 && my >= 6 && my < 22) || (my >= 24 && my < 33)))
            {
                // An empty list means no tooltip when the mouse is not over the arrow or the
                // stages line.
                return List.of();
            }
            List<Component> lines = new ArrayList<>();
            // The tooltip starts with a heading line, followed by one grey line for each stage.
            lines.add(Component.translatable("gui.selrino.chipfab.process"));
            // The same COUNT is passed to the stages text in draw, so the count shown and the
            // lines listed agree.
            for (int i = 0; i < ChipFabStages.COUNT; i++)
            {
                // Because 1 + i is added as numbers before the text is joined, stage 0 is labelled
                // "1. ", stage 1 "2. ", and so on.
                lines.add(Component.literal(1 + i + ". ")
                        .append(Component.translatable(ChipFabStages.translationKey(i)))
                        .withStyle(ChatFormatting.GRAY));
            }
            return lines;
        }
    }

    static final class TumblingCategory extends Base<RecipeHolder<TumblingRecipe>>
    {
        TumblingCategory(IGuiHelper gui)
        {
            // The case tumbler item serves as the category icon.
            super(gui, new ItemStack(ModItems.CASE_TUMBLER.get()));
        }

        @Override
        public RecipeType<RecipeHolder<TumblingRecipe>> getRecipeType()
        {
            return TUMBLING;
        }

        @Override
        public Component getTitle()
        {
            return Component.translatable("block.selrino.case_tumbler");
        }

        @Override
        public void setRecipe(IRecipeLayoutBuilder b, RecipeHolder<TumblingRecipe> holder, IFocusGroup focuses)
        {
            TumblingRecipe r = holder.value();
            // The input shows the whole batch, so a batch of 8 displays 8 of each matching item.
            b.addSlot(RecipeIngredientRole.INPUT, 1, 6).addItemStacks(withCount(r.input(), r.batch()));
            // Sand is shown in the catalyst role, not as an input that the recipe uses up.
            b.addSlot(RecipeIngredientRole.CATALYST, 19, 6).addItemStack(new ItemStack(Items.SAND));
            // The output count is the result's own count times the batch, so a result of 2 with a
            // batch of 8 shows 16.
            b.addSlot(RecipeIngredientRole.OUTPUT, 102, 6)
                    .addItemStack(r.result().copyWithCount(r.result().getCount() * r.batch()));
            // Casing scrap is shown as a second output next to the cleaned result; the chance of
            // cracking is printed below.
            b.addSlot(RecipeIngredientRole.OUTPUT, 120, 6).addItemStack(new ItemStack(ModItems.CASING_SCRAP.get()));
        }

        @Override
        public void draw(RecipeHolder<TumblingRecipe> holder, IRecipeSlotsView slots, GuiGraphics g, double mx,
                         double my)
        {
            footer(g, holder.value().energy(), holder.value().time());
            // The crack chance is a fraction turned into a whole percent, so 0.125 becomes 12.5
            // and Math.round gives 13.
            g.drawString(Minecraft.getInstance().font,
                    Component.translatable("jei.selrino.crack",
                            Math.round(holder.value().crackChance() * 100.0F)),
                    0, 24, 0xFF8E221C, false);
        }
    }
}
