package com.selrino.compat;

import com.selrino.registry.ModItems;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Create-mod integration: when Create's {@code create:brass_ingot} is present, Create's brass
 * items stand in for ours.
 * <ul>
 *   <li>creative tabs drop our brass ingot and sheet;</li>
 *   <li>{@link EntityJoinLevelEvent} swaps our brass item entities in the world to Create's,
 *       keeping the count.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "selrino")
public final class CreateBrass {

    private static final ResourceLocation CREATE_INGOT = ResourceLocation.parse("create:brass_ingot");
    private static final ResourceLocation CREATE_SHEET = ResourceLocation.parse("create:brass_sheet");

    private CreateBrass() {}

    public static boolean active() {
        // Create must be loaded and must also register the ingot id. A null mod list counts as
        // inactive.
        return ModList.get() != null
                && ModList.get().isLoaded("create")
                && BuiltInRegistries.ITEM.containsKey(CREATE_INGOT);
    }

    /** Create's ingot when Create is present, otherwise our registered item. */
    public static Item ingot() {
        return active() ? BuiltInRegistries.ITEM.get(CREATE_INGOT) : ModItems.BRASS_INGOT.get();
    }

    /** Create's sheet when Create is present, otherwise our registered item. */
    public static Item sheet() {
        // The sheet id is checked on its own, so Create loaded without a brass sheet falls back to
        // our sheet.
        return active() && BuiltInRegistries.ITEM.containsKey(CREATE_SHEET)
                ? BuiltInRegistries.ITEM.get(CREATE_SHEET) : ModItems.BRASS_SHEET.get();
    }

    /** True when Create is active and the given stack is our brass ingot or sheet. */
    public static boolean replaced(ItemStack stack) {
        return active() && (stack.is(ModItems.BRASS_INGOT.get()) || stack.is(ModItems.BRASS_SHEET.get()));
    }

    /** The Create twin carrying the same count, or the stack untouched when nothing is replaced. */
    public static ItemStack swap(ItemStack stack) {
        if (!replaced(stack)) {
            return stack;
        }
        // A fresh stack keeps only the item and the count. Other data on the original stack is not
        // carried over.
        Item to = stack.is(ModItems.BRASS_INGOT.get()) ? ingot() : sheet();
        // If the lookup yields AIR, the original stack is kept instead of being replaced by an
        // empty one.
        return to == Items.AIR ? stack : new ItemStack(to, stack.getCount());
    }

    /**
     * HIGH priority swaps the item before normal-priority listeners see the entity.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only the server side swaps. Client-side item entities are left untouched.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof ItemEntity item)) {
            return;
        }
        if (replaced(item.getItem())) {
            item.setItem(swap(item.getItem()));
        }
    }

    /** Creative tabs: Create's item is already there, so drop ours. */
    @EventBusSubscriber(modid = "selrino", bus = EventBusSubscriber.Bus.MOD)
    public static final class Tabs {

        private Tabs() {}

        @SubscribeEvent
        public static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
            if (!active()) {
                return;
            }
            // Each item is removed only when it is found in the parent or search entries.
            for (Item item : new Item[] {ModItems.BRASS_INGOT.get(), ModItems.BRASS_SHEET.get()}) {
                ItemStack stack = new ItemStack(item);
                if (event.getParentEntries().stream().anyMatch(e -> ItemStack.isSameItem(e, stack))
                        || event.getSearchEntries().stream().anyMatch(e -> ItemStack.isSameItem(e, stack))) {
                    event.remove(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
                }
            }
        }
    }
}
