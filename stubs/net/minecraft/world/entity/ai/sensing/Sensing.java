// Stand-in for Minecraft's Sensing: answers whether a mob can see another entity.
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class Sensing {
    private final Mob mob;

    public Sensing(Mob mob) {
        this.mob = mob;
    }

    public void tick() {
    }

    public boolean hasLineOfSight(Entity entity) {
        // Asks the mob on every call; Minecraft's Sensing caches seen and unseen entities until
        // its next tick.
        return mob.hasLineOfSight(entity);
    }
}
