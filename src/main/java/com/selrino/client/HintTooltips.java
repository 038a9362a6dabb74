package com.selrino.client;

import com.selrino.armor.TacticalArmorItem;
import com.selrino.config.TmConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Short hover hints on mod items: a lookup line for items with a field manual
 * chapter, and a longer hint shown while Shift is held. Nothing is added
 * while the config's item hints are off.
 */
@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT)
public final class HintTooltips {
    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        // Until the client config is loaded, hints are shown.
        if (TmConfig.CLIENT_SPEC.isLoaded() && !TmConfig.SHOW_HINTS.get()) return;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem());
        // Items of other namespaces get no lines from here.
        if (!"selrino".equals(id.getNamespace())) return;

        // A negative chapter means the item has no field manual entry, so no lookup line is added.
        int chapter = FieldManualScreen.chapterFor(event.getItemStack().getItem());
        if (chapter >= 0) {
            // The line is highlighted while the lookup key is being held.
            boolean holding = LookupKey.progress() > 0.01f;
            event.getToolTip().add(Component.translatable("hint.selrino.lookup",
                    ModKeys.LOOKUP.getTranslatedKeyMessage())
                    .withStyle(holding ? ChatFormatting.GOLD : ChatFormatting.DARK_AQUA));
        }

        // Armor hints are keyed by set id, shared by all pieces of a set.
        String key = event.getItemStack().getItem()
                instanceof TacticalArmorItem armor
                ? "hint.selrino.armor." + armor.set().id()
                : "hint.selrino." + id.getPath();
        // Items without a hint translation get neither the hint nor the hold-shift line.
        if (!I18n.exists(key)) return;
        if (Screen.hasShiftDown()) {
            // Each line of the translation becomes its own tooltip line.
            for (String line : I18n.get(key).split("\n")) {
                event.getToolTip().add(Component.literal(line).withStyle(ChatFormatting.AQUA));
            }
        } else {
            event.getToolTip().add(Component.translatable("hint.selrino.hold_shift")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    private HintTooltips() {}
}
