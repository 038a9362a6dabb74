/*
 * A stationary player-owned turret mob that never flies. It reads its OwnedUnit state from the
 * turret block entity when attached, and from a local State otherwise. It picks targets in order:
 * defending its owner, retaliating, then the nearest entity that UnitLogic calls hostile. The same
 * UnitLogic alliance test widens isAlliedTo and forbids attacking allies.
 */
package com.selrino.defense;

import com.selrino.companion.OwnedUnit;
import com.selrino.companion.UnitGoals;
import com.selrino.companion.UnitLogic;
import com.selrino.mob.ai.GunAttackGoal;
import com.selrino.mob.tactical.TacticalMob;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Player-owned gun turret head, allied with its owner.
 *
 * The {@link OwnedUnit.State} is <b>not owned here</b>: it is forwarded to the
 * turret's block entity when there is one.
 */
public class PlayerTurretHead extends TurretHead implements OwnedUnit {
    /**
     * Used only while block() returns null, and stateChanged() marks nothing dirty for it.
     */
    private final State fallback = new State();

    public PlayerTurretHead(EntityType<? extends TacticalMob> type, Level level) {
        super(type, level);
    }

    /** The block entity owns the state; without one there is a local fallback. */
    @Override
    public State unitState() {
        TurretBlockEntity be = block();
        return be != null ? be.unitState() : fallback;
    }

    @Override
    public boolean flies() {
        return false;
    }

    /**
     * Marks the block entity dirty so the forwarded state gets saved; with no block entity this
     * does nothing.
     */
    public void stateChanged() {
        TurretBlockEntity be = block();
        if (be != null) be.setChanged();
    }

    @Override
    protected void registerGoals() {
        // Lower priority numbers win, so shooting at 3 outranks the idle looking goals at 7 and 8.
        goalSelector.addGoal(3, new GunAttackGoal<>(this, 1.0));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 16.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new UnitGoals.OwnerDefense(this));
        targetSelector.addGoal(2, new UnitGoals.Retaliate(this));
        // It requires line of sight but no path check, and each candidate must pass
        // UnitLogic.hostileTo.
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false,
                e -> UnitLogic.hostileTo(this, e)));
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        return UnitLogic.allied(this, other) || super.isAlliedTo(other);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Allies are rejected before the superclass check ever runs.
        return !UnitLogic.allied(this, target) && super.canAttack(target);
    }
}
