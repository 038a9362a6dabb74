// Stand-in for TACZ's DefaultGunAttachments: the attachments a gun comes with by default (its data's built-in ones).
package com.tacz.guns.util;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.attachment.AttachmentType;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public final class DefaultGunAttachments {
    private DefaultGunAttachments() {
    }

    public static Map<AttachmentType, ResourceLocation> defaults(ResourceLocation gunId) {
        Map<AttachmentType, ResourceLocation> map = new EnumMap<>(AttachmentType.class);
        TimelessAPI.getCommonGunIndex(gunId).ifPresent(index -> map.putAll(index.getGunData().getBuiltInAttachments()));
        return map;
    }
}
