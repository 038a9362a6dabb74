// Stand-in for Minecraft's AbstractZombieRenderer: the zombie renderer with its armour layer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.ZombieModel;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Zombie;

/**
 * Unlike Minecraft's, this stub does not override isShaking, so a zombie converting under water is
 * drawn without shaking.
 */
public abstract class AbstractZombieRenderer<T extends Zombie, M extends ZombieModel<T>> extends HumanoidMobRenderer<T, M> {
    private static final ResourceLocation ZOMBIE_LOCATION =
            ResourceLocation.withDefaultNamespace("textures/entity/zombie/zombie.png");

    protected AbstractZombieRenderer(EntityRendererProvider.Context context, M model, M innerModel, M outerModel) {
        super(context, model, 0.5F);
        addLayer(new HumanoidArmorLayer<>(this, innerModel, outerModel, context.getModelManager()));
    }

    @Override
    public ResourceLocation getTextureLocation(Zombie entity) {
        return ZOMBIE_LOCATION;
    }
}
