// Stand-in for Minecraft's HurtByTargetGoal: targets whoever last hurt the mob, optionally alerting its kind.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.phys.AABB;

public class HurtByTargetGoal extends TargetGoal {
    private static final TargetingConditions HURT_BY_TARGETING = TargetingConditions.forCombat().ignoreLineOfSight()
            .ignoreInvisibilityTesting();

    private boolean alertSameType;
    private int timestamp;
    private final Class<?>[] toIgnoreDamage;
    @Nullable
    private Class<?>[] toIgnoreAlert;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob, true);
        this.toIgnoreDamage = toIgnoreDamage;
        setFlags(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        int stamp = mob.getLastHurtByMobTimestamp();
        LivingEntity attacker = mob.getLastHurtByMob();
        // Minecraft's version also skips player attackers when the universalAnger game rule is on;
        // this stub does not.
        if (stamp == timestamp || attacker == null) {
            return false;
        }
        for (Class<?> ignored : toIgnoreDamage) {
            if (ignored.isAssignableFrom(attacker.getClass())) {
                return false;
            }
        }
        return canAttack(attacker, HURT_BY_TARGETING);
    }

    public HurtByTargetGoal setAlertOthers(Class<?>... reinforcementTypes) {
        this.alertSameType = true;
        this.toIgnoreAlert = reinforcementTypes;
        return this;
    }

    @Override
    public void start() {
        mob.setTarget(mob.getLastHurtByMob());
        targetMob = mob.getTarget();
        timestamp = mob.getLastHurtByMobTimestamp();
        unseenMemoryTicks = 300;
        if (alertSameType) {
            alertOthers();
        }
        super.start();
    }

    protected void alertOthers() {
        double range = getFollowDistance();
        AABB area = AABB.unitCubeFromLowerCorner(mob.position()).inflate(range, 10.0, range);
        for (Mob other : mob.level().getEntitiesOfClass(mob.getClass(), area, e -> true)) {
            // Minecraft's version also alerts a tamed mob only when it shares the owner of this
            // one; this stub has no such check.
            if (other != mob && other.getTarget() == null && !other.isAlliedTo(mob.getLastHurtByMob())
                    && !isIgnoredAlert(other)) {
                alertOther(other, mob.getLastHurtByMob());
            }
        }
    }

    private boolean isIgnoredAlert(Mob other) {
        if (toIgnoreAlert != null) {
            for (Class<?> type : toIgnoreAlert) {
                if (other.getClass() == type) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void alertOther(Mob mob, LivingEntity target) {
        mob.setTarget(target);
    }
}
