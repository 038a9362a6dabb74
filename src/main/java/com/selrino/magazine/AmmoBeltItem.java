package com.selrino.magazine;

import com.selrino.registry.ModDataComponents;
import com.selrino.registry.ModItems;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * An ammo belt: the feed item for belt-fed guns. It holds one caliber at the configured belt
 * capacity and feeds every configured belt gun chambering that caliber, through {@link FeedItem}.
 */
public class AmmoBeltItem extends FeedItem {

    private static final int BAR_COLOR = 0xC9A227;

    public AmmoBeltItem(Item.Properties properties) {
        super(properties);
    }

    /** A belt holding {@code rounds} of the caliber (clamped to the configured capacity). */
    public static ItemStack create(ResourceLocation ammoId, int rounds) {
        ItemStack stack = new ItemStack(ModItems.AMMO_BELT.get());
        // Capacity comes from the server config, or its default before the config loads. The count
        // constructor clamps rounds into 0..cap, so 150 rounds on a 100 belt give 100.
        int cap = BeltFeed.capacity();
        stack.set(ModDataComponents.MAGAZINE.get(),
                new MagazineContents(ammoId, cap, Math.min(rounds, cap)));
        return stack;
    }

    /** A bare belt without any contents. */
    public static ItemStack empty() {
        // No MAGAZINE component, so contents() is empty: the tooltip shows the empty line and the
        // name falls back to the plain description.
        return new ItemStack(ModItems.AMMO_BELT.get());
    }

    @Override
    protected boolean feeds(ResourceLocation gunId) {
        return BeltFeed.isBeltGun(gunId);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return BAR_COLOR;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        Optional<MagazineContents> c = contents(stack);
        if (c.isEmpty()) {
            tooltip.add(Component.translatable("tooltip.selrino.belt.empty").withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.translatable("tooltip.selrino.magazine.rounds",
                    c.get().rounds(), c.get().capacity()).withStyle(ChatFormatting.GOLD));
            // This is empty when no configured belt gun chambers this caliber, and then the "fits"
            // line is left out.
            List<String> guns = BeltFeed.gunNames(c.get().ammoId());
            if (!guns.isEmpty()) {
                MutableComponent line = Component.translatable("tooltip.selrino.magazine.fits")
                        .withStyle(ChatFormatting.GRAY);
                for (int i = 0; i < guns.size(); i++) {
                    // The first name follows the label after a space; the rest are
                    // comma-separated.
                    line.append(i == 0 ? " " : ", ").append(Component.translatable(guns.get(i)));
                }
                tooltip.add(line);
            }
        }
        tooltip.add(Component.translatable("tooltip.selrino.belt.hint").withStyle(ChatFormatting.DARK_GRAY));
    }

    /** Creative tab entries: the bare belt plus one full belt per caliber the belt guns actually use. */
    public static void fillCreativeTab(CreativeModeTab.Output output) {
        output.accept(empty());
        // calibers() is sorted and has no duplicates, so each caliber gets exactly one full belt,
        // in stable order.
        for (ResourceLocation caliber : BeltFeed.calibers()) {
            output.accept(create(caliber, BeltFeed.capacity()));
        }
    }
}
