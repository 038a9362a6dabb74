// Stand-in for TACZ's IGunOperator: a living entity's gun actions (draw, aim, bolt, reload, shoot) and their state.
package com.tacz.guns.api.entity;

import com.tacz.guns.entity.shooter.ShooterDataHolder;
import java.util.function.Supplier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public interface IGunOperator {
    /** In the game TACZ's mixin makes LivingEntity implement this; the stand-in keeps one operator per entity. */
    static IGunOperator fromLivingEntity(LivingEntity entity) {
        return entity instanceof IGunOperator operator ? operator : LivingEntityGunOperator.of(entity);
    }

    long getSynShootCoolDown();

    long getSynMeleeCoolDown();

    long getSynDrawCoolDown();

    boolean getSynIsBolting();

    ReloadState getSynReloadState();

    float getSynAimingProgress();

    boolean getSynIsAiming();

    float getSynSprintTime();

    void initialData();

    void draw(Supplier<ItemStack> itemStackSupplier);

    void bolt();

    void reload();

    ShootResult shoot(Supplier<Float> pitch, Supplier<Float> yaw);

    boolean needCheckAmmo();

    void aim(boolean isAim);

    ShooterDataHolder getDataHolder();
}
