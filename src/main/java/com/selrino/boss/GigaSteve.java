/*
 * A CommandoSteve variant that answers true to huntsPlayers, alwaysShades and spins and picks the
 * GIGA show style, inheriting all other behaviour from CommandoSteve unchanged.
 */
package com.selrino.boss;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class GigaSteve extends CommandoSteve {

    public GigaSteve(EntityType<? extends GigaSteve> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean huntsPlayers() {
        return true;
    }

    @Override
    protected boolean alwaysShades() {
        return true;
    }

    @Override
    protected boolean spins() {
        return true;
    }

    @Override
    public BossShow.Style showStyle() {
        return BossShow.Style.GIGA;
    }
}
