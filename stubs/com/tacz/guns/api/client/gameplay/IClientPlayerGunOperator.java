// Stand-in for TACZ's IClientPlayerGunOperator: the local player's client-side gun actions.
package com.tacz.guns.api.client.gameplay;

import com.tacz.guns.api.entity.ShootResult;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

public interface IClientPlayerGunOperator {
    /** In the game TACZ's mixin makes LocalPlayer implement this; the stand-in wraps the player's IGunOperator. */
    static IClientPlayerGunOperator fromLocalPlayer(LocalPlayer player) {
        return player instanceof IClientPlayerGunOperator operator ? operator : new LocalPlayerGunOperator(player);
    }

    ShootResult shoot();

    void draw(ItemStack lastItem);

    void reload();

    float getClientAimingProgress(float partialTicks);
}
