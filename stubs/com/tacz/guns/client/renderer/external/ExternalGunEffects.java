// Stand-in for TACZ's ExternalGunEffects: third-person gun effects (nothing drawn here).
package com.tacz.guns.client.renderer.external;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;

public final class ExternalGunEffects {
    private ExternalGunEffects() {
    }

    public static void renderThirdPerson(ExternalGunAppearance.Snapshot appearance, PoseStack modelSpace,
                                         MultiBufferSource buffers, int light, int overlay) {
    }
}
