// Stand-in for NeoForge's CommonHooks: game-side hooks NeoForge adds (here: building creative tab contents).
package net.neoforged.neoforge.common;

import it.unimi.dsi.fastutil.Hash;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.util.InsertableLinkedOpenCustomHashSet;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;

public class CommonHooks {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> FORGE_ATTRIBUTES = new HashMap<>();

    /** The default attributes of modded entity types, as EntityAttributeCreationEvent registered them. */
    public static Map<EntityType<? extends LivingEntity>, AttributeSupplier> getAttributesView() {
        return Collections.unmodifiableMap(FORGE_ATTRIBUTES);
    }

    /** Posts EntityAttributeCreationEvent on the mod buses (the loader calls this after registration). */
    public static void modifyAttributes() {
        // This posts only EntityAttributeCreationEvent, while NeoForge's method then also posts
        // EntityAttributeModificationEvent and stores the modified suppliers.
        ModLoader.postEvent(new EntityAttributeCreationEvent(FORGE_ATTRIBUTES));
    }

    /** Same item and same components count as one entry (vanilla's ItemStackLinkedSet.TYPE_AND_TAG). */
    private static final Hash.Strategy<ItemStack> TYPE_AND_TAG = new Hash.Strategy<>() {
        @Override
        public int hashCode(ItemStack stack) {
            // The hash uses only the item, while vanilla's also mixes in components. Equal stacks
            // still match because equals compares components.
            return stack == null ? 0 : System.identityHashCode(stack.getItem());
        }

        @Override
        public boolean equals(ItemStack a, ItemStack b) {
            return a == b || a != null && b != null && a.isEmpty() == b.isEmpty() && ItemStack.isSameItemSameComponents(a, b);
        }
    };

    /**
     * Runs the tab's own generator into ordered parent/search entry sets, posts BuildCreativeModeTabContentsEvent on
     * the mod buses, then hands every entry to the output.
     */
    public static void onCreativeModeTabBuildContents(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey, CreativeModeTab.DisplayItemsGenerator originalGenerator,
            CreativeModeTab.ItemDisplayParameters params, CreativeModeTab.Output output) {
        InsertableLinkedOpenCustomHashSet<ItemStack> parentEntries = new InsertableLinkedOpenCustomHashSet<>(TYPE_AND_TAG);
        InsertableLinkedOpenCustomHashSet<ItemStack> searchEntries = new InsertableLinkedOpenCustomHashSet<>(TYPE_AND_TAG);
        originalGenerator.accept(params, (stack, visibility) -> {
            if (stack.getCount() != 1) {
                throw new IllegalArgumentException("The stack count must be 1");
            }
            if (visibility != CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY) {
                parentEntries.add(stack);
            }
            if (visibility != CreativeModeTab.TabVisibility.PARENT_TAB_ONLY) {
                searchEntries.add(stack);
            }
        });
        ModLoader.postEvent(new BuildCreativeModeTabContentsEvent(tab, tabKey, params, parentEntries, searchEntries));
        for (ItemStack entry : parentEntries) {
            output.accept(entry, CreativeModeTab.TabVisibility.PARENT_TAB_ONLY);
        }
        for (ItemStack entry : searchEntries) {
            output.accept(entry, CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY);
        }
    }
}
