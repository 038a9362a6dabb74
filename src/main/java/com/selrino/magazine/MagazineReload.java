package com.selrino.magazine;

import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.entity.shooter.ShooterDataHolder;
import com.selrino.SelriNo;
import com.selrino.ammo.AmmoVariant;
import com.selrino.combat.GunRounds;
import com.selrino.combat.RoundList;
import com.selrino.config.TmConfig;
import com.selrino.drop.PhysicsItemEntity;
import com.selrino.pouch.PouchAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Reload handling for magazine-fed guns: swapping in a carried magazine, returning the
 * inserted one, and putting the rounds of the old magazine back. The inserted magazine is
 * kept as the {@link InsertedMagazine} component on the gun stack.
 */
public final class MagazineReload {

    /**
     * Whether magazine reloading handles this shooter: a player, magazines enabled, a shooter
     * that needs to check ammo and a magazine-fed gun.
     */
    public static boolean applies(LivingEntity shooter, ItemStack gunStack) {
        if (!(shooter instanceof Player)) return false;
        // Checked before the config values below, which are only read once the server config is
        // loaded.
        if (!TmConfig.SERVER_SPEC.isLoaded()) return false;
        if (!TmConfig.MAGAZINES_ENABLED.get()) return false;
        // Shooters that skip ammo checks are left to the gun's own reload.
        if (!IGunOperator.fromLivingEntity(shooter).needCheckAmmo()) return false;
        return MagazineSpec.forGun(gunStack).isPresent();
    }

    /**
     * Whether a reload can run: the gun is not full and a carried magazine holds more rounds
     * than the gun currently has.
     */
    public static boolean canReload(Player shooter, ItemStack gunStack) {
        Optional<MagazineContents> spec = MagazineSpec.forGun(gunStack);
        if (spec.isEmpty() || !(gunStack.getItem() instanceof IGun gun)) return false;
        int currentAmmo = gun.getCurrentAmmoCount(gunStack);
        // A full gun has nothing to gain from a swap.
        if (currentAmmo >= spec.get().capacity()) return false;
        // Only a magazine holding more rounds than the gun has now counts, so a reload never
        // lowers the round count.
        return MagazineFinder.pick(shooter, spec.get().ammoId(), spec.get().capacity(), gun.getGunId(gunStack))
                .map(p -> p.rounds() > currentAmmo)
                .orElse(false);
    }

    /** Whether the magazine the next reload would pick comes from a pouch. */
    public static boolean nextFromPouch(Player player, ItemStack gunStack) {
        Optional<MagazineContents> spec = MagazineSpec.forGun(gunStack);
        // False both when the gun is not magazine-fed and when no carried magazine fits.
        return spec.isPresent() && MagazineFinder.pick(player, spec.get().ammoId(), spec.get().capacity(),
                MagazineSpec.gunId(gunStack)).map(MagazineFinder.Pick::fromPouch).orElse(false);
    }

    /**
     * Reload timestamp of the last swap per shooter data holder, so a reload swaps at most
     * once. Weak keys let stale holders go.
     */
    private static final Map<ShooterDataHolder, Long> LAST_SWAP = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Gun ids already warned about, so each single-round gun is logged once; the set is shared
     * across threads.
     */
    private static final Set<ResourceLocation> WARNED = ConcurrentHashMap.newKeySet();

