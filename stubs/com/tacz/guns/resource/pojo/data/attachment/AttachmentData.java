// Stand-in for TACZ's AttachmentData: an attachment's data file (extended magazine level), read with Gson.
package com.tacz.guns.resource.pojo.data.attachment;

import com.google.gson.annotations.SerializedName;

public class AttachmentData {
    @SerializedName("extended_mag_level")
    private int extendedMagLevel = 0;

    public int getExtendedMagLevel() {
        return extendedMagLevel;
    }
}
