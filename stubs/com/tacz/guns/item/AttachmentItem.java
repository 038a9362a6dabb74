// Stand-in for TACZ's AttachmentItem: the attachment item (tacz:attachment); its attachment id lives on the stack.
package com.tacz.guns.item;

import com.tacz.guns.api.item.nbt.AttachmentItemDataAccessor;
import net.minecraft.world.item.Item;

public class AttachmentItem extends Item implements AttachmentItemDataAccessor {
    public AttachmentItem() {
        super(new Item.Properties().stacksTo(1));
    }
}
