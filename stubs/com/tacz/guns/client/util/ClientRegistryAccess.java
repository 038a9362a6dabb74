// Stand-in for TACZ's ClientRegistryAccess: the client level's registries (no client level here).
package com.tacz.guns.client.util;

import javax.annotation.Nullable;
import net.minecraft.core.HolderLookup;

public final class ClientRegistryAccess {
    private ClientRegistryAccess() {
    }

    @Nullable
    public static HolderLookup.Provider registries() {
        return null;
    }
}
