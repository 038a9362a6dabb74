// Stand-in for TACZ's GunData: a gun's data file, read with Gson (CommonAssetsManager.GSON).
package com.tacz.guns.resource.pojo.data.gun;

import com.google.gson.annotations.SerializedName;
import com.selrino.compat.tacz.UnifiedGunData;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.gun.FireMode;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

// the mod's mixin (GunDataMixin) adds UnifiedGunData in the game; the stand-in implements it the same way
public class GunData implements UnifiedGunData {
    @SerializedName("ammo")
    private ResourceLocation ammoId = null;
    @SerializedName("ammo_amount")
    private int ammoAmount = 30;
    @SerializedName("extended_mag_ammo_amount")
    private int @Nullable [] extendedMagAmmoAmount = null;
    @SerializedName("bolt")
    private Bolt bolt = Bolt.OPEN_BOLT;
    @SerializedName("bullet")
    private BulletData bulletData = new BulletData();
    @SerializedName("aim_time")
    private float aimTime = 0.2f;
    @SerializedName("bolt_action_time")
    private float boltActionTime = 0;
    @SerializedName("reload")
    private GunReloadData reloadData = new GunReloadData();
    @SerializedName("fire_mode")
    private List<FireMode> fireModeSet = Collections.singletonList(FireMode.UNKNOWN);
    @SerializedName("weight")
    private float weight = 0;
    @SerializedName("allow_attachments")
    private List<AttachmentType> allowAttachments = null;
    @SerializedName("builtin_attachments")
    private Map<AttachmentType, ResourceLocation> builtInAttachments = new EnumMap<>(AttachmentType.class);

    /**
     * Unlike TACZ's own GunData, this stub also holds the mod's unification state, and being
     * transient it is neither read nor written by Gson.
     */
    private transient volatile boolean selrino$unified;
    private transient ResourceLocation selrino$originalAmmoId;
    private transient int selrino$originalAmmoAmount;

    public ResourceLocation getAmmoId() {
        return ammoId;
    }

    public int getAmmoAmount() {
        return ammoAmount;
    }

    public int @Nullable [] getExtendedMagAmmoAmount() {
        return extendedMagAmmoAmount;
    }

    public Bolt getBolt() {
        return bolt;
    }

    public BulletData getBulletData() {
        return bulletData;
    }

    public float getAimTime() {
        return aimTime;
    }

    public float getBoltActionTime() {
        return boltActionTime;
    }

    public GunReloadData getReloadData() {
        return reloadData;
    }

    public List<FireMode> getFireModeSet() {
        return fireModeSet;
    }

    public float getWeight() {
        return weight;
    }

    @Nullable
    public List<AttachmentType> getAllowAttachments() {
        return allowAttachments;
    }

    public Map<AttachmentType, ResourceLocation> getBuiltInAttachments() {
        return builtInAttachments == null ? Collections.emptyMap() : builtInAttachments;
    }

    @Override
    public boolean selrino$unified() {
        return selrino$unified;
    }

    @Override
    public ResourceLocation selrino$originalAmmoId() {
        return selrino$originalAmmoId;
    }

    @Override
    public int selrino$originalAmmoAmount() {
        return selrino$originalAmmoAmount;
    }

    /**
     * Only the first call has any effect: it keeps the parsed ammo id and amount as the originals,
     * then swaps in the new ones, and later calls return at once.
     */
    @Override
    public void selrino$unify(ResourceLocation newAmmoId, int newAmmoAmount) {
        if (selrino$unified) {
            return;
        }
        selrino$originalAmmoId = this.ammoId;
        selrino$originalAmmoAmount = this.ammoAmount;
        this.ammoId = newAmmoId;
        this.ammoAmount = newAmmoAmount;
        selrino$unified = true;
    }
}
