/*
 * Wraps a vanilla ServerBossEvent for one living boss: update sets progress from health, rename
 * copies the display name, and add, remove and clear manage viewers. Adding a viewer also sends a
 * FightNet.BarLink carrying the event id, the entity id and the style ordinal, which Style.byId
 * maps back to a style.
 */
package com.selrino.mob.tactical;

import com.selrino.boss.fight.FightNet;

import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The server half of a boss bar. Vanilla's ServerBossEvent syncs the bar itself;
 * the style is sent to each viewer through {@link FightNet.BarLink}.
 */
public final class BossBar {

    public enum Style {
        SIGMA,
        GIGA,
        HEROBRINE,
        WARLORD,
        COLOSSUS;

        public static Style byId(int id) {
            Style[] values = values();
            // Reverses the ordinal sent in link(); an out-of-range id such as -1 or 9 falls back
            // to WARLORD, and reordering the constants changes what each id means.
            return id >= 0 && id < values.length ? values[id] : WARLORD;
        }

        /**
         * Sound id of the music for this style, or null if it has none.
         */
        @Nullable
        public String musicId() {
            return switch (this) {
                case SIGMA -> "music_disc.pigstep";
                case GIGA -> "music_disc.precipice";
                case HEROBRINE -> "music_disc.creator";
                case WARLORD, COLOSSUS -> null;
            };
        }
    }

    private final LivingEntity boss;
    private final ServerBossEvent event;
    private final Style style;

    public BossBar(LivingEntity boss, Style style) {
        this.boss = boss;
        this.style = style;
        // Red, split into ten notches, and set not to darken the screen.
        this.event = new ServerBossEvent(boss.getDisplayName(), BossEvent.BossBarColor.RED,
                BossEvent.BossBarOverlay.NOTCHED_10);
        this.event.setDarkenScreen(false);
    }

    public Style style() {
        return style;
    }

    public FightNet.BarLink link() {
        return new FightNet.BarLink(event.getId(), boss.getId(), style.ordinal());
    }

    public void update() {
        // Fraction of health left, for example 150 of 300 gives 0.5.
        event.setProgress(boss.getHealth() / boss.getMaxHealth());
    }

    public void rename() {
        event.setName(boss.getDisplayName());
    }

    public void add(ServerPlayer player) {
        event.addPlayer(player);
        // The style link goes out each time a viewer is added; removing a viewer sends nothing
        // extra.
        FightNet.send(player, link());
    }

    public void remove(ServerPlayer player) {
        event.removePlayer(player);
    }

    public void clear() {
        event.removeAllPlayers();
    }

    public int viewers() {
        return event.getPlayers().size();
    }
}
