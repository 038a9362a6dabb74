package com.selrino.pouch;

import com.selrino.config.TmConfig;
import com.selrino.network.ModNetwork;
import com.selrino.registry.ModAttachments;
import com.selrino.registry.ModSounds;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "selrino")
public final class PouchEvents {

    private PouchEvents() {
    }

    /** Open the pouch chest if unlocked, otherwise show the locked message. */
    public static void openPouch(ServerPlayer player) {
        if (!PouchAccess.unlocked(player)) {
            player.displayClientMessage(Component.translatable("message.selrino.pouch_locked"), true);
            return;
        }
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new PouchMenu(id, inv, AmmoPouch.of(player)),
                Component.translatable("container.selrino.ammo_pouch")));
        player.level().playSound(null, player.blockPosition(), ModSounds.POUCH_OPEN.get(),
                SoundSource.PLAYERS, 0.6f, 1.0f);
    }

    /** Sync right away when the pouch is flagged dirty, and check every 10 ticks for changes
     *  made to the live stacks; needsSync still verifies an actual change. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) {
            return;
        }
        AmmoPouch pouch = AmmoPouch.of(sp);
        // isDirty gives an immediate sync after handler changes. The 10-tick poll catches direct
        // stack edits, so such an edit reaches the client at most 10 ticks late. needsSync stops
        // sends when nothing changed.
        if ((pouch.isDirty() || sp.tickCount % 10 == 0) && pouch.needsSync()) {
            ModNetwork.syncPouch(sp);
        }
    }

    // Push a full sync on login, respawn and dimension change.

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            ModNetwork.syncPouch(sp);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            ModNetwork.syncPouch(sp);
        }
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            ModNetwork.syncPouch(sp);
        }
    }

    /** Drop the pouch contents on death unless keepInventory is on. */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            return;
        }
        AmmoPouch pouch = AmmoPouch.of(player);
        for (int i = 0; i < pouch.getSlots(); i++) {
            ItemStack stack = pouch.getStackInSlot(i);
            if (!stack.isEmpty()) {
                ItemEntity entity = new ItemEntity(player.level(),
                        player.getX(), player.getEyeY() - 0.3, player.getZ(), stack.copy());
                entity.setDefaultPickUpDelay();
                float angle = player.getRandom().nextFloat() * (float) Math.PI * 2.0f;
                float speed = player.getRandom().nextFloat() * 0.5f;
                entity.setDeltaMovement(-Math.sin(angle) * speed, 0.2, Math.cos(angle) * speed);
                event.getDrops().add(entity);
            }
        }
        // Cleared after the drops are queued so the items exist only as entities. The clone rule
        // also skips deaths without keepInventory.
        pouch.clear();
    }

    /** Copy the pouch to the new player entity, except after a death without keepInventory. */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        Player original = event.getOriginal();
        boolean keep = original.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY);
        copyOnClone(original, event.getEntity(), event.isWasDeath(), keep);
    }

    /** The clone rule as a plain function, usable without the event. */
    public static void copyOnClone(Player original, Player clone, boolean wasDeath, boolean keepInventory) {
        // Copies for non-death clones and for deaths with keepInventory. replaceFrom marks the new
        // pouch dirty, so it is resent.
        if (!wasDeath || keepInventory) {
            AmmoPouch.of(clone).replaceFrom(AmmoPouch.of(original).copyStacks());
        }
    }

    /** Ground pickups of pouch items go into the pouch when the config and the player's
     *  auto-pickup mode allow it. Whatever doesn't fit stays on the ground for vanilla. */
    @SubscribeEvent
    public static void onPickup(ItemEntityPickupEvent.Pre event) {
        if (!TmConfig.AUTO_POUCH_PICKUP.get()) {
            return;
        }
        Player player = event.getPlayer();
        ItemEntity item = event.getItemEntity();
        // Only the server decides. A pickup delay means vanilla would not take the item yet
        // either.
        if (player.level().isClientSide() || item.hasPickUpDelay()) {
            return;
        }
        // Leave items targeted at another player alone.
        if (item.getTarget() != null && !item.getTarget().equals(player.getUUID())) {
            return;
        }
        // This is the entity's live stack, so the shrink below changes the item on the ground.
        ItemStack stack = item.getItem();
        if (!PouchRules.accepts(stack) || !PouchAccess.unlocked(player)) {
            return;
        }
        if (!player.getData(ModAttachments.POUCH_AUTO_PICKUP)) {
            return;
        }
        int count = stack.getCount();
        // Inserts a copy so the ground stack stays untouched until the amount actually taken is
        // known.
        ItemStack rest = AmmoPouch.of(player).insert(stack.copy());
        int taken = count - rest.getCount();
        if (taken <= 0) {
            return;
        }
        // Credit the taken portion by hand, shrink the ground stack to the leftover and
        // remove the entity only once it is empty.
        player.take(item, taken);
        player.awardStat(Stats.ITEM_PICKED_UP.get(stack.getItem()), taken);
        stack.shrink(taken);
        if (stack.isEmpty()) {
            item.discard();
            // Stops vanilla from handling the discarded entity. If a leftover remains, the event
            // is left alone and vanilla may pick that leftover up.
            event.setCanPickup(TriState.FALSE);
        }
    }
}
