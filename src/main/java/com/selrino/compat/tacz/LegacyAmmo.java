package com.selrino.compat.tacz;

import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IGun;
import com.selrino.ammo.AmmoClass;
import com.selrino.ammo.AmmoVariant;
import com.selrino.ammo.CasingType;
import com.selrino.combat.GunRounds;
import com.selrino.combat.RoundList;
import com.selrino.magazine.FeedItem;
import com.selrino.magazine.InsertedMagazine;
import com.selrino.magazine.MagazineContents;
import com.selrino.magazine.MagazineForm;
import com.selrino.magazine.MagazineItem;
import com.selrino.magazine.MagazineSizes;
import com.selrino.pouch.AmmoPouch;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Retires the legacy per-weapon ammo: stacks in a player's inventory and pouch, and
 * magazines inserted in guns, are converted to the equivalent class-based ammo and magazines.
 * Rounds a converted magazine can no longer hold are handed out loose. Runs on the player
 * interval; legacy ammo is removed from the creative tabs.
 */
@EventBusSubscriber(modid = "selrino")
public final class LegacyAmmo {
    /** Conversion interval in ticks, staggered per player. */
    public static final int INTERVAL = 40;

    private LegacyAmmo() {
    }

    /**
     * @param stack      the converted stack
     * @param looseAmmo  the class ammo for {@code loose} (null when there is none)
     * @param loose      rounds the converted magazine could not keep
     */
    public record Result(ItemStack stack, ResourceLocation looseAmmo,
                         List<AmmoVariant> loose) {
        static Result unchanged(ItemStack stack) {
            return new Result(stack, null, List.of());
        }

        public boolean changed(ItemStack original) {
            return stack != original;
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // Server side only. Adding the entity id staggers players, so ids 3 and 5 convert two
        // ticks apart rather than on the same tick.
        if (player.level().isClientSide() || (player.tickCount + player.getId()) % INTERVAL != 0) {
            return;
        }
        convertPlayer(player);
    }

    /** Converts one player's owned stacks in place; returns how many stacks changed. */
    public static int convertPlayer(Player player) {
        int changed = 0;
        // Parts of converted stacks above their max stack size; added to the inventory
        // afterwards, or dropped if they don't fit.
        List<ItemStack> overflow = new ArrayList<>();
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            // Counted apart from the stack conversion below, so one slot can add two to the total.
            Optional<MagazineContents> before = stack.getItem() instanceof IGun
                    ? InsertedMagazine.get(stack) : Optional.empty();
            if (stack.getItem() instanceof IGun gun && convertInserted(stack)) {
                // The gun holds the inserted magazine's rounds. Those past its new capacity, the
                // next to fire after a chambered round, are handed out loose.
                int cut = gun.getCurrentAmmoCount(stack) - InsertedMagazine.get(stack).get().capacity();
                if (cut > 0) {
                    List<AmmoVariant> rounds = GunRounds.normalized(stack);
                    int from = gun.hasBulletInBarrel(stack) ? 1 : 0;
                    List<AmmoVariant> top = rounds.subList(from, from + cut);
                    giveLoose(player, new Result(stack, looseAmmo(before.get().ammoId()), List.copyOf(top)));
                    top.clear();
                    GunRounds.set(stack, rounds);
                    gun.setCurrentAmmoCount(stack, gun.getCurrentAmmoCount(stack) - cut);
                }
                changed++;
            }
            Result r = convert(stack);
            if (r.changed(stack)) {
                // The slot keeps at most one full stack. The rest waits in overflow until both
                // loops finish, so the inventory is not filled while it is still being walked.
                inv.setItem(i, split(r.stack(), overflow));
                giveLoose(player, r);
                changed++;
            }
        }
        AmmoPouch pouch = AmmoPouch.of(player);
        for (int i = 0; i < pouch.getSlots(); i++) {
            ItemStack stack = pouch.getStackInSlot(i);
            Result r = convert(stack);
            if (r.changed(stack)) {
                // Pouch stacks are stored as converted, without the max-size split used for
                // inventory slots.
                pouch.setStackInSlot(i, r.stack());
                giveLoose(player, r);
                changed++;
            }
        }
        for (ItemStack extra : overflow) {
            // Whatever add could not place is dropped.
            if (!player.getInventory().add(extra)) {
                player.drop(extra, false);
            }
        }
        return changed;
    }

