// Stand-in for TACZ's ClientGunIndex: a gun's client-side index (its type); none are loaded here.
package com.tacz.guns.client.resource.index;

public class ClientGunIndex {
    private String type;

    public String getType() {
        return type;
    }
}
