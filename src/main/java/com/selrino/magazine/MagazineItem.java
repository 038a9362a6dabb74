package com.selrino.magazine;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.resource.index.CommonAmmoIndex;
import com.selrino.ammo.AmmoVariant;
import com.selrino.ammo.AmmoVariants;
import com.selrino.ammo.CaliberIndex;
import com.selrino.compat.AmmoSources;
import com.selrino.config.TmConfig;
import com.selrino.pouch.PouchAccess;
import com.selrino.registry.ModDataComponents;
import com.selrino.registry.ModItems;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.PlayerMainInvWrapper;

import org.jetbrains.annotations.Nullable;

/**
 * A magazine. MagazineContents data component (ammo id, base capacity, load),
 * actionbar durability proxy, readable tooltip, and hold-use loading: hold RMB
 * with a magazine in the off hand and the matching ammo in the main hand and it
 * fills over time with the crossbow sound, consuming ammo as it goes.
 */
public class MagazineItem extends Item {

    /** Actionbar proxy bar color: #D9B23A. */
    private static final int BAR_COLOR = 0xD9B23A;

    /** Stack size while the magazine is empty; a loaded magazine is always one. */
    public static final int POUCH_STACK = 16;

    public MagazineItem(Properties properties) {
        this(properties, POUCH_STACK);
    }

    /**
     * Stack-cap hook for subclasses: the declared stack size. A loaded bare
     * magazine is pinned to a single item by {@link #setContents} below.
     */
    protected MagazineItem(Properties properties, int maxStack) {
        super(properties.stacksTo(maxStack));
    }

    /** A stack carrying the given contents. */
    public static ItemStack create(MagazineContents contents) {
        ItemStack stack = new ItemStack(ModItems.MAGAZINE.get());
        setContents(stack, contents);
        return stack;
    }

    /**
     * Stores the contents component and, for anything but a {@link FeedItem}, sets
     * the stack size: 1 while loaded, {@link #POUCH_STACK} while empty, so a
     * re-stack of a loaded magazine can't lose its rounds.
     */
    public static void setContents(ItemStack stack, MagazineContents contents) {
        stack.set(ModDataComponents.MAGAZINE.get(), contents);
        // FeedItem manages its own stack size; leave it alone.
        if (!(stack.getItem() instanceof FeedItem)) stack.set(DataComponents.MAX_STACK_SIZE, contents.rounds() > 0 ? 1 : POUCH_STACK);
    }

    /**
     * Whether pouch-searching may stack/consolidate {@code stack}: true for a bare
     * {@link MagazineItem}, false for a {@link FeedItem}.
     */
    public static boolean pouchStacks(ItemStack stack) {
        return stack.getItem() instanceof MagazineItem && !(stack.getItem() instanceof FeedItem);
    }

    /**
     * Server side, bare magazines only: re-pins a loaded magazine's stack size to
     * 1 and moves any over-stack held by a player into the pouch, dropping what
     * doesn't fit.
     */
    @Override
    public void inventoryTick(ItemStack stack, net.minecraft.world.level.Level level,
                              net.minecraft.world.entity.Entity entity, int slot, boolean selected) {
        // Runs only on the logical server. FeedItem stacks return here because pouchStacks is
        // false for them.
        if (level.isClientSide() || !pouchStacks(stack)) return;
        // a loaded magazine whose stack size isn't 1 yet gets it re-applied
        contents(stack).filter(c -> c.rounds() > 0 && stack.getMaxStackSize() != 1).ifPresent(c -> setContents(stack, c));
        if (entity instanceof net.minecraft.world.entity.player.Player player
                && stack.getCount() > stack.getMaxStackSize()) { // 1 once loaded, else POUCH_STACK
            // Example: five loaded magazines in one slot have a max of 1, so four are split off.
            // The pouch takes what it can and the rest drops at the player.
            ItemStack extra = stack.split(stack.getCount() - stack.getMaxStackSize());
            ItemStack rest = PouchAccess.store(player, extra);
            if (!rest.isEmpty()) player.drop(rest, false);
        }
    }

