package com.selrino.companion;

import com.selrino.registry.Companions;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * The controller. Its whole content is a list of unit UUIDs in
 * {@link Companions#UNIT_LINKS}, newest first, at most {@link #MAX_LINKS}.
 */
public class DroneControllerItem extends Item {

    /**
     * Linking a ninth unit pushes the oldest off the end.
     */
    public static final int MAX_LINKS = 8;

    /** Set by the client to open the controller screen; a no-op elsewhere. */
    public static Consumer<InteractionHand> openScreen = hand -> {};

    public DroneControllerItem(Properties properties) {
        // One controller per stack, since its links live on the stack.
        super(properties.stacksTo(1));
    }

    public static List<UUID> links(ItemStack stack) {
        // Without the component this is an empty, unmodifiable list, so callers copy it before
        // editing.
        return stack.getOrDefault(Companions.UNIT_LINKS.get(), List.of());
    }

    public static void link(ItemStack stack, Entity unit) {
        List<UUID> list = new ArrayList<>(links(stack));
        // An already-linked unit keeps its place and is not moved to the front. A new unit goes
        // first.
        if (!list.contains(unit.getUUID())) list.add(0, unit.getUUID());
        while (list.size() > MAX_LINKS) list.remove(list.size() - 1);
        // Stored as an unmodifiable copy, so later edits to the working list do not reach the
        // stack.
        stack.set(Companions.UNIT_LINKS.get(), List.copyOf(list));
    }

    /** Drop a unit from a controller once it is gone for good. */
    public static void unlink(ItemStack stack, UUID id) {
        List<UUID> list = new ArrayList<>(links(stack));
        // This removes the object, not an index. An unknown id leaves the list unchanged.
        list.remove(id);
        stack.set(Companions.UNIT_LINKS.get(), List.copyOf(list));
    }

    /** Drop a unit from every controller its owner carries. */
    public static void forget(Player owner, UUID id) {
        var inv = owner.getInventory();
        // Only the owner's inventory is scanned. Controllers kept elsewhere keep the link.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            // Only stacks that hold the id are rewritten.
            if (s.getItem() instanceof DroneControllerItem && links(s).contains(id)) {
                unlink(s, id);
            }
        }
    }

    /**
     * An owned unit that is removed for good (killed or discarded) comes off its
     * owner's controllers; one that is merely unloaded keeps its link.
     */
    @EventBusSubscriber(modid = "selrino")
    public static final class Cleanup {

        @SubscribeEvent
        public static void onLeave(EntityLeaveLevelEvent event) {
            if (event.getLevel().isClientSide()
                    || !(event.getEntity() instanceof OwnedUnit u)) return;
            Entity.RemovalReason reason = event.getEntity().getRemovalReason();
            // A missing reason, or one that does not destroy (such as unloading or changing
            // dimension), keeps the link.
            if (reason == null || !reason.shouldDestroy()) return;
            Player owner = u.owner();
            // With no owner returned, the links stay as they are.
            if (owner != null) forget(owner, event.getEntity().getUUID());
        }

        private Cleanup() {
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // The screen opens only on the client; the server just reports success.
        if (level.isClientSide()) openScreen.accept(hand);
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        // Shows the link count against MAX_LINKS, e.g. 3 of 8.
        tooltip.add(Component.translatable("tooltip.selrino.controller.links",
                links(stack).size(), MAX_LINKS).withStyle(ChatFormatting.GRAY));
    }
}
