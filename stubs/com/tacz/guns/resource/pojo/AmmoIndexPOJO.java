// Stand-in for TACZ's AmmoIndexPOJO: an ammo's index file (name, stack size), read with Gson.
package com.tacz.guns.resource.pojo;

import com.google.gson.annotations.SerializedName;

public class AmmoIndexPOJO {
    @SerializedName("name")
    private String name;
    @SerializedName("stack_size")
    private int stackSize = 64;

    public String getName() {
        return name;
    }

    public int getStackSize() {
        return stackSize;
    }
}
