// Stand-in for TACZ's CommonAssetsManager: the server-side store of loaded gun, ammo and attachment indexes, by id.
package com.tacz.guns.resource;

import com.google.gson.Gson;
import com.selrino.compat.tacz.AmmoUnification;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.tacz.guns.resource.index.CommonAmmoIndex;
import com.tacz.guns.resource.index.CommonAttachmentIndex;
import com.tacz.guns.resource.index.CommonGunIndex;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;

public class CommonAssetsManager {
    /** Stand-in only: reads TACZ's index and data files (ids as "namespace:path" strings), as TACZ's own Gson does. */
    public static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(ResourceLocation.class, new TypeAdapter<ResourceLocation>() {
                @Override
                public void write(JsonWriter out, ResourceLocation id) throws IOException {
                    out.value(id == null ? null : id.toString());
                }

                @Override
                public ResourceLocation read(JsonReader in) throws IOException {
                    return ResourceLocation.parse(in.nextString());
                }
            }.nullSafe())
            .create();

    private static final CommonAssetsManager INSTANCE = new CommonAssetsManager();

    private final Map<ResourceLocation, CommonGunIndex> guns = new LinkedHashMap<>();
    private final Map<ResourceLocation, CommonAmmoIndex> ammo = new LinkedHashMap<>();
    private final Map<ResourceLocation, CommonAttachmentIndex> attachments = new LinkedHashMap<>();

    public static CommonAssetsManager get() {
        return INSTANCE;
    }

    // In the game selrino's CommonAssetsManagerMixin hands both gun lookups' results to AmmoUnification;
    // with no mixin runtime the stand-in asks it the same way.
    @Nullable
    public CommonGunIndex getGunIndex(ResourceLocation gunId) {
        return AmmoUnification.apply(gunId, guns.get(gunId));
    }

    public Set<Map.Entry<ResourceLocation, CommonGunIndex>> getAllGuns() {
        return AmmoUnification.applyAll(guns.entrySet());
    }

    @Nullable
    public CommonAmmoIndex getAmmoIndex(ResourceLocation ammoId) {
        return ammo.get(ammoId);
    }

    @Nullable
    public CommonAttachmentIndex getAttachmentIndex(ResourceLocation attachmentId) {
        return attachments.get(attachmentId);
    }

    /** Stand-in only: puts a gun index under its id (for the loader and tests; TACZ fills this from gun packs). */
    public void putGunIndex(ResourceLocation gunId, CommonGunIndex index) {
        guns.put(gunId, index);
    }

    /** Stand-in only: puts an ammo index under its id. */
    public void putAmmoIndex(ResourceLocation ammoId, CommonAmmoIndex index) {
        ammo.put(ammoId, index);
    }

    /** Stand-in only: puts an attachment index under its id. */
    public void putAttachmentIndex(ResourceLocation attachmentId, CommonAttachmentIndex index) {
        attachments.put(attachmentId, index);
    }

    /** Stand-in only: forgets every index, as a resource reload does before reading the packs again. */
    public void clear() {
        guns.clear();
        ammo.clear();
        attachments.clear();
    }
}
