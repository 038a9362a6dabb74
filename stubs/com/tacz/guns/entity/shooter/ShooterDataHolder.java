// Stand-in for TACZ's ShooterDataHolder: one shooter's gun state (drawn gun, timestamps, reload and aim state).
package com.tacz.guns.entity.shooter;

import com.tacz.guns.api.entity.ReloadState;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.world.item.ItemStack;

public class ShooterDataHolder {
    public long shootTimestamp = -1L;
    public long drawTimestamp = -1L;
    public boolean isBolting = false;
    public float aimingProgress = 0;
    public boolean isAiming = false;
    public long reloadTimestamp = -1;
    public ReloadState.StateType reloadStateType = ReloadState.StateType.NOT_RELOADING;
    @Nullable
    public Supplier<ItemStack> currentGunItem = null;
    public float sprintTimeS = 0;
    public int shootCount = 0;

    public void initialData() {
        shootTimestamp = -1;
        isAiming = false;
        aimingProgress = 0;
        reloadTimestamp = -1;
        reloadStateType = ReloadState.StateType.NOT_RELOADING;
        sprintTimeS = 0;
        isBolting = false;
        shootCount = 0;
    }
}
