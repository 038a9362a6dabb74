// Stand-in for TACZ's DisplayGunModelInstance: only named by the mod's client code through reflection (Class.forName), so it has no members here.
package com.tacz.guns.client.model;

public class DisplayGunModelInstance {
}
