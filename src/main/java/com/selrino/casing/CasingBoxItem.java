package com.selrino.casing;

import com.selrino.SelriNo;
import com.selrino.drop.PhysicsItemEntity;
import com.selrino.registry.ModDataComponents;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.Nullable;

/**
 * The casing box: a bundle-like container for casings with a capacity of {@link CasingBoxContents#CAPACITY}.
 * The contents travel as the {@link ModDataComponents#CASING_BOX} component (see {@link CasingBoxContents}),
 * its slot bar shows the fill, and its tooltip breaks the contents down. Interaction surface:
 * <ul>
 *   <li>sneak-use in the air — toggles the auto-magnet (see {@link #inventoryTick});</li>
 *   <li>sneak-use on a block with an item handler — empties the stored casings into it;</li>
 *   <li>right-click in an inventory — pulls one stack out onto an empty slot or cursor, or takes in the
 *       casings of the other stack (the bundle feel).</li>
 * </ul>
 */
public class CasingBoxItem extends Item {

    /** Magnet pull radius (blocks). */
    public static final double MAGNET_RANGE = 8.0;
    /** The gold slot-bar color. */
    private static final int BAR_COLOR = 0xD9A441;

    public CasingBoxItem(Properties properties) {
        super(properties);
    }

    public static CasingBoxContents contents(ItemStack box) {
        return box.getOrDefault(ModDataComponents.CASING_BOX.get(), CasingBoxContents.EMPTY);
    }

    public static void setContents(ItemStack box, CasingBoxContents contents) {
        // An empty box carries no component, so it matches a freshly made box.
        if (contents.total() == 0) box.remove(ModDataComponents.CASING_BOX.get()); // keep the item clean
        else box.set(ModDataComponents.CASING_BOX.get(), contents);
    }

    /** Whether the auto-magnet is on — an absent component means on. */
    public static boolean magnet(ItemStack box) {
        // Only false is ever stored, so a missing component reads as on.
        return !Boolean.FALSE.equals(box.get(ModDataComponents.CASING_BOX_MAGNET.get()));
    }

    public static void setMagnet(ItemStack box, boolean on) {
        if (on) box.remove(ModDataComponents.CASING_BOX_MAGNET.get());
        else box.set(ModDataComponents.CASING_BOX_MAGNET.get(), false);
    }

    // ---------------------------------------------------------------- kinds / transfers

    /** The casing KIND an item stack belongs to (= its {@code selrino:} registry path), or
     *  {@code null} when the item isn't one the box may hold. */
    @Nullable
    public static String kindOf(ItemStack stack) {
        if (stack.isEmpty()) return null;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // The item must be in the selrino namespace, and its path must be a kind the
        // contents accept.
        return "selrino".equals(id.getNamespace()) && CasingBoxContents.holds(id.getPath()) ? id.getPath() : null;
    }

    private static Item itemOf(String kind) {
        return BuiltInRegistries.ITEM.get(SelriNo.id(kind));
    }

    /** Inserts as much of {@code casings} as the box admits into {@code box}, SHRINKING {@code casings} in
     *  place by what went in. Non-casings and a full box are no-ops. Returns the accepted count. */
    public static int insert(ItemStack box, ItemStack casings) {
        String kind = kindOf(casings);
        // The box argument must itself be a casing box. Anything else accepts nothing.
        if (kind == null || !(box.getItem() instanceof CasingBoxItem)) return 0;
        CasingBoxContents.Added added = contents(box).add(kind, casings.getCount());
        // When nothing fit, neither the box nor the casings change.
        if (added.accepted() <= 0) return 0;
        setContents(box, added.contents());
        casings.shrink(added.accepted());
        return added.accepted();
    }

    /** Pulls one stack out (the largest kind's, capped at max-stack-size) and REMOVES it from the box; the
     *  caller decides where it lands. Empty when the box holds nothing. */
    public static ItemStack takeStack(ItemStack box) {
        Optional<String> kind = contents(box).largest();
        if (kind.isEmpty()) return ItemStack.EMPTY;
        Item item = itemOf(kind.get());
        // At most one default-sized stack comes out. Example: with 100 stored and a stack size of
        // 64, this takes 64 and leaves 36.
        CasingBoxContents.Taken taken = contents(box).take(kind.get(), item.getDefaultMaxStackSize());
        setContents(box, taken.contents());
        return new ItemStack(item, taken.taken());
    }

