// Stand-in for Minecraft's Raider: a patrolling monster that can take part in raids.
package net.minecraft.world.entity.raid;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.PatrollingMonster;
import net.minecraft.world.level.Level;

public abstract class Raider extends PatrollingMonster {
    protected Raider(EntityType<? extends Raider> entityType, Level level) {
        super(entityType, level);
    }

    public abstract void applyRaidBuffs(ServerLevel level, int wave, boolean unused);
}
