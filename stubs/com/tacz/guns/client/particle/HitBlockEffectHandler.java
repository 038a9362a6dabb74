// Stand-in for TACZ's HitBlockEffectHandler: the client effect of a bullet hitting a block (none here).
package com.tacz.guns.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public class HitBlockEffectHandler {
    public static void handle(ClientLevel level, Vec3 hitPos, Direction face, BlockPos blockPos, String ammoId,
                              String gunId, String displayId, boolean incendiary) {
    }
}
