// Stand-in for TACZ's ShellEjection: the display file's shell ejection velocity.
package com.tacz.guns.client.resource.pojo.display.gun;

import org.joml.Vector3f;

public class ShellEjection {
    private Vector3f initialVelocity = new Vector3f(5, 2, 1);

    public Vector3f getInitialVelocity() {
        return initialVelocity;
    }
}
