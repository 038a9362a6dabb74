// Stand-in for TACZ's BedrockGunModel: a gun's Bedrock model and the stack it is drawing (nothing is drawn here).
package com.tacz.guns.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.model.bedrock.BedrockModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class BedrockGunModel extends BedrockModel {
    private ItemStack currentGunItem = ItemStack.EMPTY;

    public ItemStack getCurrentGunItem() {
        return currentGunItem;
    }

    public void render(PoseStack poseStack, ItemStack gunItem, ItemDisplayContext transformType, RenderType renderType,
                       int light, int overlay, float red, float green, float blue, float alpha, MultiBufferSource bufferSource) {
        this.currentGunItem = gunItem;
    }
}
