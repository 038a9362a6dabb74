// Stand-in for TACZ's GunHudOverlay: the ammo HUD (not drawn here).
package com.tacz.guns.client.gui.overlay;

public class GunHudOverlay {
}
