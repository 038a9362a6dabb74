// Stand-in for TACZ's ShellRender: the first-person ejected shells of a gun model (not drawn here).
package com.tacz.guns.client.model.functional;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.BedrockGunModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import org.joml.Vector3f;

public class ShellRender {
    public static boolean isSelf = false;
    private final BedrockGunModel bedrockGunModel;

    public ShellRender(BedrockGunModel bedrockGunModel) {
        this.bedrockGunModel = bedrockGunModel;
    }

    public void addShell(Vector3f randomVelocity) {
    }

    public void render(PoseStack poseStack, VertexConsumer vertexBuffer, ItemDisplayContext transformType,
                       int light, int overlay, MultiBufferSource bufferSource) {
    }
}