    /**
     * An emptied magazine whose ammo id names no neutral family falls back to the
     * neutral line of its cartridge family, if one is known; otherwise the
     * contents are returned unchanged.
     */
    public static MagazineContents neutralIfEmpty(MagazineContents c) {
        // Contents that still hold rounds, or already carry a neutral family id, come back
        // unchanged.
        if (c.rounds() > 0 || MagazineContents.neutralFamily(c.ammoId()).isPresent()) return c;
        return CaliberIndex.casingForAnySide(c.ammoId()).map(c::neutral).orElse(c);
    }

    /**
     * The magazine's contents, or empty if the stack isn't a magazine or carries
     * no contents component. Covers {@link MagazineItem} and its subclasses.
     */
    public static Optional<MagazineContents> contents(ItemStack stack) {
        if (!(stack.getItem() instanceof MagazineItem)) return Optional.empty();
        // A magazine item without the component yields empty, just like a non-magazine.
        return Optional.ofNullable(stack.get(ModDataComponents.MAGAZINE.get()));
    }

    /**
     * The ammo-for-this-caliber check, first half of an accepts gate. Not the whole
     * test: an empty magazine also accepts neutral ammo of its own cartridge family
     * and size — see {@link #accepts}.
     */
    public static boolean isAmmoFor(ItemStack ammoStack, MagazineContents mag) {
        return ammoStack.getItem() instanceof IAmmo ammo && ammo.getAmmoId(ammoStack).equals(mag.ammoId());
    }

    /**
     * Whether a magazine will take this ammo: the bound caliber always does, and an
     * empty magazine additionally accepts ammo of its own neutral cartridge family
     * whose sizes in {@link MagazineSizes} include the magazine's base capacity.
     */
    public static boolean accepts(ItemStack ammoStack, MagazineContents mag) {
        if (isAmmoFor(ammoStack, mag)) return true;
        // Once any rounds are loaded, only the exact bound caliber is accepted, so calibers never
        // mix in one magazine.
        if (!(ammoStack.getItem() instanceof IAmmo ammo) || mag.rounds() > 0) return false;
        // only magazines with a neutral family take other calibers
        Optional<com.selrino.ammo.CasingType> family = MagazineContents.neutralFamily(mag.ammoId());
        if (family.isEmpty()) return false;
        ResourceLocation id = ammo.getAmmoId(ammoStack);
        // Matches on the base capacity, not the extended one, so an extended magazine is judged by
        // its base size. Ammo with no known casing family never matches here.
        return MagazineSizes.sizes(id).contains(mag.baseCapacity())
                && CaliberIndex.casingForAnySide(id).equals(family);
    }

    /**
     * Load up to {@code max} rounds (bounded by the magazine's free space) from a
     * source inventory in one shot, taking from accepted slots in slot order.
     *
     * @return how many rounds were loaded
     */
    public static int loadFrom(IItemHandler source, ItemStack mag, int max) {
        Optional<MagazineContents> found = contents(mag);
        if (found.isEmpty() || source == null) return 0;
        MagazineContents contents = found.get();

        // A max of zero or below, or a full magazine, gives want <= 0. The loop then never runs
        // and 0 is returned.
        int want = Math.min(max, contents.free());
        int loaded = 0;
        // slot order, not item-type order
        for (int i = 0; i < source.getSlots() && loaded < want; i++) {
            ItemStack offered = source.getStackInSlot(i);
            if (accepts(offered, contents)) {
                // The first accepted slot fixes the caliber. After that slot loads, rounds() is
                // above zero, and accepts only passes the exact ammo id for the remaining slots.
                if (!isAmmoFor(offered, contents) && offered.getItem() instanceof IAmmo a) {
                    contents = contents.withAmmo(a.getAmmoId(offered)); // neutral adopts the found caliber
                }
                // extractItem may return fewer than asked. The loaded count and the contents
                // follow what was actually taken, not what was requested.
                ItemStack taken = source.extractItem(i, want - loaded, false);
                // One load call per slot, with one variant read from the whole extracted stack.
                contents = contents.load(AmmoVariants.of(taken), taken.getCount());
                loaded += taken.getCount();
            }
        }
        // The stack is only rewritten when something loaded, so a failed attempt leaves its
        // components and stack size untouched.
        if (loaded > 0) setContents(mag, contents);
        return loaded;
    }

