// Stand-in for TACZ's FeedType: how a gun is reloaded.
package com.tacz.guns.resource.pojo.data.gun;

import com.google.gson.annotations.SerializedName;

public enum FeedType {
    @SerializedName("magazine")
    MAGAZINE,
    @SerializedName("manual")
    MANUAL,
    @SerializedName("inventory")
    INVENTORY,
    @SerializedName("fuel")
    FUEL
}
