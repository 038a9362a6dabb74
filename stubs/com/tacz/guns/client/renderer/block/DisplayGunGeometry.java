// Stand-in for TACZ's DisplayGunGeometry: only named by the mod's client code through reflection (Class.forName), so it has no members here.
package com.tacz.guns.client.renderer.block;

public class DisplayGunGeometry {
}
