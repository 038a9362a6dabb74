// Stand-in only (no TACZ class): the IGunOperator that TACZ's LivingEntity mixin provides in the game.
// Actions complete at once (no cooldowns or timed reloads); shooting posts GunShootEvent and GunFireEvent and spawns the bullets
// (as many as selrino's pellet mixin makes of the gun's pellet count).
package com.tacz.guns.api.entity;

import com.selrino.combat.ShotPellets;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.event.common.GunFireEvent;
import com.tacz.guns.api.event.common.GunReloadEvent;
import com.tacz.guns.api.event.common.GunShootEvent;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.gun.AbstractGunItem;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.entity.shooter.ShooterDataHolder;
import com.tacz.guns.item.ModernKineticGunScriptAPI;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.Bolt;
import com.tacz.guns.resource.pojo.data.gun.BulletData;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.common.NeoForge;

final class LivingEntityGunOperator implements IGunOperator {
    private static final Map<LivingEntity, LivingEntityGunOperator> OPERATORS = new WeakHashMap<>();

    private final LivingEntity shooter;
    private final ShooterDataHolder data = new ShooterDataHolder();

    private LivingEntityGunOperator(LivingEntity shooter) {
        this.shooter = shooter;
    }

    static synchronized LivingEntityGunOperator of(LivingEntity entity) {
        return OPERATORS.computeIfAbsent(entity, LivingEntityGunOperator::new);
    }

    private LogicalSide side() {
        return shooter.level().isClientSide() ? LogicalSide.CLIENT : LogicalSide.SERVER;
    }

    private ItemStack currentGun() {
        return data.currentGunItem == null ? ItemStack.EMPTY : data.currentGunItem.get();
    }

    @Override
    public long getSynShootCoolDown() {
        return 0;
    }

    @Override
    public long getSynMeleeCoolDown() {
        return 0;
    }

    @Override
    public long getSynDrawCoolDown() {
        return 0;
    }

    @Override
    public boolean getSynIsBolting() {
        return data.isBolting;
    }

    @Override
    public ReloadState getSynReloadState() {
        // Only the state type is carried over, and the countdown TACZ reports for the reload stage
        // stays at its default.
        ReloadState state = new ReloadState();
        state.setStateType(data.reloadStateType);
        return state;
    }

    @Override
    public float getSynAimingProgress() {
        return data.aimingProgress;
    }

    @Override
    public boolean getSynIsAiming() {
        return data.isAiming;
    }

    @Override
    public float getSynSprintTime() {
        return data.sprintTimeS;
    }

    @Override
    public void initialData() {
        data.initialData();
    }

    @Override
    public void draw(Supplier<ItemStack> itemStackSupplier) {
        data.initialData();
        data.currentGunItem = itemStackSupplier;
        data.drawTimestamp = System.currentTimeMillis();
    }

    /** Chambers a round from the magazine. */
    @Override
    public void bolt() {
        ItemStack gun = currentGun();
        if (gun.getItem() instanceof IGun iGun && !iGun.hasBulletInBarrel(gun) && iGun.getCurrentAmmoCount(gun) > 0) {
            iGun.setCurrentAmmoCount(gun, iGun.getCurrentAmmoCount(gun) - 1);
            iGun.setBulletInBarrel(gun, true);
        }
    }

    /** Posts GunReloadEvent, then fills the magazine from the shooter's ammo at once. */
    @Override
    public void reload() {
        ItemStack gun = currentGun();
        if (!(gun.getItem() instanceof AbstractGunItem gunItem) || !gunItem.canReload(shooter, gun)) {
            return;
        }
        if (NeoForge.EVENT_BUS.post(new GunReloadEvent(shooter, gun, side())).isCanceled()) {
            return;
        }
        data.reloadTimestamp = System.currentTimeMillis();
        if (shooter.level().isClientSide()) {
            return;
        }
        ModernKineticGunScriptAPI api = new ModernKineticGunScriptAPI();
        api.setShooter(shooter);
        api.setItemStack(gun);
        api.setDataHolder(data);
        int got = api.consumeAmmoFromPlayer(api.getNeededAmmoAmount());
        gunItem.setCurrentAmmoCount(gun, gunItem.getCurrentAmmoCount(gun) + got);
        data.reloadStateType = ReloadState.StateType.NOT_RELOADING;
    }

