// Stand-in for TACZ's IrisCompat: whether Iris is drawing its shadow pass (Iris absent here).
package com.tacz.guns.compat.iris;

public final class IrisCompat {
    private IrisCompat() {
    }

    public static boolean isRenderShadow() {
        return false;
    }
}
