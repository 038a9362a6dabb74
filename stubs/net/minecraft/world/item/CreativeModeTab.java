// Stand-in for Minecraft's CreativeModeTab: a creative inventory tab whose contents a generator fills when built.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.CommonHooks;

public class CreativeModeTab {
    static final ResourceLocation DEFAULT_BACKGROUND = createTextureLocation("items");

    private final Component displayName;
    final ResourceLocation backgroundTexture;
    private final Type type;
    private Collection<ItemStack> displayItems = ItemStackLinkedSet.createTypeAndComponentsSet();
    private Set<ItemStack> displayItemsSearchTab = ItemStackLinkedSet.createTypeAndComponentsSet();
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final int labelColor;
    private final int slotColor;
    public final List<ResourceLocation> tabsBefore;
    public final List<ResourceLocation> tabsAfter;
    private final ResourceLocation scrollerSpriteLocation;

    protected CreativeModeTab(Builder builder) {
        this.displayName = builder.displayName;
        this.type = builder.type;
        this.iconGenerator = builder.iconGenerator;
        this.displayItemsGenerator = builder.displayItemsGenerator;
        this.backgroundTexture = builder.backgroundTexture;
        this.labelColor = builder.labelColor;
        this.slotColor = builder.slotColor;
        this.tabsBefore = List.copyOf(builder.tabsBefore);
        // tabsAfter is always empty in this stub, because its builder has no way to add to it;
        // NeoForge's builder has withTabsAfter for that.
        this.tabsAfter = List.copyOf(builder.tabsAfter);
        this.scrollerSpriteLocation = builder.scrollerSpriteLocation;
    }

    public static ResourceLocation createTextureLocation(String name) {
        return ResourceLocation.withDefaultNamespace("textures/gui/container/creative_inventory/tab_" + name + ".png");
    }

    public static Builder builder() {
        return new Builder(Row.TOP, 0);
    }

    public Component getDisplayName() {
        return displayName;
    }

    public ResourceLocation getBackgroundTexture() {
        return backgroundTexture;
    }

    public Type getType() {
        return type;
    }

    /** Runs the generator (through NeoForge's hook, which lets BuildCreativeModeTabContentsEvent listeners edit it) and keeps the stacks. */
    public void buildContents(ItemDisplayParameters parameters) {
        ItemDisplayBuilder builder = new ItemDisplayBuilder(this);
        ResourceKey<CreativeModeTab> key = BuiltInRegistries.CREATIVE_MODE_TAB.getResourceKey(this)
                .orElseThrow(() -> new IllegalStateException("Unregistered creative tab: " + this));
        CommonHooks.onCreativeModeTabBuildContents(this, key, displayItemsGenerator, parameters, builder);
        this.displayItems = builder.tabContents;
        this.displayItemsSearchTab = builder.searchTabContents;
    }

    public Collection<ItemStack> getDisplayItems() {
        return displayItems;
    }

    public int getLabelColor() {
        return labelColor;
    }

    public ResourceLocation getScrollerSprite() {
        return scrollerSpriteLocation;
    }

    public static class Builder {
        private static final DisplayItemsGenerator EMPTY_GENERATOR = (parameters, output) -> {
        };
        private Component displayName = Component.empty();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = EMPTY_GENERATOR;
        private Type type = Type.CATEGORY;
        private ResourceLocation backgroundTexture = DEFAULT_BACKGROUND;
        private int labelColor = 0x404040;
        private int slotColor = 0x80FFFFFF;
        private final List<ResourceLocation> tabsBefore = new ArrayList<>();
        private final List<ResourceLocation> tabsAfter = new ArrayList<>();
        private ResourceLocation scrollerSpriteLocation = ResourceLocation.withDefaultNamespace("container/creative_inventory/scroller");

        /**
         * The row and column are ignored here, while the game keeps them on the tab to place it in
         * the creative screen.
         */
        public Builder(Row row, int column) {
        }

        public Builder title(Component title) {
            this.displayName = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            this.iconGenerator = icon;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator displayItemsGenerator) {
            this.displayItemsGenerator = displayItemsGenerator;
            return this;
        }

        protected Builder type(Type type) {
            this.type = type;
            return this;
        }

        public Builder backgroundTexture(ResourceLocation backgroundTexture) {
            this.backgroundTexture = backgroundTexture;
            return this;
        }

        public Builder withLabelColor(int labelColor) {
            this.labelColor = labelColor;
            return this;
        }

        public Builder withSlotColor(int slotColor) {
            this.slotColor = slotColor;
            return this;
        }

        @SafeVarargs
        public final Builder withTabsBefore(ResourceKey<CreativeModeTab>... tabs) {
            for (ResourceKey<CreativeModeTab> tab : tabs) {
                tabsBefore.add(tab.location());
            }
            return this;
        }

        public Builder withScrollBarSpriteLocation(ResourceLocation scrollerSpriteLocation) {
            this.scrollerSpriteLocation = scrollerSpriteLocation;
            return this;
        }

        /**
         * The game's build throws when a hotbar or inventory tab is given a display items
         * generator, but this stub builds any combination.
         */
        public CreativeModeTab build() {
            return new CreativeModeTab(this);
        }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public record ItemDisplayParameters(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {
    }

    public interface Output {
        void accept(ItemStack stack, TabVisibility tabVisibility);

        default void accept(ItemStack stack) {
            accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS);
        }

        default void accept(ItemLike item, TabVisibility tabVisibility) {
            accept(new ItemStack(item), tabVisibility);
        }

        default void accept(ItemLike item) {
            accept(new ItemStack(item), TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }

    public enum Row {
        TOP,
        BOTTOM
    }

    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS,
        PARENT_TAB_ONLY,
        SEARCH_TAB_ONLY
    }

    public enum Type {
        CATEGORY,
        INVENTORY,
        HOTBAR,
        SEARCH
    }

    static class ItemDisplayBuilder implements Output {
        public final Collection<ItemStack> tabContents = ItemStackLinkedSet.createTypeAndComponentsSet();
        public final Set<ItemStack> searchTabContents = ItemStackLinkedSet.createTypeAndComponentsSet();
        private final CreativeModeTab tab;

        public ItemDisplayBuilder(CreativeModeTab tab) {
            this.tab = tab;
        }

        @Override
        public void accept(ItemStack stack, TabVisibility tabVisibility) {
            if (stack.getCount() != 1) {
                throw new IllegalArgumentException("Stack size must be exactly 1");
            }
            boolean duplicate = tabContents.contains(stack) && tabVisibility != TabVisibility.SEARCH_TAB_ONLY;
            if (duplicate) {
                throw new IllegalStateException("Accidentally adding the same item stack twice "
                        + stack.getDisplayName().getString() + " to a Creative Mode Tab: " + tab.getDisplayName().getString());
            }
            // Every stack is added whatever its item's feature flags, while the game's builder
            // skips stacks whose item is not enabled by the feature flags it was built with.
            switch (tabVisibility) {
                case PARENT_AND_SEARCH_TABS -> {
                    tabContents.add(stack);
                    searchTabContents.add(stack);
                }
                case PARENT_TAB_ONLY -> tabContents.add(stack);
                case SEARCH_TAB_ONLY -> searchTabContents.add(stack);
            }
        }
    }
}
