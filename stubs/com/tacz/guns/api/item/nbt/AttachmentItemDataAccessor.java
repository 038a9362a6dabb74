// Stand-in for TACZ's AttachmentItemDataAccessor: IAttachment's id kept in the stack's CUSTOM_DATA tag; the type comes from the attachment index.
package com.tacz.guns.api.item.nbt;

import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.resource.CommonAssetsManager;
import com.tacz.guns.resource.index.CommonAttachmentIndex;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public interface AttachmentItemDataAccessor extends IAttachment {
    String ATTACHMENT_ID_TAG = "AttachmentId";

    @Override
    @Nonnull
    default ResourceLocation getAttachmentId(ItemStack attachmentStack) {
        CustomData data = attachmentStack.get(DataComponents.CUSTOM_DATA);
        if (data != null && data.copyTag().contains(ATTACHMENT_ID_TAG)) {
            ResourceLocation id = ResourceLocation.tryParse(data.copyTag().getString(ATTACHMENT_ID_TAG));
            return id == null ? DefaultAssets.EMPTY_ATTACHMENT_ID : id;
        }
        return DefaultAssets.EMPTY_ATTACHMENT_ID;
    }

    @Override
    default void setAttachmentId(ItemStack attachmentStack, @Nullable ResourceLocation attachmentId) {
        if (attachmentId != null) {
            CustomData.update(DataComponents.CUSTOM_DATA, attachmentStack,
                    tag -> tag.putString(ATTACHMENT_ID_TAG, attachmentId.toString()));
        }
    }

    @Override
    @Nonnull
    default AttachmentType getType(ItemStack attachmentStack) {
        CommonAttachmentIndex index = CommonAssetsManager.get().getAttachmentIndex(getAttachmentId(attachmentStack));
        return index == null || index.getType() == null ? AttachmentType.NONE : index.getType();
    }
}