    // Splits off max-size stacks into the overflow list until the stack fits its slot.
    private static ItemStack split(ItemStack stack, List<ItemStack> overflow) {
        // Example: a count of 150 with max 64 puts two stacks of 64 into overflow, and the slot
        // keeps 22.
        while (stack.getCount() > stack.getMaxStackSize()) {
            overflow.add(stack.split(stack.getMaxStackSize()));
        }
        return stack;
    }

    private static void giveLoose(Player player, Result r) {
        // When the old ammo maps to no class, looseAmmo is null and the cut rounds are not handed
        // out.
        if (r.looseAmmo() != null && !r.loose().isEmpty()) {
            MagazineItem.giveLooseAmmo(player, r.looseAmmo(), r.loose());
        }
    }

    /** Converts one ammo/magazine stack; pure, unchanged when not a legacy ammo item. */
    public static Result convert(ItemStack stack) {
        if (stack.isEmpty()) {
            return Result.unchanged(stack);
        }
        if (stack.getItem() instanceof IAmmo ammo) {
            ResourceLocation id = ammo.getAmmoId(stack);
            // Class ammo is skipped first, so stacks that are already converted stay identical and
            // are not rewritten on every interval.
            Optional<AmmoClass> cls = AmmoClass.isClassAmmo(id)
                    ? Optional.empty() : AmmoClass.legacy(id);
            if (cls.isEmpty()) {
                return Result.unchanged(stack);
            }
            // The input is never modified. The caller sees a change only through the new instance,
            // because changed compares references.
            ItemStack copy = stack.copy();
            ammo.setAmmoId(copy, cls.get().ammoId());
            return new Result(copy, null, List.of());
        }
        Optional<MagazineContents> contents = MagazineItem.contents(stack);
        if (contents.isEmpty()) {
            return Result.unchanged(stack);
        }
        MagazineContents old = contents.get();
        boolean feed = stack.getItem() instanceof FeedItem;
        Optional<MagazineContents> converted = feed
                ? convertFeed(old) : convertMagazine(old);
        if (converted.isEmpty()) {
            return Result.unchanged(stack);
        }
        MagazineContents now = converted.get();
        // Rounds past the new count are decoded from the tail of the loaded string. For example,
        // 30 loaded into a 20-round conversion frees the last 10.
        List<AmmoVariant> loose = old.rounds() > now.rounds()
                ? RoundList.decode(old.loaded().substring(now.rounds())) : List.of();
        ItemStack copy = stack.copy();
        MagazineItem.setContents(copy, now);
        return new Result(copy, looseAmmo(old.ammoId()), loose);
    }

    // The class ammo for rounds of a class or legacy id; null when there is none.
    private static ResourceLocation looseAmmo(ResourceLocation old) {
        return AmmoClass.legacy(old)
                .map(AmmoClass::ammoId).orElse(null);
    }

    /** Converts a feed item: a legacy ammo id maps to its class id. */
    static Optional<MagazineContents> convertFeed(MagazineContents c) {
        // Feeds that already hold class ammo give an empty result, meaning unchanged.
        if (AmmoClass.isClassAmmo(c.ammoId())) {
            return Optional.empty();
        }
        return AmmoClass.legacy(c.ammoId()).map(cls -> c.withAmmo(cls.ammoId()));
    }

