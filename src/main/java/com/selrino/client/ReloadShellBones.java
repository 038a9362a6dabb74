package com.selrino.client;

import com.tacz.guns.api.event.common.GunReloadEvent;
import com.tacz.guns.api.item.IGun;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.LogicalSide;
import net.neoforged.fml.common.EventBusSubscriber;

import org.jetbrains.annotations.Nullable;

/**
 * Hides the shell bones of TACZ's double-barrel shotguns during the part of the local player's
 * reload in which the shells should not be shown.
 */
@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT)
public final class ReloadShellBones {

    /**
     * Only these two gun ids ever have bones hidden; every other gun gets an empty set.
     */
    private static final Set<ResourceLocation> DOUBLE_BARRELS = Set.of(
            ResourceLocation.fromNamespaceAndPath("tacz", "db_short"),
            ResourceLocation.fromNamespaceAndPath("tacz", "db_long"));
    private static final Set<String> BOTH = Set.of("bullet_1", "bullet_2");
    private static final Set<String> FIRST = Set.of("bullet_1");

    /** Empty reload: both shells are hidden between these seconds. */
    static final float EMPTY_FROM = 0.3f;
    static final float EMPTY_TO = 0.86f;
    /** Tactical reload: the first shell is hidden between these seconds. */
    static final float TACTICAL_FROM = 0.25f;
    static final float TACTICAL_TO = 0.66f;

    /**
     * Only the most recent reload is kept, so a new reload replaces the previous one.
     */
    private static ResourceLocation reloadGun;
    private static boolean reloadEmpty;
    private static long reloadStart;

    public static boolean enabled = true;

    /** Diagnostics: reloads seen through GunReloadEvent, frames in first person, frames a bone was hidden. */
    public static int seenReloads, firstPersonFrames, hiddenFrames;
    public static String lastContext = "";

    /**
     * Which shell bones to skip for a gun at {@code seconds} into its reload.
     * An empty set means nothing is hidden.
     */
    public static Set<String> hidden(@Nullable ResourceLocation gunId, boolean emptyReload, float seconds) {
        if (gunId == null || !DOUBLE_BARRELS.contains(gunId)) {
            return Set.of();
        }
        if (emptyReload) {
            // Half-open windows: at exactly 0.86 s (empty) or 0.66 s (tactical) the shells show
            // again.
            return seconds >= EMPTY_FROM && seconds < EMPTY_TO ? BOTH : Set.of();
        }
        return seconds >= TACTICAL_FROM && seconds < TACTICAL_TO ? FIRST : Set.of();
    }

    /**
     * The bones to hide right now for the given gun, based on the local player's last reload of
     * that gun. Reloads older than {@link #MAX_RELOAD} seconds are forgotten.
     */
    public static Set<String> hiddenNow(ItemStack gun) {
        if (!enabled || reloadGun == null) {
            return Set.of();
        }
        IGun iGun = IGun.getIGunOrNull(gun);
        // Holding a different gun hides nothing, but the stored reload is kept.
        if (iGun == null || !reloadGun.equals(iGun.getGunId(gun))) {
            return Set.of();
        }
        // Elapsed time comes from nanoTime, which is monotonic, converted to seconds.
        float seconds = (System.nanoTime() - reloadStart) / 1_000_000_000f;
        // Past 3 s the reload is cleared, so later calls return at the first check.
        if (seconds > MAX_RELOAD) {
            reloadGun = null;
            return Set.of();
        }
        return hidden(reloadGun, reloadEmpty, seconds);
    }

    /** Stale-reload guard, in seconds. */
    static final float MAX_RELOAD = 3.0f;

    /**
     * LOWEST priority lets other listeners cancel first, so the isCanceled check sees their
     * decision.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onReload(GunReloadEvent event) {
        if (event.getLogicalSide() != LogicalSide.CLIENT
                || event.isCanceled()
                || event.getEntity() != Minecraft.getInstance().player) {
            return;
        }
        ItemStack stack = event.getGunItemStack();
        IGun iGun = IGun.getIGunOrNull(stack);
        if (iGun == null || !DOUBLE_BARRELS.contains(iGun.getGunId(stack))) {
            return;
        }
        reloadGun = iGun.getGunId(stack);
        // The reload counts as empty only with no rounds in the magazine and none in the barrel,
        // read when the event fires.
        reloadEmpty = iGun.getCurrentAmmoCount(stack) <= 0 && !iGun.hasBulletInBarrel(stack);
        reloadStart = System.nanoTime();
        seenReloads++;
    }

    private ReloadShellBones() {}
}
