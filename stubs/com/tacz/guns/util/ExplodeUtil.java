// Stand-in for TACZ's ExplodeUtil: sets off a bullet's explosion (posting ExplosionEvent.Start first, as TACZ does).
package com.tacz.guns.util;

import com.tacz.guns.util.block.ProjectileExplosion;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public final class ExplodeUtil {
    private ExplodeUtil() {
    }

    public static void createExplosion(@Nullable Entity owner, Entity exploder, float damage, float radius,
                                       boolean knockback, boolean destroyBlock, Vec3 hitPos) {
        Level level = exploder.level();
        if (level.isClientSide()) {
            return;
        }
        Explosion.BlockInteraction mode = destroyBlock ? Explosion.BlockInteraction.DESTROY : Explosion.BlockInteraction.KEEP;
        ProjectileExplosion explosion = new ProjectileExplosion(level, owner, exploder, null, null,
                hitPos.x(), hitPos.y(), hitPos.z(), damage, radius, knockback, mode);
        if (NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(level, explosion)).isCanceled()) {
            return;
        }
        explosion.explode();
        // This stub sends players no explosion packet afterwards, unlike TACZ, which sends one to
        // each nearby player.
        explosion.finalizeExplosion(true);
    }
}