    /**
     * Empty a magazine's rounds into the player's inventory, grouped by variant
     * (see {@link #giveLooseAmmo}). A bare magazine falls back to its neutral form
     * where needed; a {@link FeedItem} keeps its ammo id.
     *
     * @return how many rounds were unloaded
     */
    public static int unloadTo(net.minecraft.world.entity.player.Player player, ItemStack mag) {
        Optional<MagazineContents> found = contents(mag);
        // An empty magazine is left unchanged, and nothing is handed out.
        if (found.isEmpty() || found.get().isEmpty()) return 0;

        MagazineContents contents = found.get();
        // Rounds are handed out before the magazine is cleared. The return value comes from this
        // snapshot, not from the emptied contents.
        giveLooseAmmo(player, contents.ammoId(), contents.firingOrder());
        setContents(mag, mag.getItem() instanceof FeedItem
                ? contents.emptied() : neutralIfEmpty(contents.emptied()));
        return contents.rounds();
    }

    /**
     * Give the player {@code rounds} as loose ammo: counted per variant, then handed
     * out in variant-homogeneous stacks no larger than the ammo's stack size.
     * Variants come out in enum order, not firing order.
     */
    public static void giveLooseAmmo(Player player, ResourceLocation ammoId, java.util.List<AmmoVariant> rounds) {
        // Ammo the gun pack does not index falls back to 64 per stack.
        int stackSize = TimelessAPI.getCommonAmmoIndex(ammoId)
                .map(CommonAmmoIndex::getStackSize).orElse(64);
        // EnumMap iterates in ordinal order, which is why variants come out in enum order.
        Map<AmmoVariant, Integer> counts = new EnumMap<>(AmmoVariant.class);
        for (AmmoVariant v : rounds) counts.merge(v, 1, Integer::sum);
        counts.forEach((variant, total) -> {
            for (int left = total; left > 0;) {
                // Math.max(1, …) keeps the loop ending even if the reported stack size is zero or
                // negative. Example: 150 rounds with a stack size of 64 go out as 64, 64 and 22.
                int n = Math.min(left, Math.max(1, stackSize));
                left -= n;
                PouchAccess.give(player, AmmoVariants.cartridges(ammoId, variant, n));
            }
        });
    }

    /** The ammo source for these verbs: the player's inventory combined by {@link AmmoSources}. */
    public static net.neoforged.neoforge.items.IItemHandler ammoSource(Player player) {
        return AmmoSources.combine(player,
                player.getCapability(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.ENTITY, null));
    }

    /** A caliber's display name: gun pack's ammo display name beats the raw id. */
    public static Component ammoName(ResourceLocation ammoId) {
        // Ammo the gun pack does not index shows the id's path instead.
        return TimelessAPI.getCommonAmmoIndex(ammoId)
                .map(i -> Component.translatable(i.getPojo().getName()))
                // unknown ammo: fall back to the id's path
                .orElse(Component.literal(ammoId.getPath()));
    }

