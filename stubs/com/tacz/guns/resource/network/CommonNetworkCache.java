// Stand-in for TACZ's CommonNetworkCache: the client's copy of the server's gun indexes (empty here, no networking).
package com.tacz.guns.resource.network;

import com.tacz.guns.resource.index.CommonGunIndex;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;

public class CommonNetworkCache {
    public static final CommonNetworkCache INSTANCE = new CommonNetworkCache();

    private final Map<ResourceLocation, CommonGunIndex> guns = new LinkedHashMap<>();

    @Nullable
    public CommonGunIndex getGunIndex(ResourceLocation gunId) {
        return guns.get(gunId);
    }

    public Set<Map.Entry<ResourceLocation, CommonGunIndex>> getAllGuns() {
        return guns.entrySet();
    }
}
