// Stand-in for Minecraft's AgeableMob: a mob that grows up from a baby (always adult here unless set).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> entityType, Level level) {
        super(entityType, level);
    }

    public int getAge() {
        return age;
    }

    /**
     * Only stores the value; the game's setAge also syncs the baby flag and calls
     * ageBoundaryReached when the sign flips.
     */
    public void setAge(int age) {
        this.age = age;
    }

    @Override
    public boolean isBaby() {
        return age < 0;
    }

    public void setBaby(boolean baby) {
        setAge(baby ? -24000 : 0);
    }
}
