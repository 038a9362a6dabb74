// Stand-in for TACZ's CommonAmmoIndex: a loaded ammo type, held by CommonAssetsManager.
package com.tacz.guns.resource.index;

import com.tacz.guns.resource.pojo.AmmoIndexPOJO;

public class CommonAmmoIndex {
    private AmmoIndexPOJO pojo;
    private int stackSize;

    private CommonAmmoIndex() {
    }

    /** Stand-in only: builds an index from its parsed index file (TACZ builds it while loading a gun pack). */
    public static CommonAmmoIndex of(AmmoIndexPOJO pojo) {
        CommonAmmoIndex index = new CommonAmmoIndex();
        index.pojo = pojo;
        index.stackSize = Math.max(pojo.getStackSize(), 1);
        return index;
    }

    public int getStackSize() {
        return stackSize;
    }

    public AmmoIndexPOJO getPojo() {
        return pojo;
    }
}
