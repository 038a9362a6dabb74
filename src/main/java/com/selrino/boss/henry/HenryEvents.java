package com.selrino.boss.henry;

import com.tacz.guns.api.event.common.EntityHurtByGunEvent;
import com.tacz.guns.api.event.common.GunShootEvent;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Game-event hooks for the boss: gun-hit deflection, EMP gun jam, and kill voice line. */
@EventBusSubscriber(modid = "selrino")
public final class HenryEvents {
    /** Chance that a gun hit is deflected from phase 2 on, unless the boss is powerless. */
    public static final float LORENTZ_CHANCE = 0.35f;

    @SubscribeEvent
    public static void onGunHurt(EntityHurtByGunEvent.Pre event) {
        // Only the server rolls the deflection, so each hit is decided once.
        if (!(event.getHurtEntity() instanceof GigaHenry henry)
                || !(henry.level() instanceof ServerLevel level)) {
            return;
        }
        if (henry.phase() < 2 || henry.powerless()) {
            return;
        }
        // Deflects when the roll is below 0.35, which is 35% of eligible hits.
        if (henry.getRandom().nextFloat() >= LORENTZ_CHANCE) {
            return;
        }
        // Deflected: cancel the hit, show sparks and play a block sound.
        event.setCanceled(true);
        henry.sparks(10);
        // A null player sends the sound to everyone nearby, the shooter included.
        level.playSound(null, henry.getX(), henry.getY() + henry.getBbHeight() * 0.5, henry.getZ(),
                SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 1.2f, 1.6f);
    }

    @SubscribeEvent
    public static void onShoot(GunShootEvent event) {
        if (event.getShooter() instanceof Player player && EmpJam.jammed(player)) {
            // Cancelling the shoot event stops the shot.
            event.setCanceled(true);
        }
    }

    /** EMP jam state does not outlive the server. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        EmpJam.clear();
    }

    /** The boss speaks its kill line when it kills a player. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // getEntity() is the causing entity. The isAlive check keeps a dead boss from speaking.
        if (event.getEntity() instanceof ServerPlayer
                && event.getSource().getEntity() instanceof GigaHenry henry && henry.isAlive()) {
            henry.say(HenryVoice.Line.KILL);
        }
    }

    private HenryEvents() {
    }
}
