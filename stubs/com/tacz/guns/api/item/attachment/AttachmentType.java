// Stand-in for TACZ's AttachmentType: the attachment slots of a gun.
package com.tacz.guns.api.item.attachment;

import com.google.gson.annotations.SerializedName;

public enum AttachmentType {
    @SerializedName("scope")
    SCOPE,
    @SerializedName("muzzle")
    MUZZLE,
    @SerializedName("stock")
    STOCK,
    @SerializedName("grip")
    GRIP,
    @SerializedName("laser")
    LASER,
    @SerializedName("extended_mag")
    EXTENDED_MAG,
    @SerializedName("ammo")
    AMMO,
    @SerializedName("none")
    NONE
}
