// Stand-in for TACZ's ClientAmmoIndex: an ammo's client-side index (its slot texture); none are loaded here.
package com.tacz.guns.client.resource.index;

import net.minecraft.resources.ResourceLocation;

public class ClientAmmoIndex {
    private ResourceLocation slotTextureLocation;

    public ResourceLocation getSlotTextureLocation() {
        return slotTextureLocation;
    }
}