    /** Loaded: typed name with caliber and capacity. Neutral: family-sized empty name with capacity. */
    @Override
    public Component getName(ItemStack stack) {
        return contents(stack)
                .<Component>map(c -> isNeutral(stack)
                        ? MagazineContents.neutralFamily(c.ammoId()).map(f -> Component.translatable(
                                "item.selrino.magazine.empty." + f.serializedName(), c.capacity()))
                                .orElseGet(() -> Component.translatable(
                                        "item.selrino.magazine.empty", c.capacity()))
                        : Component.translatable("item.selrino.magazine.typed",
                                ammoName(c.ammoId()), c.capacity()))
                .orElseGet(() -> super.getName(stack));
    }

    /**
     * Whether {@code stack} is a neutral empty: a bare {@link MagazineItem} (not a
     * {@link FeedItem}) with zero rounds. Drives both the empty name in
     * {@link #getName} and the neutral tooltip.
     */
    public static boolean isNeutral(ItemStack stack) {
        return stack.getItem() instanceof MagazineItem && !(stack.getItem() instanceof FeedItem)
                && contents(stack).map(c -> c.rounds() == 0).orElse(false);
    }

    /**
     * Names of calibers used by installed guns whose magazine sizes include
     * {@code capacity}, in gun index order, capped at {@code limit}.
     */
    public static java.util.List<Component> fillableCalibers(int capacity, int limit) {
        return fillableCalibers(capacity, null, limit);
    }

    /**
     * Family-scoped variant: skips calibers whose known casing family differs from
     * {@code family}. Null family skips the scope.
     */
    public static java.util.List<Component> fillableCalibers(int capacity,
            @Nullable com.selrino.ammo.CasingType family, int limit) {
        java.util.List<Component> names = new java.util.ArrayList<>();
        // This set deduplicates calibers shared by several guns. It keeps the first gun's position
        // in index order.
        java.util.Set<ResourceLocation> seen = new java.util.TreeSet<>();
        for (var e : TimelessAPI.getAllCommonGunIndex()) {
            ResourceLocation ammo = e.getValue().getGunData().getAmmoId();
            if (seen.contains(ammo) || !MagazineSizes.sizes(ammo).contains(capacity)) continue;
            if (family != null && CaliberIndex.casingForAnySide(ammo)
                    .map(f -> f != family).orElse(false)) continue;
            seen.add(ammo);
            // The limit caps the names only. The loop still visits every gun, and each listed
            // caliber appears once.
            if (names.size() < limit) names.add(MagazineStyle.labelComponent(ammo));
        }
        return names;
    }

    /** Ticks per loaded round by casing family. */
    public static int ticksPerRound(com.selrino.ammo.CasingType family) {
        // The switch covers every CasingType. A new constant will not compile until it is given a
        // rate here.
        return switch (family) {
            case PISTOL -> 6;
            case P90 -> 5;
            case SHOTGUN -> 8;
            case RIFLE -> 9;
            case SNIPER, GRENADE -> 14;
        };
    }

    /**
     * Hold-load: an empty/partial magazine goes in the off hand, matching ammo in
     * the main hand; use the off hand to start, hold to fill.
     *   - wrong ammo : pass;
     *   - mag already full : pass.
     * Only off-hand use loads; main-hand use is untouched.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack mag = player.getItemInHand(hand);
        ItemStack ammo = player.getMainHandItem();
        Optional<MagazineContents> c = contents(mag);

        // c.isEmpty() here tests for a missing component, not an empty magazine.
        if (hand == InteractionHand.OFF_HAND && !c.isEmpty() && !c.get().isFull()
                && accepts(ammo, c.get())) {
            // only one magazine is loaded: hand the rest of the stack back to the player
            if (!level.isClientSide() && mag.getCount() > 1) {
                // The split happens only on the server. The client still starts the hold, so both
                // sides agree the use began.
                ItemStack rest = mag.split(mag.getCount() - 1);
                net.neoforged.neoforge.items.ItemHandlerHelper.giveItemToPlayer(player, rest);
            }
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(mag);
        }
        return InteractionResultHolder.pass(mag);
    }

    /** Long enough that the hold loads until the magazine fills or the hand runs out. */
    public int getUseDuration(ItemStack stack, net.minecraft.world.entity.LivingEntity entity) {
        // 72000 ticks is one hour at 20 ticks per second. In practice onUseTick releases the hold
        // first.
        return 72000;
    }

