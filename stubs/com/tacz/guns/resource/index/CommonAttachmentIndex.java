// Stand-in for TACZ's CommonAttachmentIndex: a loaded attachment (type and data), held by CommonAssetsManager.
package com.tacz.guns.resource.index;

import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.resource.pojo.AttachmentIndexPOJO;
import com.tacz.guns.resource.pojo.data.attachment.AttachmentData;

public class CommonAttachmentIndex {
    private AttachmentType type;
    private AttachmentData data;
    private AttachmentIndexPOJO pojo;

    private CommonAttachmentIndex() {
    }

    /** Stand-in only: builds an index from its two parsed files (TACZ builds it while loading a gun pack). */
    public static CommonAttachmentIndex of(AttachmentIndexPOJO pojo, AttachmentData data) {
        CommonAttachmentIndex index = new CommonAttachmentIndex();
        index.pojo = pojo;
        index.type = pojo.getType();
        index.data = data;
        return index;
    }

    public AttachmentType getType() {
        return type;
    }

    public AttachmentData getData() {
        return data;
    }

    public AttachmentIndexPOJO getPojo() {
        return pojo;
    }
}