    /**
     * Converts a magazine to a class or neutral ammo id, in the nearest size its family has.
     * Rocket and grenade magazines, unknown ammo, and magazines already in the right form
     * are left unchanged (empty result).
     */
    public static Optional<MagazineContents> convertMagazine(MagazineContents c) {
        // Neutral magazines keep their ammo id but still go through the size and form remapping
        // below.
        Optional<CasingType> family = MagazineContents.neutralFamily(c.ammoId());
        Optional<AmmoClass> cls;
        ResourceLocation ammo;
        if (family.isPresent()) {
            cls = Optional.of(AmmoClass.of(family.get()));
            ammo = c.ammoId(); // already neutral: keep its id
        } else {
            cls = AmmoClass.legacy(c.ammoId());
            ammo = cls.map(AmmoClass::ammoId).orElse(null);
        }
        if (cls.isEmpty() || cls.get() == AmmoClass.ROCKET || cls.get() == AmmoClass.GRENADE) {
            return Optional.empty(); // unknown, rockets and grenades stay unchanged
        }
        // A rifle magazine with base capacity 50 becomes a P90 magazine.
        if (isFiftyRoundRifleMagazine(c)) {
            cls = Optional.of(AmmoClass.P90);
            // A neutral magazine stays neutral, and a legacy one becomes class ammo.
            ammo = family.isPresent()
                    ? MagazineContents.neutralId(CasingType.P90) : AmmoClass.P90.ammoId();
        }
        // Sizing uses the base capacity, never the extended capacity.
        int size = nearestSize(cls.get(), c.baseCapacity());
        String form = c.form();
        // A retired form overrides the nearest size with the family's small size.
        if (MagazineForm.RETIRED.contains(form) && cls.get().casing().isPresent()) {
            // A retired form converts to the family's small-size magazine form.
            size = cls.get().smallSize();
            form = MagazineForm.of(cls.get().casing().get(), size).id();
        }
        // A size the family's magazines don't come in is remapped to the nearest one they do.
        List<Integer> available = MagazineSizes.sizes(cls.get().ammoId());
        if (!available.isEmpty() && !available.contains(size) && cls.get().casing().isPresent()) {
            // Only a strictly nearer size replaces the target, so ties keep the earlier listed
            // size. With sizes [20, 40], a size of 30 becomes 20.
            int target = available.get(0);
            for (int s : available) {
                if (Math.abs(s - size) < Math.abs(target - size)) {
                    target = s;
                }
            }
            size = target;
            form = MagazineForm.of(cls.get().casing().get(), size).id();
        }
        // Reaching this fixed point is what stops the periodic pass from touching a converted
        // magazine again.
        if (ammo.equals(c.ammoId()) && size == c.baseCapacity() && form.equals(c.form())) {
            return Optional.empty(); // already in class/neutral form at the right size+form
        }
        int level = c.extensionLevel();
        // Each extension level adds half the base size, with integer division. Size 30 gives 45 at
        // level 1 and 75 at level 3.
        int capacity = size + size * level / 2;
        return Optional.of(new MagazineContents(ammo, capacity, c.loaded(),
                level > 0 ? size : 0, form));
    }

    /** A rifle-class magazine with base capacity 50. */
    static boolean isFiftyRoundRifleMagazine(MagazineContents c) {
        boolean rifle = c.ammoId().equals(AmmoClass.RIFLE.ammoId())
                || c.ammoId().equals(MagazineContents.neutralId(CasingType.RIFLE))
                || AmmoClass.legacy(c.ammoId()).filter(a -> a == AmmoClass.RIFLE).isPresent();
        return rifle && c.baseCapacity() == 50;
    }

    /** The family size whose round count is nearest the model's (ties -> small). */
    public static int nearestSize(AmmoClass cls, int capacity) {
        // Example: with small 20 and large 40, a capacity of 30 ties and gives 20, and 31 gives
        // 40.
        return Math.abs(capacity - cls.smallSize()) <= Math.abs(capacity - cls.largeSize())
                ? cls.smallSize() : cls.largeSize();
    }

    /** Converts the magazine sitting in a gun's insert slot; true when it changed. */
    static boolean convertInserted(ItemStack gun) {
        Optional<MagazineContents> inserted =
                InsertedMagazine.get(gun);
        if (inserted.isEmpty()) {
            return false;
        }
        Optional<MagazineContents> converted = convertMagazine(inserted.get());
        // The gun is written only when the magazine actually converted.
        converted.ifPresent(c -> InsertedMagazine.set(gun, c));
        return converted.isPresent();
    }

    /** BuildCreativeModeTabContentsEvent is a mod-bus event, so its handler sits on the mod bus. */
    @EventBusSubscriber(modid = "selrino", bus = EventBusSubscriber.Bus.MOD)
    public static final class Tabs {
        private Tabs() {
        }

        /** Strips legacy ammo from the creative tabs. */
        @SubscribeEvent
        public static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
            // Entries can appear in both the display list and the search list; dedupe so each
            // stack is removed once.
            List<ItemStack> remove = new ArrayList<>();
            for (ItemStack s : event.getParentEntries()) {
                if (isLegacy(s)) {
                    remove.add(s);
                }
            }
            for (ItemStack s : event.getSearchEntries()) {
                if (isLegacy(s) && !remove.contains(s)) {
                    remove.add(s);
                }
            }
            for (ItemStack s : remove) {
                // One call removes the entry from both the tab and the search list.
                event.remove(s, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            }
        }
    }

    public static boolean isLegacy(ItemStack stack) {
        // Any IAmmo whose id is not class ammo counts as legacy, whatever pack it comes from.
        return stack.getItem() instanceof IAmmo ammo
                && !AmmoClass.isClassAmmo(ammo.getAmmoId(stack));
    }
}