    public net.minecraft.world.item.UseAnim getUseAnimation(ItemStack stack) {
        return net.minecraft.world.item.UseAnim.NONE;
    }

    /** One round every {@link #ticksPerRound} ticks (8 if the family is unknown) while held, until full or out of ammo. */
    @Override
    public void onUseTick(Level level, net.minecraft.world.entity.LivingEntity entity, ItemStack stack, int remaining) {
        if (level.isClientSide() || !(entity instanceof Player player)) return;

        // the held stack must be a single magazine: move extras into the main inventory
        if (stack.getCount() > 1) {
            // Unlike use(), this inserts into the main inventory wrapper only. Whatever does not
            // fit is dropped.
            ItemStack extra = stack.split(stack.getCount() - 1);
            ItemStack rest = net.neoforged.neoforge.items.ItemHandlerHelper.insertItemStacked(
                    new PlayerMainInvWrapper(player.getInventory()), extra, false);
            if (!rest.isEmpty()) { // full inventory: drop
                player.drop(rest, false);
            }
        }

        ItemStack ammo = player.getMainHandItem();
        Optional<MagazineContents> found = contents(stack);
        // This check runs on every tick, not just loading ticks. Switching the main hand to other
        // ammo, emptying it, or a magazine that is already full ends the hold at once.
        if (found.isEmpty() || found.get().isFull() || !(ammo.getItem() instanceof IAmmo a)
                || !accepts(ammo, found.get())) {
            player.releaseUsingItem(); // out of ammo (or full/switched): end the hold now
            return;
        }

        // The hold runs every tick but a round only loads once per interval,
        // which depends on the caliber's casing family. Off-cycle ticks do nothing.
        ResourceLocation ammoId = a.getAmmoId(ammo);
        // Unknown families load one round every 8 ticks.
        int interval = CaliberIndex.casingFor(level, ammoId).map(MagazineItem::ticksPerRound).orElse(8);
        // Counts held ticks from the start of the hold, because remaining counts down from
        // getUseDuration. With a pistol interval of 6, rounds load at elapsed 6, 12, 18 and so on,
        // so a 30-round fill takes 180 ticks.
        int elapsed = (getUseDuration(stack, entity) - remaining) + 1; // 1 on the first held tick
        // Off-cycle ticks return before any state changes, so the magazine and the ammo stack
        // change only on interval ticks.
        if (elapsed % interval != 0) return;

        MagazineContents c = found.get();
        // accepts has already checked family and base size, so adopting the held ammo's id is
        // allowed here.
        if (!c.ammoId().equals(ammoId)) c = c.withAmmo(ammoId); // neutral adopts the caliber
        setContents(stack, c.load(AmmoVariants.of(ammo), 1));
        // In creative mode the ammo stack never shrinks, so only the full-magazine test below can
        // end the hold.
        if (!player.getAbilities().instabuild) ammo.shrink(1);

        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                net.minecraft.sounds.SoundEvents.CROSSBOW_LOADING_MIDDLE.value(),
                net.minecraft.sounds.SoundSource.PLAYERS, 0.45f,
                1.5f + level.random.nextFloat() * 0.2f);

