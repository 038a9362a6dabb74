/*
 * Plays a looping engine sound tied to one mob, started through the Buzz.starter hook set on the
 * client. Each tick moves the sound to the mob and raises the pitch with its speed. The sound
 * stops once the mob is removed or dead.
 */
package com.selrino.client.companion;

import com.selrino.registry.Companions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;

/** 自爆无人机的引擎声，跟随无人机位置循环播放。 */
public class DroneBuzzSound extends AbstractTickableSoundInstance {

    private final Mob drone;

    public DroneBuzzSound(Mob drone) {
        super(Companions.KAMIKAZE_BUZZ.get(), SoundSource.HOSTILE,
                SoundInstance.createUnseededRandom());
        this.drone = drone;
        // Looping with no delay, so the sound restarts at once.
        this.looping = true;
        this.delay = 0;
        this.volume = 4.0f;
        this.pitch = 1.0f;
        // Starting at the mob's position avoids a first frame played elsewhere.
        this.x = drone.getX();
        this.y = drone.getY();
        this.z = drone.getZ();
    }

    public static void start(Mob drone) {
        Minecraft.getInstance().getSoundManager().play(new DroneBuzzSound(drone));
    }

    @Override
    public void tick() {
        // stop() ends the instance, so later ticks no longer touch the mob.
        if (drone.isRemoved() || !drone.isAlive()) {
            this.stop();
            return;
        }
        this.x = drone.getX();
        this.y = drone.getY();
        this.z = drone.getZ();
        // 加速时音调爬升
        double speed = drone.getDeltaMovement().length();
        // Pitch is 0.9 + 1.2 × speed, capped at 1.6. A speed of 0.25 gives 1.2, and the cap is
        // reached at about 0.583.
        this.pitch = (float) Math.min(1.6, 0.9 + speed * 1.2);
    }

    @Override
    public boolean canStartSilent() {
        return true;
    }
}
