/*
 * Defines the speedloader feed item: which guns it feeds, its bar tint, its tooltip, and the full
 * stacks offered in the creative tab. A stack's contents live in the MAGAZINE data component,
 * which create writes and the tooltip reads back through contents. Both the tooltip's gun list and
 * the creative entries walk the whole gun index and keep only the guns Speedloaders accepts.
 */
package com.selrino.magazine;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.selrino.registry.ModDataComponents;
import com.selrino.registry.ModItems;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * The speedloader item: a feed item for the guns {@link Speedloaders#isSpeedloaderGun}
 * accepts. See {@link FeedItem}.
 */
public class SpeedloaderItem extends FeedItem {

    private static final int BAR_COLOR = 0x8FB3C9;

    public SpeedloaderItem(Properties properties) {
        super(properties);
    }

    /** A speedloader stack carrying the given contents. */
    public static ItemStack create(MagazineContents contents) {
        ItemStack stack = new ItemStack(ModItems.SPEEDLOADER.get());
        stack.set(ModDataComponents.MAGAZINE.get(), contents);
        return stack;
    }

    @Override
    protected boolean feeds(ResourceLocation gunId) {
        return Speedloaders.isSpeedloaderGun(gunId);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return BAR_COLOR;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        var c = contents(stack);
        if (c.isPresent()) {
            // Shows rounds held against capacity; it appears only when the stack carries contents.
            tooltip.add(Component.translatable("tooltip.selrino.magazine.rounds", c.get().rounds(), c.get().capacity())
                    .withStyle(ChatFormatting.GOLD));
            List<Component> guns = gunNames(c.get().ammoId());
            // The fits line is left out entirely when no speedloader gun uses this ammo.
            if (!guns.isEmpty()) {
                var line = Component.translatable("tooltip.selrino.magazine.fits").withStyle(ChatFormatting.GRAY);
                for (int i = 0; i < guns.size(); i++) {
                    // The first name is preceded by a space and later ones by a comma and space,
                    // so three guns read " A, B, C" after the fits text.
                    line.append(i == 0 ? Component.literal(" ") : Component.literal(", ")).append(guns.get(i));
                }
                tooltip.add(line);
            }
        }
        // The hint is added even to a stack with no contents.
        tooltip.add(Component.translatable("tooltip.selrino.speedloader.hint").withStyle(ChatFormatting.DARK_GRAY));
    }

    /** The speedloader guns for an ammo type, by display name. */
    private static List<Component> gunNames(ResourceLocation ammoId) {
        List<Component> names = new ArrayList<>();
        for (var e : TimelessAPI.getAllCommonGunIndex()) {
            if (Speedloaders.isSpeedloaderGun(e.getKey())
                    && e.getValue().getGunData().getAmmoId().equals(ammoId)) {
                // The gun's name is kept as a translation key and resolved when the tooltip is
                // shown.
                names.add(Component.translatable(e.getValue().getPojo().getName()));
            }
        }
        return names;
    }

    /** Adds one full speedloader per ammo type and capacity to the creative tab. */
    public static void fillCreativeTab(CreativeModeTab.Output output) {
        // Keys combine ammo id and capacity, so guns sharing both give a single creative entry,
        // while another capacity for the same ammo gives its own.
        Set<String> seen = new HashSet<>();
        for (var e : TimelessAPI.getAllCommonGunIndex()) {
            if (!Speedloaders.isSpeedloaderGun(e.getKey())) continue;
            // A bare gun stack carrying only the id is built so Speedloaders.forGun can work out
            // that gun's contents; an empty result adds nothing.
            Speedloaders.forGun(GunItemBuilder.create().setId(e.getKey()).build()).ifPresent(s -> {
                // withRounds(capacity) makes the listed speedloader full.
                if (seen.add(s.ammoId() + "#" + s.capacity())) output.accept(create(s.withRounds(s.capacity())));
            });
        }
    }
}
