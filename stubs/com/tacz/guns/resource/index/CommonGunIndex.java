// Stand-in for TACZ's CommonGunIndex: a loaded gun (index file + data file), held by CommonAssetsManager.
package com.tacz.guns.resource.index;

import com.tacz.guns.resource.pojo.GunIndexPOJO;
import com.tacz.guns.resource.pojo.data.gun.BulletData;
import com.tacz.guns.resource.pojo.data.gun.GunData;

public class CommonGunIndex {
    private GunData gunData;
    private String type;
    private GunIndexPOJO pojo;

    private CommonGunIndex() {
    }

    /** Stand-in only: builds an index from its two parsed files (TACZ builds it while loading a gun pack). */
    public static CommonGunIndex of(GunIndexPOJO pojo, GunData data) {
        CommonGunIndex index = new CommonGunIndex();
        index.pojo = pojo;
        index.type = pojo.getType();
        index.gunData = data;
        return index;
    }

    public GunData getGunData() {
        return gunData;
    }

    public BulletData getBulletData() {
        return gunData.getBulletData();
    }

    public String getType() {
        return type;
    }

    public GunIndexPOJO getPojo() {
        return pojo;
    }

    public boolean canUnloadAmmo() {
        return true;
    }
}
