// Stand-in for TACZ's IAttachment: access to the attachment id an attachment stack carries.
package com.tacz.guns.api.item;

import com.tacz.guns.api.item.attachment.AttachmentType;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IAttachment {
    @Nullable
    static IAttachment getIAttachmentOrNull(@Nullable ItemStack stack) {
        if (stack != null && stack.getItem() instanceof IAttachment iAttachment) {
            return iAttachment;
        }
        return null;
    }

    @Nonnull
    ResourceLocation getAttachmentId(ItemStack attachmentStack);

    void setAttachmentId(ItemStack attachmentStack, @Nullable ResourceLocation attachmentId);

    @Nonnull
    AttachmentType getType(ItemStack attachmentStack);
}
