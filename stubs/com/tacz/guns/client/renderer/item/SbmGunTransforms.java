// Stand-in for TACZ's SbmGunTransforms: only named by the mod's client code through reflection (Class.forName), so it has no members here.
package com.tacz.guns.client.renderer.item;

public class SbmGunTransforms {
}