    private static void playInsert(Entity entity) {
        entity.playSound(SoundEvents.BUNDLE_INSERT, 0.8F, 0.8F + entity.level().getRandom().nextFloat() * 0.4F);
    }

    private static void playRemove(Entity entity) {
        entity.playSound(SoundEvents.BUNDLE_REMOVE_ONE, 0.8F, 0.8F + entity.level().getRandom().nextFloat() * 0.4F);
    }

    // ---------------------------------------------------------------- interaction

    @Override
    public boolean overrideStackedOnOther(ItemStack box, Slot slot, ClickAction action, Player player) {
        // Only a right-click on a slot the player may modify is handled. Everything else falls
        // through to the normal click.
        if (action != ClickAction.SECONDARY || !slot.allowModification(player)) return false;
        ItemStack other = slot.getItem();
        if (other.isEmpty()) { // right-click the carried box on an empty slot: pull a stack out of the box
            ItemStack out = takeStack(box);
            if (out.isEmpty()) return false;
            // The slot may accept only part of the stack. The refused rest is put back, and it
            // fits because it was just taken out.
            ItemStack rest = slot.safeInsert(out);
            if (!rest.isEmpty()) insert(box, rest); // refit what the slot refused
            playRemove(player);
            return true;
        }
        if (kindOf(other) == null) return false;
        // The slot's stack is edited through a copy, and slot.set then writes back the remainder,
        // or EMPTY.
        ItemStack moving = other.copy();
        if (insert(box, moving) <= 0) return false;
        // the remainder stays in the slot
        slot.set(moving.isEmpty() ? ItemStack.EMPTY : moving);
        playInsert(player);
        return true;
    }

    @Override
    public boolean overrideOtherStackedOnMe(ItemStack box, ItemStack carried, Slot slot, ClickAction action, Player player, SlotAccess access) {
        if (action != ClickAction.SECONDARY || !slot.allowModification(player)) return false;
        if (carried.isEmpty()) { // right-click with an empty cursor on a box in a slot: draw one out
            ItemStack out = takeStack(box);
            if (out.isEmpty()) return false;
            // The drawn stack goes onto the cursor. The box stack was changed in place, so the
            // slot is marked changed.
            access.set(out);
            slot.setChanged();
            playRemove(player);
            return true;
        }
        // insert() shrinks the carried stack in place, so the cursor is left holding the remainder
        // directly.
        if (kindOf(carried) == null || insert(box, carried) <= 0) return false;
        slot.setChanged();
        playInsert(player);
        return true;
    }

