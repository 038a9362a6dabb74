// Stand-in for Minecraft's WaterAvoidingRandomFlyingGoal: random flying that keeps out of water.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

public class WaterAvoidingRandomFlyingGoal extends WaterAvoidingRandomStrollGoal {
    public WaterAvoidingRandomFlyingGoal(PathfinderMob mob, double speedModifier) {
        // No flying position search here.
        super(mob, speedModifier);
    }
}
