// Stand-in for TACZ's AttachmentIndexPOJO: an attachment's index file (name, type), read with Gson.
package com.tacz.guns.resource.pojo;

import com.google.gson.annotations.SerializedName;
import com.tacz.guns.api.item.attachment.AttachmentType;

public class AttachmentIndexPOJO {
    @SerializedName("name")
    private String name;
    @SerializedName("type")
    private AttachmentType type;

    public String getName() {
        return name;
    }

    public AttachmentType getType() {
        return type;
    }
}
