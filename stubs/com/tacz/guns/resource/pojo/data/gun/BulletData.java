// Stand-in for TACZ's BulletData: the bullet part of a gun's data file.
package com.tacz.guns.resource.pojo.data.gun;

import com.google.gson.annotations.SerializedName;
import org.jetbrains.annotations.Nullable;

public class BulletData {
    @SerializedName("life")
    private float lifeSecond = 10f;
    @SerializedName("bullet_amount")
    private int bulletAmount = 1;
    @SerializedName("damage")
    private float damageAmount = 5;
    @SerializedName("speed")
    private float speed = 5;
    @SerializedName("gravity")
    private float gravity = 0;
    @SerializedName("explosion")
    private @Nullable ExplosionData explosionData;

    public float getLifeSecond() {
        return lifeSecond;
    }

    public int getBulletAmount() {
        return bulletAmount;
    }

    public float getDamageAmount() {
        return damageAmount;
    }

    public float getSpeed() {
        return speed;
    }

    public float getGravity() {
        return gravity;
    }

    @Nullable
    public ExplosionData getExplosionData() {
        return explosionData;
    }
}