    /** Sneak-use: toggle the magnet. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack box = player.getItemInHand(hand);
        // Without sneaking the use passes through.
        if (!player.isSecondaryUseActive()) return InteractionResultHolder.pass(box);
        boolean on = !magnet(box);
        setMagnet(box, on);
        player.displayClientMessage(Component.translatable(on ? "message.selrino.casing_box.magnet_on" : "message.selrino.casing_box.magnet_off")
                .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.GRAY), true);
        player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.4F, on ? 1.4F : 0.9F);
        return InteractionResultHolder.sidedSuccess(box, level.isClientSide());
    }

    /** Sneak-use on a block with an item handler: empty the contents into it, as far as it has room. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!context.isSecondaryUseActive()) return InteractionResult.PASS;
        Level level = context.getLevel();
        IItemHandler target = level.getCapability(Capabilities.ItemHandler.BLOCK, context.getClickedPos(), context.getClickedFace());
        // A block without an item handler passes, so normal use of the block still happens.
        if (target == null) return InteractionResult.PASS;
        // The client only reports success. The transfer runs on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS; // the server does the transfer
        ItemStack box = context.getItemInHand();
        CasingBoxContents c = contents(box);
        int moved = 0;
        // Kinds are emptied in alphabetical order. The key list is fixed before the loop, because
        // c is replaced on each step.
        for (String kind : c.counts().keySet().stream().sorted().toList()) {
            Item item = itemOf(kind);
            while (c.count(kind) > 0) {
                ItemStack stack = new ItemStack(item, Math.min(c.count(kind), item.getDefaultMaxStackSize()));
                // insertItemStacked returns what the handler refused, so n is what it took. At 0
                // the target has no room for this kind, and the loop moves on to the next kind.
                int n = stack.getCount() - ItemHandlerHelper.insertItemStacked(target, stack, false).getCount();
                if (n <= 0) break;
                // c must be updated here, because count(kind) in the while condition reads from
                // it.
                c = c.take(kind, n).contents();
                moved += n;
            }
        }
        setContents(box, c);
        Player player = context.getPlayer();
        if (player != null) {
            player.displayClientMessage(Component.translatable("message.selrino.casing_box.emptied", moved)
                    .withStyle(moved > 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY), true);
        }
        if (moved > 0) level.playSound(null, context.getClickedPos(), SoundEvents.BUNDLE_DROP_CONTENTS, SoundSource.PLAYERS, 0.8F, 1.0F);
        return InteractionResult.CONSUME;
    }

    // ---------------------------------------------------------------- magnet (hot path — keep it lean)

    /** Draws nearby casing {@link ItemEntity}s toward the player while the box sits in the player's
     *  inventory and the magnet is on; the actual pickup then routes through {@link CasingBoxEvents}. */
    @Override
    public void inventoryTick(ItemStack box, Level level, Entity entity, int slot, boolean selected) {
        if (level.isClientSide() || !(entity instanceof Player player) || player.isSpectator()) return;
        // Scans run only when tickCount is a multiple of 4, on every 4th tick.
        if ((entity.tickCount & 3) != 0) return; // only scan every 4 ticks
        if (!magnet(box) || contents(box).space() <= 0) return; // a full box doesn't pull
        Vec3 to = player.position().add(0, 0.4d, 0); // a bit above the feet
        // The inflated box is only a coarse query. The squared-distance test narrows the result to
        // a sphere of MAGNET_RANGE around the pull point.
        List<ItemEntity> near = level.getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(MAGNET_RANGE),
                e -> e.isAlive() && !e.hasPickUpDelay() && kindOf(e.getItem()) != null
                        && e.distanceToSqr(to) <= MAGNET_RANGE * MAGNET_RANGE
                        && !(e instanceof PhysicsItemEntity p && p.ejected())); // casings still being ejected are left alone
        // Only the 24 nearest are pulled per scan.
        near.sort(Comparator.<ItemEntity>comparingDouble(e -> e.distanceToSqr(to)));
        for (ItemEntity e : near.subList(0, Math.min(near.size(), 24))) {
            Vec3 d = to.subtract(e.position());
            double len = d.length();
            if (len < 0.3) continue; // already in reach — vanilla's pickup takes it from here
            // d has length len, so the speed is len times the clamped factor, with a 0.06 upward
            // lift. Example: len 4 gives 0.45; len 8 clamps to 0.08 and gives 0.64; len 0.5 clamps
            // to 0.6 and gives 0.3.
            e.setDeltaMovement(d.scale(Mth.clamp(0.45d / len, 0.08d, 0.6d)).add(0, 0.06d, 0));
            e.hasImpulse = true; // make sure the new motion is synced to clients
            e.hurtMarked = true;
        }
    }

    // ---------------------------------------------------------------- bar + tooltip

    @Override
    public boolean isBarVisible(ItemStack box) {
        return contents(box).total() > 0;
    }

    @Override
    public int getBarWidth(ItemStack box) {
        // The width runs from 0 to 13. Example: 2048 of 4096 gives 6.5, which rounds to 7. min()
        // caps a stored total above CAPACITY.
        return Math.min(13, Math.round(13.0f * contents(box).total() / (float) CasingBoxContents.CAPACITY));
    }

    @Override
    public int getBarColor(ItemStack box) {
        return BAR_COLOR;
    }

    @Override
    public void appendHoverText(ItemStack box, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CasingBoxContents c = contents(box);
        tooltip.add(Component.translatable("tooltip.selrino.casing_box.fill", c.total(), CasingBoxContents.CAPACITY)
                .withStyle(ChatFormatting.GOLD));
        // Kinds are listed from the largest count down.
        c.counts().entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .forEach(e -> tooltip.add(Component.literal("  " + e.getValue() + "× ")
                        .append(itemOf(e.getKey()).getDescription())
                        .withStyle(ChatFormatting.GRAY)));
        // The sheet worth is rounded to one decimal, so 2.34 shows as 2.3.
        if (c.total() > 0) tooltip.add(Component.translatable("tooltip.selrino.casing_box.worth",
                Math.round(c.brassSheetsSaved() * 10.0d) / 10.0d, c.total()).withStyle(ChatFormatting.YELLOW));
        tooltip.add(Component.translatable(magnet(box) ? "tooltip.selrino.casing_box.magnet_on"
                : "tooltip.selrino.casing_box.magnet_off", (int) MAGNET_RANGE)
                .withStyle(magnet(box) ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("tooltip.selrino.casing_box.hint").withStyle(ChatFormatting.DARK_GRAY));
    }
}
