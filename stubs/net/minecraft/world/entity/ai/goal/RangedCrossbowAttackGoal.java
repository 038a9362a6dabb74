// Stand-in for Minecraft's RangedCrossbowAttackGoal: a crossbow mob's ranged attack (it has no crossbow logic here,
// so it only runs while the mob holds a crossbow and has a target).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.monster.CrossbowAttackMob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.Items;

public class RangedCrossbowAttackGoal<T extends Monster & RangedAttackMob & CrossbowAttackMob> extends Goal {
    private final T mob;
    private final double speedModifier;
    private final float attackRadiusSqr;

    public RangedCrossbowAttackGoal(T mob, double speedModifier, float attackRadius) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.attackRadiusSqr = attackRadius * attackRadius;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Running does nothing here, yet its MOVE and LOOK flags still block goals that cannot
        // replace it.
        return mob.getTarget() != null && mob.getTarget().isAlive() && mob.isHolding(Items.CROSSBOW);
    }
}
