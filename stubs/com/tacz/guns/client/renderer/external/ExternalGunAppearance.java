// Stand-in for TACZ's ExternalGunAppearance: how a held gun looks from outside; Snapshot is one frame's resolved look.
package com.tacz.guns.client.renderer.external;

public final class ExternalGunAppearance {
    private ExternalGunAppearance() {
    }

    public static final class Snapshot {
    }
}
