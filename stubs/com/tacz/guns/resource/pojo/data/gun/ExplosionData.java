// Stand-in for TACZ's ExplosionData: the explosion part of a bullet's data.
package com.tacz.guns.resource.pojo.data.gun;

import com.google.gson.annotations.SerializedName;

public class ExplosionData {
    @SerializedName("explode")
    private boolean explode = true;
    @SerializedName("radius")
    private float radius = 0.5f;
    @SerializedName("damage")
    private float damage = 2;
    @SerializedName("knockback")
    private boolean knockback = false;
    @SerializedName("destroy_block")
    private boolean destroyBlock = false;

    public boolean isExplode() {
        return explode;
    }

    public float getRadius() {
        return radius;
    }

    public float getDamage() {
        return damage;
    }

    public boolean isKnockback() {
        return knockback;
    }

    public boolean isDestroyBlock() {
        return destroyBlock;
    }
}
