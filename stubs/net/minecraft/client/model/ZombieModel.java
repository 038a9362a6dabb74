// Stand-in for Minecraft's ZombieModel: the zombie biped.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.monster.Zombie;

public class ZombieModel<T extends Zombie> extends AbstractZombieModel<T> {
    public ZombieModel(ModelPart root) {
        super(root);
    }

    @Override
    public boolean isAggressive(T entity) {
        return entity.isAggressive();
    }
}