    /**
     * Returns the number of rounds the reload consumes, or {@code null} to leave the reload
     * untouched.
     *
     * <p>When the reload asks for fewer rounds than needed, the gun loads single rounds; it is
     * left alone and a warning is logged once per gun id.</p>
     */
    public static Integer onConsume(Player shooter, ItemStack gun, ShooterDataHolder holder, int requested, int needed) {
        // Without a holder the timestamp is -1, which turns off the once-per-reload guard below.
        long ts = holder == null ? -1 : holder.reloadTimestamp;
        // A repeated call with the same reload timestamp consumes nothing, so one reload never
        // draws two magazines.
        if (ts >= 0 && Long.valueOf(ts).equals(LAST_SWAP.get(holder))) return 0; // already swapped this reload
        if (requested < needed) {
            // add() returns false for a gun id already in the set, which keeps the warning to once
            // per id.
            if (gun.getItem() instanceof IGun g && WARNED.add(g.getGunId(gun))) {
                SelriNo.LOGGER.warn(
                        "TacZ gun {} reloads single rounds (script asks for {} of {}); add it to magazines.exemptGuns",
                        g.getGunId(gun), requested, needed);
            }
            // Null leaves the reload to the gun's own single-round handling.
            return null;
        }
        int delta = swap(shooter, gun);
        // Only a swap that loaded rounds is recorded, so a failed swap can still run later in the
        // same reload.
        if (ts >= 0 && delta > 0) LAST_SWAP.put(holder, ts);
        return delta;
    }

    /**
     * Swaps the inserted magazine for a carried one: the old magazine goes back with its
     * rounds, the new one is drawn and inserted.
     * @return the number of rounds loaded.
     */
    public static int swap(Player shooter, ItemStack gunStack) {
        Optional<MagazineContents> spec = MagazineSpec.forGun(gunStack);
        if (spec.isEmpty() || !(gunStack.getItem() instanceof IGun gun)) return 0;

        Optional<MagazineFinder.Pick> pick =
                MagazineFinder.pick(shooter, spec.get().ammoId(), spec.get().capacity(), gun.getGunId(gunStack));
        if (pick.isEmpty()) return 0;
        IItemHandler handler = pick.get().handler();
        int slot = pick.get().slot();
        // A simulated extract reads the picked stack without removing it; a stack that is not a
        // magazine ends the swap.
        Optional<MagazineContents> next = MagazineItem.contents(handler.extractItem(slot, 1, true));
        if (next.isEmpty()) return 0;

        boolean chambered = gun.hasBulletInBarrel(gunStack);
        RoundList.Swap swap = RoundList.swap(
                GunRounds.normalized(gunStack), chambered, next.get().firingOrder());

        // The old rounds are returned before the real draw, and this also sets the gun's ammo
        // count to 0.
        ItemStack uninserted = returnRounds(shooter, gunStack, gun, spec.get(), swap.returnedFiringOrder());
        // The picked magazine may still fail to come out here, after the old rounds have already
        // been returned.
        if (handler.extractItem(slot, 1, false).isEmpty()) {
            // The picked magazine could not be drawn after all.
            if (!uninserted.isEmpty()) giveMagazine(shooter, uninserted);
            // The gun is left empty with no magazine inserted, matching the count of 0 set by
            // returnRounds.
            GunRounds.set(gunStack, List.of());
            InsertedMagazine.clear(gunStack);
            return 0;
        }
        if (!uninserted.isEmpty()) {
            // Try the slot freed by the draw above first.
            uninserted = handler.insertItem(slot, uninserted, false);
            if (!uninserted.isEmpty()) giveMagazine(shooter, uninserted);
        }

        // The gun keeps the rounds as a list and the inserted magazine is stored emptied, so
        // rounds are never counted twice.
        GunRounds.set(gunStack, swap.gun());
        InsertedMagazine.set(gunStack, MagazineForm.applyGunForm(next.get().emptied(), gun.getGunId(gunStack)));
        // onConsume uses this count as the rounds consumed and as the signal that a swap happened.
        return next.get().rounds();
    }

