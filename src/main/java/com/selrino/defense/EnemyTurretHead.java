/*
 * Hostile turret head that overrides registerGoals without calling super, so only these goals run.
 * It fires through GunAttackGoal and otherwise looks at nearby players or around. First it targets
 * whoever hurt it, then the nearest visible player, then any visible living entity that
 * Faction.enemies reports as hostile to it.
 */
package com.selrino.defense;

import com.selrino.mob.ai.GunAttackGoal;
import com.selrino.mob.tactical.Faction;
import com.selrino.mob.tactical.TacticalMob;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The head of a hostile turret placed by a commander or the egg: it belongs to its faction, fires
 * at players and the faction's enemies, and answers whoever hurts it. Capture and despawn are the
 * block entity's business.
 */
public class EnemyTurretHead extends TurretHead {

    public EnemyTurretHead(EntityType<? extends TacticalMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(3, new GunAttackGoal<>(this, 1.0));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 16.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        // The 10 is the goal's random interval between target searches; true requires line of
        // sight and false drops the reachability check.
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false,
                e -> Faction.enemies(this, e)));
    }
}
