package com.selrino.magazine;

import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAmmoBox;
import com.tacz.guns.api.item.IGun;
import com.selrino.registry.ModDataComponents;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A feed item (magazine or ammo belt) exposed to tacz as an {@link IAmmoBox} with one ammo id and
 * one round count. Contents live in {@link ModDataComponents#MAGAZINE}; subclasses decide which
 * guns they feed.
 */
public abstract class FeedItem extends MagazineItem implements IAmmoBox {

    protected FeedItem(Item.Properties properties) {
        super(properties, 1);
    }

    @Override
    public Component getName(ItemStack stack) {
        // The ".typed" key receives the caliber label and the capacity. A feed without contents
        // uses the plain name.
        String key = getDescriptionId() + ".typed";
        return contents(stack)
                .map(c -> Component.translatable(key,
                        MagazineStyle.labelComponent(c.ammoId()), c.capacity()))
                .orElseGet(() -> Component.translatable(getDescriptionId()));
    }

    /** Which guns this feed feeds. */
    protected abstract boolean feeds(ResourceLocation gunId);

    /**
     * A feed is an ammo box of a gun it feeds when it holds rounds of the gun's own caliber.
     */
    @Override
    public boolean isAmmoBoxOfGun(ItemStack gun, ItemStack box) {
        if (gun.getItem() instanceof IGun iGun && feeds(iGun.getGunId(gun))) {
            Optional<MagazineContents> c = contents(box);
            // An empty feed never counts as a box, and neither does a gun missing from the index.
            // The caliber must equal the gun's own ammo id.
            return c.isPresent() && c.get().rounds() > 0
                    && TimelessAPI.getCommonGunIndex(iGun.getGunId(gun))
                            .map(idx -> idx.getGunData().getAmmoId().equals(c.get().ammoId()))
                            .orElse(false);
        }
        return false;
    }

    // ---- Reserve read/write ----------------------------------------------------------------------

    public ResourceLocation getAmmoId(ItemStack stack) {
        // A feed without contents reports tacz's empty ammo id and a count of 0.
        return contents(stack).map(MagazineContents::ammoId).orElse(DefaultAssets.EMPTY_AMMO_ID);
    }

    @Override
    public int getAmmoCount(ItemStack stack) {
        return contents(stack).map(MagazineContents::rounds).orElse(0);
    }

    public void setAmmoId(ItemStack stack, ResourceLocation ammoId) {
        // The caliber is fixed by the contents; changes are ignored.
    }

    /** Sets the round count, clamped to the feed's capacity; feeds without contents stay untouched. */
    public void setAmmoCount(ItemStack stack, int count) {
        // The count is clamped into 0..capacity: capacity 100 with count 150 gives 100, and -5
        // gives 0. Growth is padded with standard rounds.
        contents(stack).ifPresent(c -> stack.set(ModDataComponents.MAGAZINE.get(),
                c.withRounds(Math.max(0, Math.min(count, c.capacity())))));
    }

    /** Ammo levels are not used by feeds. */
    public int getAmmoLevel(ItemStack stack) {
        return 0;
    }

    public ItemStack setAmmoLevel(ItemStack stack, int level) {
        return stack;
    }

    @Override
    public boolean isCreative(ItemStack stack) {
        // Feeds are never creative boxes, so taking rounds always draws them down.
        return false;
    }

    @Override
    public boolean isAllTypeCreative(ItemStack stack) {
        return false;
    }

    public ItemStack setCreative(ItemStack stack, boolean creative) {
        return stack;
    }
}
