/*
 * Defines three item tag keys named through SelriNo.id. A key only names a tag; its members come
 * from tag data files, so a missing or empty tag matches no items.
 */
package com.selrino.registry;

import com.selrino.SelriNo;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/** Item tags. */
public final class ModTags {

    /**
     * Holds only constants, so it is never instantiated.
     */
    private ModTags() {}

    /** Items the ammo pouch accepts. */
    public static final TagKey<Item> POUCH_ITEMS =
            TagKey.create(Registries.ITEM, SelriNo.id("pouch_items"));

    /** Projectile items. */
    public static final TagKey<Item> PROJECTILES =
            TagKey.create(Registries.ITEM, SelriNo.id("projectiles"));

    /** Propellant items. */
    public static final TagKey<Item> PROPELLANTS =
            TagKey.create(Registries.ITEM, SelriNo.id("propellants"));
}
