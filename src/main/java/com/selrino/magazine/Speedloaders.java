package com.selrino.magazine;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.entity.shooter.ShooterDataHolder;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.Bolt;
import com.tacz.guns.util.AttachmentDataUtils;
import com.selrino.ammo.AmmoVariant;
import com.selrino.combat.GunRounds;
import com.selrino.config.TmConfig;
import com.selrino.pouch.AmmoPouch;
import com.selrino.pouch.PouchAccess;
import com.selrino.registry.ModDataComponents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Speedloader support. A loader holds one ammo type, the gun's default ammo; when the gun asks for rounds, a
 * carried loader of that type tops the gun up from the front of its firing order. Once a loader has been used
 * during a reload (identified by the shooter's reload timestamp), later calls in the same reload are gated.
 */
public final class Speedloaders {
    /**
     * Keyed weakly so an entry goes away with its shooter. The value is the reload timestamp of
     * the reload in which a loader was last used. The map is wrapped in a synchronized map because
     * WeakHashMap is not thread-safe.
     */
    private static final Map<ShooterDataHolder, Long> USED = Collections.synchronizedMap(new WeakHashMap<>());

    public static boolean isSpeedloaderGun(ResourceLocation gunId) {
        // Until the server config is loaded, the spec's default list is used, so the check still
        // answers before a world loads.
        List<? extends String> guns = TmConfig.SERVER_SPEC.isLoaded() ? TmConfig.SPEEDLOADER_GUNS.get() : TmConfig.SPEEDLOADER_GUNS.getDefault();
        return guns.contains(gunId.toString());
    }

    public static boolean isSpeedloaderGun(ItemStack gun) {
        return gun.getItem() instanceof IGun iGun && isSpeedloaderGun(iGun.getGunId(gun));
    }

    public static Optional<MagazineContents> forGun(ItemStack gun) {
        if (gun.getItem() instanceof IGun iGun && isSpeedloaderGun(iGun.getGunId(gun))) {
            // Capacity is at least 1, so a loader is never zero-sized even if the
            // attachment-adjusted ammo count comes back 0.
            return TimelessAPI.getCommonGunIndex(iGun.getGunId(gun)).map(CommonGunIndex::getGunData)
                    .map(data -> new MagazineContents(data.getAmmoId(),
                            Math.max(1, AttachmentDataUtils.getAmmoCountWithAttachment(gun, data)), 0));
        }
        return Optional.empty();
    }

    /** The gun's ammo id, the only type speedloaders for it carry. */
    static Optional<ResourceLocation> ammoOf(ItemStack gun) {
        if (gun.getItem() instanceof IGun iGun) {
            return TimelessAPI.getCommonGunIndex(iGun.getGunId(gun)).map(i -> i.getGunData().getAmmoId());
        }
        return Optional.empty();
    }

    private record Found(IItemHandler handler, int slot, MagazineContents contents) {
    }

    /** First loaded loader of the given ammo type in the player's inventory or, if unlocked, ammo pouch, in slot order. */
    private static Optional<Found> find(Player player, ResourceLocation ammoId) {
        List<IItemHandler> sources = new ArrayList<>();
        IItemHandler inv = player.getCapability(Capabilities.ItemHandler.ENTITY, null);
        if (inv != null) {
            sources.add(inv);
        }
        if (PouchAccess.unlocked(player)) {
            sources.add(AmmoPouch.of(player));
        }
        for (IItemHandler h : sources) {
            for (int i = 0; i < h.getSlots(); i++) {
                ItemStack s = h.getStackInSlot(i);
                if (s.getItem() instanceof SpeedloaderItem) {
                    Optional<MagazineContents> c = MagazineItem.contents(s);
                    if (c.isPresent() && c.get().ammoId().equals(ammoId) && c.get().rounds() > 0) {
                        return Optional.of(new Found(h, i, c.get()));
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Moves up to {@code needed} rounds from a carried loader into the gun. Returns how many rounds were moved,
     * 0 when nothing is needed but a loader was already used in this reload, or null to fall through to the
     * normal feed.
     */
    public static Integer onSingleRound(Player player, ItemStack gun, ShooterDataHolder holder, int needed) {
        if (!isSpeedloaderGun(gun) || !(gun.getItem() instanceof IGun iGun)) {
            return null;
        }
        // -1 means the shooter has no reload timestamp. With a negative timestamp, use is never
        // matched or recorded, so the single-round rule below always applies.
        long ts = holder == null ? -1 : holder.reloadTimestamp;
        // A loader counts as used only when its recorded timestamp equals the current reload's. An
        // entry left from an earlier reload does not count.
        boolean usedNow = ts >= 0 && Long.valueOf(ts).equals(USED.get(holder));
        // With nothing needed, returning 0 holds the normal feed back once a loader has served
        // this reload. Otherwise the call falls through.
        if (needed <= 0) {
            return usedNow ? 0 : null;
        }
        // Guns with no index are treated as open bolt, so the chamber check is skipped for them.
        Bolt bolt = TimelessAPI.getCommonGunIndex(iGun.getGunId(gun)).map(i -> i.getGunData().getBolt()).orElse(Bolt.OPEN_BOLT);
        if (bolt != Bolt.OPEN_BOLT && !iGun.hasBulletInBarrel(gun)) {
            return null; // closed-bolt gun with an empty chamber
        }
        Optional<ResourceLocation> ammo = ammoOf(gun);
        if (ammo.isEmpty()) {
            return null;
        }
        Optional<Found> found = find(player, ammo.get());
        if (found.isEmpty()) {
            return null;
        }
        MagazineContents c = found.get().contents();
        // Example: the loader holds 6 and the gun needs 4, so 4 move and the loader keeps its last
        // 2 in the same order.
        int take = Math.min(c.rounds(), needed);
        if (take <= 1 && !usedNow) {
            // A single round isn't worth a loader unless one is already in use this reload.
            return null;
        }
        // Take rounds from the front of the loader's firing order and append them to the gun's rounds.
        List<AmmoVariant> order = c.firingOrder();
        List<AmmoVariant> taken = new ArrayList<>(order.subList(0, take));
        // The remaining order is written onto the stack currently in the found slot.
        ItemStack loader = found.get().handler().getStackInSlot(found.get().slot());
        loader.set(ModDataComponents.MAGAZINE.get(),
                MagazineContents.ofFiringOrder(c.ammoId(), c.capacity(), order.subList(take, order.size())));
        // Pouch changes are only persisted once the pouch is marked dirty.
        if (found.get().handler() instanceof AmmoPouch pouch) {
            pouch.markDirty();
        }
        List<AmmoVariant> rounds = new ArrayList<>(GunRounds.normalized(gun));
        rounds.addAll(taken);
        GunRounds.set(gun, rounds);
        // Recorded only after rounds have moved, so a failed lookup never gates the rest of the
        // reload.
        if (ts >= 0) {
            USED.put(holder, ts);
        }
        return take;
    }

    private Speedloaders() {
    }
}
