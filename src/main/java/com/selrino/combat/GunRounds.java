package com.selrino.combat;

import com.tacz.guns.api.item.IGun;
import com.selrino.ammo.AmmoVariant;
import com.selrino.ammo.AmmoVariants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * The gun's rounds, encoded as a string in its custom data. Because the list lives ON
 * the gun, each gun stack carries its own loadout.
 *
 * <p>Empty at first — {@link #normalized} fills in whatever the engine says will
 * be fired. The chamber is slot 0, so firing and reloading just move letters.
 */
public final class GunRounds {

    /**
     * When this key is absent, the gun counts as having no recorded rounds.
     */
    private static final String KEY = "selrino:rounds";

    public static List<AmmoVariant> get(ItemStack gun) {
        CustomData data = gun.get(DataComponents.CUSTOM_DATA);
        if (data != null && data.contains(KEY)) {
            // One character per round, chamber first.
            return RoundList.decode(data.copyTag().getString(KEY));
        }
        return new ArrayList<>();
    }

    public static void set(ItemStack gun, List<AmmoVariant> rounds) {
        String encoded = RoundList.encode(rounds);
        CustomData.update(DataComponents.CUSTOM_DATA, gun, tag -> {
            // An empty list removes the key, so an emptied gun reads the same as one never loaded.
            if (encoded.isEmpty()) tag.remove(KEY);
            else tag.putString(KEY, encoded);
        });
    }

    public static int total(ItemStack gun) {
        // The engine's count is the magazine plus one if a round is chambered. A non-gun gives 0,
        // so its normalized list is empty.
        return gun.getItem() instanceof IGun iGun
                ? iGun.getCurrentAmmoCount(gun) + (iGun.hasBulletInBarrel(gun) ? 1 : 0)
                : 0;
    }

    /** The stored list, reshaped to exactly the rounds the engine thinks are here. */
    public static List<AmmoVariant> normalized(ItemStack gun) {
        // Stored 3 rounds with a total of 5 gives those 3 plus 2 STANDARD. Stored 5 with a total
        // of 3 keeps the first 3.
        return RoundList.normalize(get(gun), total(gun));
    }

    /** The round chamber-first — which is also the first the gun fires. */
    public static AmmoVariant peekNext(ItemStack gun) {
        List<AmmoVariant> list = normalized(gun);
        return list.isEmpty() ? AmmoVariant.STANDARD : list.get(0);
    }

    /** Take that round and drop the rest a slot — call as the shot goes off. */
    public static AmmoVariant popNext(ItemStack gun) {
        List<AmmoVariant> list = normalized(gun);
        if (list.isEmpty()) return AmmoVariant.STANDARD;
        // normalized returns a fresh list, so removing from it changes nothing until set writes it
        // back.
        AmmoVariant next = list.remove(0);
        set(gun, list);
        return next;
    }

    /** A reload adds its rounds to whatever is already loaded. */
    public static void appendLoaded(ItemStack gun, List<ItemStack> extracted, int loadedCount) {
        // Normalize first, so the new rounds land right after exactly the rounds the gun still
        // holds.
        List<AmmoVariant> list = normalized(gun);
        int added = 0;
        for (ItemStack s : extracted) {
            // loadedCount caps the intake. Stacks of 20 and 10 with loadedCount 25 give 20 of the
            // first and 5 of the second.
            for (int i = 0; i < s.getCount() && added < loadedCount; i++, added++) {
                list.add(AmmoVariants.of(s));
            }
        }
        // Cover any top-up the supply did not pay for, so the list never runs short.
        while (added++ < loadedCount) {
            list.add(AmmoVariant.STANDARD);
        }
        set(gun, list);
    }

    private GunRounds() {
    }
}
