// Stand-in for TACZ's GunIndexPOJO: a gun's index file (name, type, item type, sort), read with Gson.
package com.tacz.guns.resource.pojo;

import com.google.gson.annotations.SerializedName;

public class GunIndexPOJO {
    @SerializedName("name")
    private String name;
    @SerializedName("type")
    private String type;
    @SerializedName("item_type")
    private String itemType = "modern_kinetic";
    @SerializedName("sort")
    private int sort;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getItemType() {
        return itemType;
    }

    public int getSort() {
        return sort;
    }
}
