package com.selrino.client.bossfight;

import com.selrino.boss.fight.FightNet;
import com.selrino.mob.tactical.BossBar;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side links from boss bar UUIDs to their boss entity and style, fed by the boss-fight
 * channel, plus each bar's animation state. Cleared on logout.
 */
@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT)
public final class BarLinks {
    /**
     * style is decoded once on receipt, so readers never see the raw id.
     */
    public record Link(int entity, BossBar.Style style) {
    }

    private static final Map<UUID, Link> LINKS = new HashMap<>();
    private static final Map<UUID, BarAnim> ANIMS = new HashMap<>();

    public static void accept(FightNet.BarLink packet) {
        LINKS.put(packet.bar(), new Link(packet.entity(), BossBar.Style.byId(packet.style())));
        // Drop the old animation so the bar starts fresh on its next use.
        ANIMS.remove(packet.bar());
    }

    @Nullable
    public static Link get(UUID bar) {
        return LINKS.get(bar);
    }

    /** The bar's animation state, created on first use. */
    public static BarAnim anim(UUID bar) {
        // Also creates state for bars that have no link. It stays until logout or a new link for
        // the same UUID.
        return ANIMS.computeIfAbsent(bar, key -> new BarAnim());
    }

    @SubscribeEvent
    public static void loggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Both maps go together, so no animation outlives its bar across servers.
        LINKS.clear();
        ANIMS.clear();
    }

    private BarLinks() {
    }
}
