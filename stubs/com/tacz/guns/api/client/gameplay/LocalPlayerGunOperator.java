// Stand-in only (no TACZ class): the local player's client operator, passing each action to the player's IGunOperator.
package com.tacz.guns.api.client.gameplay;

import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ShootResult;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

final class LocalPlayerGunOperator implements IClientPlayerGunOperator {
    private final LocalPlayer player;

    LocalPlayerGunOperator(LocalPlayer player) {
        this.player = player;
    }

    @Override
    public ShootResult shoot() {
        return IGunOperator.fromLivingEntity(player).shoot(player::getXRot, player::getYRot);
    }

    @Override
    public void draw(ItemStack lastItem) {
        // lastItem is ignored here, while TACZ uses it to time putting away the previous item.
        IGunOperator.fromLivingEntity(player).draw(player::getMainHandItem);
    }

    @Override
    public void reload() {
        IGunOperator.fromLivingEntity(player).reload();
    }

    @Override
    public float getClientAimingProgress(float partialTicks) {
        // partialTicks is ignored, while TACZ interpolates between the last two ticks.
        return IGunOperator.fromLivingEntity(player).getSynAimingProgress();
    }
}