        // c still holds the contents from before this tick's load, so rounds() + 1 is the count
        // just written. Example: capacity 30 with 29 rounds before the tick releases once the 30th
        // round goes in. The hold also ends when the main-hand stack runs out.
        if (c.rounds() + 1 >= c.capacity() || ammo.isEmpty()) player.releaseUsingItem();
    }

    /**
     * Actionbar load-proxy. A loaded magazine shows its fill; an empty one shows
     * no bar.
     */
    @Override
    public boolean isBarVisible(ItemStack stack) {
        return contents(stack).map(c -> !c.isEmpty()).orElse(false);
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // The bar is 13 pixels wide and uses float math, so partial fills are not truncated.
        // Example: 15 of 30 gives 6.5, which rounds to 7.
        return contents(stack).map(c -> Math.round(13.0F * c.rounds() / c.capacity())).orElse(0);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return BAR_COLOR;
    }

    /** Loaded: fill line, extension, variant breakdown, next round, fitting guns. Neutral: capacity and fillable calibers. Both: controls hint. */
    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        Optional<MagazineContents> found = contents(stack);
        if (found.isEmpty()) return;
        MagazineContents c = found.get();

        if (isNeutral(stack)) {
            tooltip.add(Component.translatable("tooltip.selrino.magazine.empty", c.capacity())
                    .withStyle(ChatFormatting.GRAY));
            java.util.List<Component> calibers = fillableCalibers(c.baseCapacity(),
                    MagazineContents.neutralFamily(c.ammoId()).orElse(null), 6);
            if (!calibers.isEmpty()) {
                MutableComponent line = Component.translatable("tooltip.selrino.magazine.fillable")
                        .withStyle(ChatFormatting.GRAY);
                for (int i = 0; i < calibers.size(); i++) {
                    line.append(i == 0 ? Component.literal(" ") : Component.literal(", "))
                            .append(calibers.get(i));
                }
                tooltip.add(line);
            }
            tooltip.add(Component.translatable("tooltip.selrino.magazine.hint")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }

        tooltip.add(Component.translatable("tooltip.selrino.magazine.rounds", c.rounds(), c.capacity())
                .withStyle(ChatFormatting.GOLD));
        if (c.extensionLevel() > 0) {
            tooltip.add(Component.translatable("tooltip.selrino.magazine.extended",
                    c.extensionLevel() * 50, c.baseCapacity()).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        // Variant breakdown. Skips a pure-standard count, shows any mixed contents.
        for (AmmoVariant v : AmmoVariant.values()) {
            int n = c.count(v);
            // A count is shown if it is non-standard or if the contents are mixed. Example: 30
            // standard out of 30 shows no line, while 20 standard plus 10 of another variant shows
            // both lines.
            if (n > 0 && (n < c.rounds() || v != AmmoVariant.STANDARD)) {
                tooltip.add(Component.literal("  " + n + "× ")
                        .append(Component.translatable(v.translationKey())).withStyle(v.color()));
            }
        }
        // top() can be null. A standard next round adds no line.
        if (c.top() != null && c.top() != AmmoVariant.STANDARD) {
            tooltip.add(Component.translatable("tooltip.selrino.magazine.next",
                    Component.translatable(c.top().translationKey())).withStyle(ChatFormatting.GRAY));
        }
        java.util.List<Component> guns = compatibleGunNames(c, 4);
        if (!guns.isEmpty()) {
            MutableComponent line = Component.translatable("tooltip.selrino.magazine.fits")
                    .withStyle(ChatFormatting.GRAY);
            for (int i = 0; i < guns.size(); i++) {
                line.append(i == 0 ? Component.literal(" ") : Component.literal(", "))
                        .append(guns.get(i));
            }
            tooltip.add(line);
        }

        // controls
        tooltip.add(Component.translatable("tooltip.selrino.magazine.hint")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /** Up to {@code limit} installed guns this magazine fits, for the tooltip line. */
    private static java.util.List<Component> compatibleGunNames(MagazineContents c, int limit) {
        java.util.List<Component> names = new java.util.ArrayList<>();
        for (ResourceLocation id : compatibleGuns(c, limit)) {
            com.tacz.guns.api.TimelessAPI.getCommonGunIndex(id).ifPresent(i ->
                    names.add(Component.translatable(i.getPojo().getName())));
        }
        return names;
    }

    /** Installed, non-exempt, magazine-fed guns {@code c} fits, capped at {@code limit}. */
    public static java.util.List<ResourceLocation> compatibleGuns(MagazineContents c, int limit) {
        java.util.List<ResourceLocation> guns = new java.util.ArrayList<>();
        for (var e : com.tacz.guns.api.TimelessAPI.getAllCommonGunIndex()) {
            // The limit is checked before adding, so a limit of 0 returns an empty list.
            if (guns.size() >= limit) break;
            if (MagazineSpec.isExempt(e.getKey())) continue;
            var data = e.getValue().getGunData();
            if (!MagazineSizes.magazineFed(data)) continue;
            if (c.fits(data.getAmmoId(), data.getAmmoAmount(), e.getKey())) guns.add(e.getKey());
        }
        return guns;
    }

    // --- Creative tab ------------------------------------------------------

    /**
     * A gun's magazine capacities: the base ammo amount followed by any extended
     * magazine amounts, deduplicated and order-preserving.
     */
    public static java.util.Set<Integer> capacities(com.tacz.guns.resource.pojo.data.gun.GunData data) {
        java.util.Set<Integer> set = new java.util.LinkedHashSet<>();
        set.add(data.getAmmoAmount());
        // A null extended array adds nothing. Repeats of the base amount collapse into it.
        int[] ext = data.getExtendedMagAmmoAmount();
        if (ext != null) for (int v : ext) set.add(v);
        return set;
    }

    /**
     * Creative tab entries: one filled magazine per caliber × size from
     * {@link MagazineSizes}, for calibers used by installed magazine-fed guns
     * (exempt guns are skipped once the server config is loaded). Each entry is
     * stamped with every magazine form the caliber's guns accept at that size, or
     * listed plain if none applies.
     */
    public static void fillCreativeTab(CreativeModeTab.Output output) {
        // The TreeMap orders calibers by id, which keeps the tab order stable.
        java.util.Map<ResourceLocation, java.util.List<java.util.Map.Entry<ResourceLocation, com.tacz.guns.resource.pojo.data.gun.GunData>>> byCaliber
                = new java.util.TreeMap<>();
        for (var e : com.tacz.guns.api.TimelessAPI.getAllCommonGunIndex()) {
            var data = e.getValue().getGunData();
            if (!MagazineSizes.magazineFed(data)) continue; // bullet-fed guns have no magazine
            // Exemption is only checked once the server config has loaded. Before that, exempt
            // guns still contribute calibers.
            if (TmConfig.SERVER_SPEC.isLoaded() && MagazineSpec.isExempt(e.getKey())) continue;
            byCaliber.computeIfAbsent(data.getAmmoId(), k -> new java.util.ArrayList<>())
                    .add(java.util.Map.entry(e.getKey(), data));
        }
        for (var c : byCaliber.entrySet()) {
            ResourceLocation ammo = c.getKey();
            for (int size : MagazineSizes.sizes(ammo)) {
                java.util.Set<String> forms = new java.util.LinkedHashSet<>();
                java.util.Optional<com.selrino.ammo.CasingType> family
                        = com.selrino.ammo.AmmoClass.ofAmmoId(ammo).flatMap(com.selrino.ammo.AmmoClass::casing);
                for (var gun : c.getValue()) {
                    // With no known casing family, no form can be matched, and the caliber falls
                    // through to a plain entry.
                    if (family.isEmpty()) break;
                    MagazineForm.accepts(gun.getKey(), family.get(), gun.getValue().getAmmoAmount(), size)
                            .ifPresent(f -> forms.add(f.id()));
                }
                // Every caliber and size pair yields at least one entry.
                if (forms.isEmpty()) forms.add(""); // no matching form: plain entry
                for (String form : forms) {
                    output.accept(create(new MagazineContents(ammo, size, size)
                            .withForm(MagazineForm.byId(form).orElse(null))));
                }
            }
        }
    }
}
