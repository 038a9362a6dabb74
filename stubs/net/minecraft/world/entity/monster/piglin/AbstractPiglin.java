// Stand-in for Minecraft's AbstractPiglin: the base of piglins and piglin brutes.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * Piglins never zombify outside the Nether here, unlike the game.
 */
public abstract class AbstractPiglin extends Monster {
    public AbstractPiglin(EntityType<? extends AbstractPiglin> entityType, Level level) {
        super(entityType, level);
    }
}
