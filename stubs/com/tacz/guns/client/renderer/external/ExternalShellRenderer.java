// Stand-in for TACZ's ExternalShellRenderer: third-person ejected shells (none here).
package com.tacz.guns.client.renderer.external;

import org.joml.Vector3f;

public class ExternalShellRenderer {
    public void addShell(int shooterId, Vector3f gunSpaceEjectionPos) {
    }
}