    @Override
    public ShootResult shoot(Supplier<Float> pitch, Supplier<Float> yaw) {
        if (data.currentGunItem == null) {
            return ShootResult.NOT_DRAW;
        }
        ItemStack gun = currentGun();
        if (!(gun.getItem() instanceof IGun iGun)) {
            return ShootResult.NOT_GUN;
        }
        CommonGunIndex index = TimelessAPI.getCommonGunIndex(iGun.getGunId(gun)).orElse(null);
        if (index == null) {
            return ShootResult.ID_NOT_EXIST;
        }
        if (data.reloadStateType.isReloading()) {
            return ShootResult.IS_RELOADING;
        }
        GunData gunData = index.getGunData();
        boolean check = needCheckAmmo();
        boolean inventory = iGun.useInventoryAmmo(gun);
        boolean barrel = iGun.hasBulletInBarrel(gun);
        int ammo = iGun.getCurrentAmmoCount(gun);
        if (check) {
            if (inventory) {
                if (!iGun.hasInventoryAmmo(shooter, gun, true)) {
                    return ShootResult.NO_AMMO;
                }
            } else if (gunData.getBolt() == Bolt.OPEN_BOLT) {
                if (ammo <= 0) {
                    return ShootResult.NO_AMMO;
                }
            } else if (!barrel) {
                return ammo > 0 ? ShootResult.NEED_BOLT : ShootResult.NO_AMMO;
            }
        }
        if (NeoForge.EVENT_BUS.post(new GunShootEvent(shooter, gun, side())).isCanceled()) {
            return ShootResult.FORGE_EVENT_CANCEL;
        }
        data.shootTimestamp = System.currentTimeMillis();
        data.shootCount++;
        // TACZ's ModernKineticGunScriptAPI.shootOnce reads the pellet count before the fire event. In the
        // game selrino's mixin on that read (ModernKineticGunScriptAPIMixin.selrino$pellets) hands it to
        // ShotPellets; with no mixin runtime the stand-in asks ShotPellets the same way.
        BulletData bulletData = gunData.getBulletData();
        int bulletAmount = Math.max(ShotPellets.pellets(bulletData.getBulletAmount(),
                ShotPellets.nextVariant(shooter, gun)), 1);
        // As in TACZ, the fire event sees the round still counted in the gun; the ammo is lowered after it.
        NeoForge.EVENT_BUS.post(new GunFireEvent(shooter, gun, side()));
        // A gun fed from inventory ammo takes nothing from the shooter here, while TACZ consumes a
        // round from the inventory for each shot.
        if (check && !inventory) {
            if (gunData.getBolt() == Bolt.OPEN_BOLT) {
                iGun.setCurrentAmmoCount(gun, ammo - 1);
            } else if (gunData.getBolt() == Bolt.CLOSED_BOLT && ammo > 0) {
                iGun.setCurrentAmmoCount(gun, ammo - 1);
            } else {
                iGun.setBulletInBarrel(gun, false);
            }
        }
        if (!shooter.level().isClientSide()) {
            for (int i = 0; i < bulletAmount; i++) {
                EntityKineticBullet bullet = new EntityKineticBullet(shooter.level(), shooter, gun,
                        gunData.getAmmoId(), iGun.getGunId(gun), false, gunData, bulletData);
                // The inaccuracy argument is fixed at zero, so every pellet flies along the same
                // line, while TACZ spreads shots by the gun's inaccuracy for the shooter's current
                // state.
                bullet.shootFromRotation(shooter, pitch.get(), yaw.get(), 0.0F, bulletData.getSpeed(), 0.0F);
                shooter.level().addFreshEntity(bullet);
            }
        }
        return ShootResult.SUCCESS;
    }

    @Override
    public boolean needCheckAmmo() {
        return !(shooter instanceof Player player) || !player.isCreative();
    }

    @Override
    public void aim(boolean isAim) {
        data.isAiming = isAim;
        // Progress jumps straight to 1 or 0, while TACZ raises and lowers it over the gun's aim
        // time.
        data.aimingProgress = isAim ? 1.0F : 0.0F;
    }

    @Override
    public ShooterDataHolder getDataHolder() {
        return data;
    }
}
