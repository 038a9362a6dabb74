/*
 * Holds the shared logic behind every gunner mob class: choosing and equipping a gun from the mob
 * type's loadout list, filling the ammo stash, writing and reading both to the save tag, and
 * producing death drops. applyLoadout runs at spawn and calls fillStash, then records the chosen
 * entry on the mob. save writes the stash and gun id, and load restores them through entryFor.
 * dropLoot drops part of the stash, empties it and may add a magazine.
 */
package com.selrino.mob;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.builder.AmmoItemBuilder;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.resource.index.CommonAmmoIndex;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.selrino.config.TmConfig;
import com.selrino.magazine.MagazineItem;
import com.selrino.magazine.MagazineSpec;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

/** Shared loadout/save/load/loot logic for the gunner mob variants. */
public final class GunnerSupport {
    /**
     * Save-tag keys; load only restores a value when its key is present.
     */
    private static final String TAG_STASH = "selrino:stash";
    private static final String TAG_GUN = "selrino:loadout_gun";

    /** Picks + equips a weapon and fills the ammo stash. */
    public static void applyLoadout(Mob mob, GunnerMob gunner, RandomSource random) {
        // Only entries that LoadoutManager.isUsable accepts are eligible; if none pass, the mob
        // keeps its current gear and its loadout stays unset.
        Optional<Loadout.Entry> picked = Loadout.pick(LoadoutManager.get(mob.getType()), random,
                LoadoutManager::isUsable);
        if (picked.isEmpty()) return;
        Loadout.Entry entry = picked.get();
        // Throws if the picked gun has no common index, so a picked entry must name a gun the
        // index knows.
        CommonGunIndex index = TimelessAPI.getCommonGunIndex(entry.gun()).orElseThrow();
        GunData data = index.getGunData();
        // The gun starts with a full magazine plus a round in the barrel.
        ItemStack gun = GunItemBuilder.create()
                .setId(entry.gun())
                .setAmmoCount(data.getAmmoAmount())
                .setAmmoInBarrel(true)
                .build();
        mob.setItemSlot(EquipmentSlot.MAINHAND, gun);
        mob.setDropChance(EquipmentSlot.MAINHAND, TmConfig.MOB_GUN_DROP_CHANCE.get().floatValue());
        // Draws uniformly from stashMin to stashMax inclusive: min 30, max 60 gives nextInt(31),
        // so 30 to 60 rounds. When max is not above min, exactly stashMin rounds are used.
        int rounds = entry.stashMin()
                + (entry.stashMax() > entry.stashMin()
                ? random.nextInt(entry.stashMax() - entry.stashMin() + 1) : 0);
        fillStash(gunner.stash(), data.getAmmoId(), rounds);
        gunner.setLoadout(entry);
    }

    static void fillStash(MobAmmoStash stash, ResourceLocation ammoId, int rounds) {
        fillStash(stash, ammoId, rounds, 0);
    }

    public static void fillStash(MobAmmoStash stash, ResourceLocation ammoId, int rounds, int firstSlot) {
        // Ammo missing from the index falls back to a stack size of 64.
        int stackSize = TimelessAPI.getCommonAmmoIndex(ammoId)
                .map(CommonAmmoIndex::getStackSize).orElse(64);
        // Spread the rounds over the slots, at most one stack size per slot.
        int left = rounds;
        for (int i = firstSlot; i < stash.getSlots() && left > 0; i++) {
            // Clamping to at least 1 keeps each pass removing rounds even if a stack size of zero
            // or less is reported; 150 rounds at a stack size of 60 put 60, 60 and 30 into three
            // slots. Rounds left once the slots run out are not stored, and slots after the last
            // one written are not cleared.
            int n = Math.min(left, Math.max(1, stackSize));
            stash.setStackInSlot(i, AmmoItemBuilder.create().setId(ammoId).setCount(n).build());
            left -= n;
        }
    }

    public static void save(Mob mob, GunnerMob gunner, CompoundTag tag, HolderLookup.Provider registries) {
        // The stash is always written, even when empty; the gun id is written only when a loadout
        // is set.
        tag.put(TAG_STASH, gunner.stash().serializeNBT(registries));
        gunner.loadout().ifPresent(e -> tag.putString(TAG_GUN, e.gun().toString()));
    }

    public static void load(Mob mob, GunnerMob gunner, CompoundTag tag, HolderLookup.Provider registries) {
        // Without a stash key the stash keeps whatever it already holds.
        if (tag.contains(TAG_STASH)) gunner.stash().deserializeNBT(registries, tag.getCompound(TAG_STASH));
        // tryParse yields null for a malformed id, and then the loadout is left unchanged.
        ResourceLocation gun = tag.contains(TAG_GUN) ? ResourceLocation.tryParse(tag.getString(TAG_GUN)) : null;
        if (gun != null) gunner.setLoadout(entryFor(mob, gun));
    }

    /** The mob type's loadout entry for the gun; a gun no longer listed for this type still gets a fallback entry. */
    public static Loadout.Entry entryFor(Mob mob, ResourceLocation gun) {
        // The first entry with a matching gun wins.
        return LoadoutManager.get(mob.getType()).stream()
                .filter(e -> e.gun().equals(gun)).findFirst()
                .orElse(Loadout.Entry.fallback(gun));
    }

    /** Spawn the configured fraction of each stash slot, empty the stash, plus a magazine drop chance. */
    public static void dropLoot(Mob mob, GunnerMob gunner) {
        // Each slot drops its count times this fraction, rounded: 45 rounds at 0.5 gives 22.5,
        // rounded to 23; empty slots round to 0 and drop nothing.
        double fraction = TmConfig.MOB_STASH_DROP_FRACTION.get();
        for (int i = 0; i < gunner.stash().getSlots(); i++) {
            ItemStack s = gunner.stash().getStackInSlot(i);
            int n = (int) Math.round(s.getCount() * fraction);
            if (n > 0) mob.spawnAtLocation(s.copyWithCount(n));
        }
        // Every slot is cleared after dropping, so no rounds stay in the stash once the mob dies.
        for (int i = 0; i < gunner.stash().getSlots(); i++) gunner.stash().setStackInSlot(i, ItemStack.EMPTY);
        ItemStack gun = mob.getMainHandItem();
        // The magazine roll happens only when the main hand holds a gun; its round count is
        // uniform from 0 to half the capacity: capacity 30 gives nextInt(16), so 0 to 15 rounds.
        if (gun.getItem() instanceof IGun
                && mob.getRandom().nextDouble() < TmConfig.MOB_MAGAZINE_DROP_CHANCE.get()) {
            MagazineSpec.forGun(gun).ifPresent(spec ->
                    mob.spawnAtLocation(MagazineItem.create(spec.withRounds(mob.getRandom().nextInt(spec.capacity() / 2 + 1)))));
        }
    }

    /**
     * True for any gun item, whether or not it came from a loadout.
     */
    public static boolean keepsGun(ItemStack current) {
        return current.getItem() instanceof IGun;
    }

    private GunnerSupport() {}
}
