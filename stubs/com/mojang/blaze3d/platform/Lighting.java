// Stand-in for Blaze3D's Lighting: shader light setup does nothing here.
package com.mojang.blaze3d.platform;

public class Lighting {
    public static void setupFor3DItems() {
    }
}
