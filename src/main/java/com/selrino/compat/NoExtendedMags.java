package com.selrino.compat;

import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.selrino.config.TmConfig;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

/**
 * Removes TaCZ's extended-magazine attachments from the creative tabs and exposes the check for
 * them. Gated by {@code removeTaczExtendedMags}.
 */
@EventBusSubscriber(modid = "selrino", bus = EventBusSubscriber.Bus.MOD)
public final class NoExtendedMags {

    private NoExtendedMags() {}

    /** The config gate; defaults to removing them before the config has loaded. */
    public static boolean enabled() {
        // Before the server config loads this returns true, so tabs built early still drop the
        // magazines.
        return !TmConfig.SERVER_SPEC.isLoaded() || TmConfig.REMOVE_TACZ_EXTENDED_MAGS.get();
    }

    /** True when the stack is one of TaCZ's extended-magazine weapon attachments. */
    public static boolean isExtendedMag(ItemStack stack) {
        // Both the EXTENDED_MAG type and the id test are required. An extended-mag attachment
        // whose id lacks "extended_mag" is kept.
        return stack.getItem() instanceof IAttachment a
                && a.getType(stack) == AttachmentType.EXTENDED_MAG
                && isExtendedMagId(a.getAttachmentId(stack));
    }

    /** True when the attachment id's path contains "extended_mag". */
    public static boolean isExtendedMagId(@Nullable ResourceLocation id) {
        // Only the path is checked, as a substring, so any namespace matches, as does a path like
        // "big_extended_mag_2".
        return id != null && id.getPath().contains("extended_mag");
    }

    @SubscribeEvent
    public static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        if (!enabled()) {
            return;
        }
        // Gather affected stacks from both lists first so the entries are not modified while
        // being iterated.
        List<ItemStack> toRemove = new ArrayList<>();
        for (ItemStack s : event.getParentEntries()) {
            if (isExtendedMag(s)) {
                toRemove.add(s);
            }
        }
        for (ItemStack s : event.getSearchEntries()) {
            // contains() uses equals, so this skips a stack already collected from the parent
            // list.
            if (isExtendedMag(s) && !toRemove.contains(s)) {
                toRemove.add(s);
            }
        }
        for (ItemStack s : toRemove) {
            // PARENT_AND_SEARCH_TABS removes the stack from both lists in one call.
            event.remove(s, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }
}
