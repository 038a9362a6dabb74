package com.selrino.client;

import com.tacz.guns.entity.EntityKineticBullet;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Dragon's Breath tracers: gives the bullet an orange, enlarged TACZ tracer and leaves a trail of
 * flame particles along the path it travelled each tick.
 */
@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT)
public final class TracerGlow {

    /** Tracer colour (RGB) and size for Dragon's Breath rounds. */
    static final int[] COLOR = {255, 84, 32};
    static final float SIZE = 2.6f;
    /** No flames closer than this (blocks) to the shooter's eyes. */
    static final double CLEAR_OF_SHOOTER = 2.5;

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only client-side tracer bullets that count as Dragon's Breath are styled.
        if (!event.getLevel().isClientSide()
                || !(event.getEntity() instanceof EntityKineticBullet bullet)
                || !bullet.isTracerAmmo()
                || !TracerStreaks.isDragonsBreath(bullet)) {
            return;
        }
        style(bullet);
    }

    private static void style(EntityKineticBullet bullet) {
        CompoundTag nbt = bullet.getPersistentData();
        // Tags are written only when absent, so an existing override survives and repeat calls
        // change nothing.
        if (!nbt.contains("tacz:tracer_override")) {
            nbt.putIntArray("tacz:tracer_override", COLOR);
        }
        if (!nbt.contains("tacz:tracer_size")) {
            nbt.putFloat("tacz:tracer_size", SIZE);
        }
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Skipped while paused, so flames do not pile up at a frozen bullet.
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        for (Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof EntityKineticBullet bullet)
                    || !bullet.isTracerAmmo()
                    || !TracerStreaks.isDragonsBreath(bullet)
                    || bullet.tickCount < 1) { // skip the first tick: xo/yo/zo are spawn defaults there
                continue;
            }
            // Reapplied every tick; since only missing tags are written, this is cheap after the
            // first time.
            style(bullet);
            Vec3 prev = new Vec3(bullet.xo, bullet.yo, bullet.zo);
            Vec3 now = bullet.position();
            double len = prev.distanceTo(now);
            if (len < 0.001) {
                continue; // did not move this tick
            }
            Entity shooter = bullet.getOwner();
            Vec3 eye = shooter != null ? shooter.getEyePosition() : null;
            // About 1.2 flames per block travelled this tick, at most 14, at random points along it.
            int n = Mth.clamp((int) Math.ceil(len * 1.2), 1, 14);
            for (int i = 0; i < n; i++) {
                // (i + random) / n puts one point at random in each of n equal segments, so flames
                // spread along the whole path.
                Vec3 p = prev.lerp(now, (i + mc.level.random.nextDouble()) / n);
                // Within 2.5 blocks (6.25 squared) of the shooter's eyes, flames are skipped. A
                // bullet with no owner has no such gap.
                if (eye != null && p.distanceToSqr(eye) < CLEAR_OF_SHOOTER * CLEAR_OF_SHOOTER) {
                    continue;
                }
                // Every third particle is a full flame, the rest small flames.
                mc.level.addParticle(
                        i % 3 == 0 ? ParticleTypes.FLAME : ParticleTypes.SMALL_FLAME,
                        p.x, p.y, p.z, 0, 0.002, 0);
            }
        }
    }

    private TracerGlow() {}
}
