/*
 * Delays a gun reload when the next magazine must come out of the ammo pouch, and shows progress
 * on the HUD. intercept() is consulted when a reload is attempted: a true result swallows that
 * attempt and starts a timer set to a share of the gun's own reload time. onTick cancels the timer
 * if the selected slot or held gun changes, or fires the real reload once it expires, with bypass
 * set so intercept lets that call through. onHud reads the same static timer to draw a bar. All
 * state is static and client-only, so only one delayed reload can be pending at a time.
 */
package com.selrino.client;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.api.item.IGun;
import com.selrino.magazine.MagazineReload;
import com.selrino.registry.ModSounds;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT)
public final class PouchReloadDelay {
    // Fraction of the gun's own reload time spent fetching a magazine from the pouch.
    public static final float EXTRA = 0.5F;

    /**
     * Wall-clock millis; readyAt is -1 when idle and positive while a reload is pending.
     */
    private static long start = -1;
    private static long readyAt = -1;
    /**
     * Snapshot of the hotbar slot and gun, used to cancel if the player switches away.
     */
    private static int slot;
    private static ItemStack gunRef = ItemStack.EMPTY;
    private static boolean bypass;

    /**
     * Returns true while a delay is already pending, so repeated reload presses are swallowed
     * rather than restarting the timer.
     */
    public static boolean intercept() {
        if (bypass) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) {
            return false;
        }
        if (readyAt > 0) {
            return true;
        }
        ItemStack gun = player.getMainHandItem();
        if (!(gun.getItem() instanceof IGun iGun) || !MagazineReload.applies(player, gun)) {
            return false;
        }
        if (!MagazineReload.canReload(player, gun) || !MagazineReload.nextFromPouch(player, gun)) {
            return false;
        }
        // E.g. a 2.0 s tactical reload gives 2000 ms * 0.5 = 1000 ms; an unknown gun yields 0 s,
        // so the reload is not delayed.
        long delay = Math.round(reloadSeconds(gun, iGun) * 1000 * EXTRA);
        if (delay <= 0) {
            return false;
        }
        start = Util.getMillis();
        readyAt = start + delay;
        slot = player.getInventory().selected;
        gunRef = gun;
        player.level().playLocalSound(player.getX(), player.getY(), player.getZ(),
                ModSounds.POUCH_OPEN.get(), SoundSource.PLAYERS, 0.6F, 1.1F, false);
        return true;
    }

    static float reloadSeconds(ItemStack gun, IGun iGun) {
        // A tactical reload applies if the magazine still holds ammo or a round is chambered;
        // otherwise the empty-reload time is used.
        boolean tactical = iGun.getCurrentAmmoCount(gun) > 0 || iGun.hasBulletInBarrel(gun);
        return TimelessAPI.getCommonGunIndex(iGun.getGunId(gun)).map(i -> tactical
                ? i.getGunData().getReloadData().getCooldown().getTacticalTime()
                : i.getGunData().getReloadData().getCooldown().getEmptyTime()).orElse(0.0F);
    }

    public static boolean pending() {
        return readyAt > 0;
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        if (readyAt < 0) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Only the gun id is compared, so stack changes on the same gun such as ammo count do not
        // cancel the delay.
        if (player == null || player.getInventory().selected != slot
                || !sameGun(player.getMainHandItem(), gunRef)) {
            // readyAt is cleared before the reload is fired, so intercept no longer reports a
            // pending delay.
            readyAt = -1;
            return;
        }
        if (Util.getMillis() >= readyAt) {
            readyAt = -1;
            // With bypass set, the reload this triggers passes straight through intercept; finally
            // clears it even if reload throws.
            bypass = true;
            try {
                IClientPlayerGunOperator.fromLocalPlayer(player).reload();
            } finally {
                bypass = false;
            }
        }
    }

    static boolean sameGun(ItemStack a, ItemStack b) {
        return a.getItem() instanceof IGun ia && b.getItem() instanceof IGun ib
                && ia.getGunId(a).equals(ib.getGunId(b));
    }

    @SubscribeEvent
    public static void onHud(RenderGuiEvent.Post event) {
        if (readyAt < 0) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics g = event.getGuiGraphics();
        // Progress is clamped to 1, and the max(1, …) guard avoids dividing by zero; e.g. 250 ms
        // into 1000 ms gives 0.25, so 11 of 44 px are filled.
        float p = Math.min(1, (float) (Util.getMillis() - start) / Math.max(1, readyAt - start));
        int cx = g.guiWidth() / 2;
        int y = g.guiHeight() / 2 + 14;
        Component text = Component.translatable("hud.selrino.pouch_reload");
        int w = 44;
        g.drawCenteredString(mc.font, text, cx, y, 0xFFE8C46A);
        g.fill(cx - w / 2, y + 11, cx + w / 2, y + 13, 0x80101113);
        g.fill(cx - w / 2, y + 11, cx - w / 2 + Math.round(w * p), y + 13, 0xFFE8C46A);
    }

    private PouchReloadDelay() {
    }
}
