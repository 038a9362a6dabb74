// Stand-in for TACZ's GunReloadData: the reload part of a gun's data file.
package com.tacz.guns.resource.pojo.data.gun;

import com.google.gson.annotations.SerializedName;

public class GunReloadData {
    @SerializedName("type")
    private FeedType type = FeedType.MAGAZINE;
    @SerializedName("infinite")
    private boolean infinite = false;
    @SerializedName("cooldown")
    private GunReloadTime cooldown = new GunReloadTime();

    public FeedType getType() {
        return type;
    }

    public boolean isInfinite() {
        return infinite;
    }

    public GunReloadTime getCooldown() {
        return cooldown;
    }
}
