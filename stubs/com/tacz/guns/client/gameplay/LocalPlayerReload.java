// Stand-in for TACZ's LocalPlayerReload: the local player's reload key action (nothing to send here).
package com.tacz.guns.client.gameplay;

public class LocalPlayerReload {
    public void reload() {
    }
}