    /**
     * Ejects the inserted magazine with the rounds still in it; a chambered round stays in
     * the gun. Returns false when nothing was ejected.
     */
    public static boolean returnInserted(Player player, ItemStack gunStack) {
        if (!(gunStack.getItem() instanceof IGun gun)) return false;
        Optional<MagazineContents> inserted = InsertedMagazine.get(gunStack);
        if (inserted.isEmpty()) return false;
        // Nothing is ejected here, so false is returned even though the inserted magazine is
        // cleared.
        if (player.isCreative()) {
            // Creative players get no magazine back; only the inserted magazine is forgotten.
            InsertedMagazine.clear(gunStack);
            return false;
        }

        int ammo = gun.getCurrentAmmoCount(gunStack);
        boolean chambered = gun.hasBulletInBarrel(gunStack);
        List<AmmoVariant> rounds = GunRounds.normalized(gunStack);
        // Index 0 is the chambered round when there is one; it is skipped so it stays in the gun.
        List<AmmoVariant> inMag = new ArrayList<>(rounds.subList(chambered && !rounds.isEmpty() ? 1 : 0, rounds.size()));
        // Trims or pads the magazine's rounds to the gun's current ammo count.
        inMag = RoundList.normalize(inMag, ammo);
        ItemStack ejected = MagazineItem.create(MagazineItem.neutralIfEmpty(
                MagazineForm.applyGunForm(inserted.get(), gun.getGunId(gunStack)).withFiringOrder(inMag)));
        giveMagazine(player, ejected);

        gun.setCurrentAmmoCount(gunStack, 0);
        // Only the chambered round, if any, remains in the gun's round list.
        GunRounds.set(gunStack, chambered && !rounds.isEmpty() ? List.of(rounds.get(0)) : List.of());
        InsertedMagazine.clear(gunStack);
        return true;
    }

    /**
     * Puts the gun's remaining rounds back: an emptied inserted magazine is dropped, a partly
     * filled one is stored, and without an inserted magazine the rounds are given as loose
     * ammo. Returns the magazine that could not be stored, or EMPTY.
     */
    private static ItemStack returnRounds(Player player, ItemStack gunStack, IGun gun,
                                          MagazineContents spec, List<AmmoVariant> returnedFiringOrder) {
        // Read before the count is reset below.
        int ammo = gun.getCurrentAmmoCount(gunStack);
        List<AmmoVariant> rounds = RoundList.normalize(returnedFiringOrder, ammo);
        Optional<MagazineContents> inserted =
                InsertedMagazine.get(gunStack).map(m -> MagazineForm.applyGunForm(m, gun.getGunId(gunStack)));
        ItemStack tail = ItemStack.EMPTY;
        // An emptied magazine is dropped on the ground rather than stored.
        if (inserted.isPresent() && rounds.isEmpty()) {
            dropEmpty(player, MagazineItem.create(
                    MagazineItem.neutralIfEmpty(inserted.get().emptied())));
        } else if (inserted.isPresent()) {
            // Whatever the pouch cannot take is returned so the caller can try the freed slot.
            tail = PouchAccess.store(player, MagazineItem.create(
                    MagazineItem.neutralIfEmpty(inserted.get().withFiringOrder(rounds))));
        } else if (ammo > 0) {
            MagazineItem.giveLooseAmmo(player, spec.ammoId(), rounds);
        }
        // Always reset, whichever branch ran.
        gun.setCurrentAmmoCount(gunStack, 0);
        return tail;
    }

    /** Drops an empty magazine as a physics item slightly in front of the player. */
    private static void dropEmpty(Player player, ItemStack stack) {
        Level level = player.level();
        Vec3 look = player.getLookAngle();
        // 0.3 blocks ahead along the horizontal look direction and 1 block above the feet.
        double x = player.getX() + look.x * 0.3;
        double y = player.getY() + 1.0;
        double z = player.getZ() + look.z * 0.3;
        // Horizontal speed is random within ±0.04 on each axis, with a small upward push of 0.05.
        ItemEntity item = PhysicsItemEntity.create(
                level, x, y, z, stack,
                (level.random.nextDouble() - 0.5) * 0.08, 0.05, (level.random.nextDouble() - 0.5) * 0.08);
        // 20 ticks, one second, before the magazine can be collected again.
        item.setPickUpDelay(20);
        level.addFreshEntity(item);
    }

    private static void giveMagazine(Player player, ItemStack stack) {
        PouchAccess.give(player, stack);
    }

    private MagazineReload() {}
}
