package com.selrino.magazine;

import com.selrino.ammo.CasingType;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Each form carries a kind value, ascending from 0.0 to 1.0 in declaration order, and a flag for
 * whether only specific guns carry it.
 */
public enum MagazineForm {
    PISTOL(0.0f, false),
    SMG(0.2f, false),
    RIFLE(0.4f, false),
    BOX(0.6f, true),     // M249 / PKM / FN EVOLYS
    P90(0.7f, true),     // the P90 is its own form, not an SMG
    MARKSMAN(0.8f, false),
    SHOTGUN(1.0f, false);

    /** Ids of forms that are no longer used. */
    public static final Set<String> RETIRED = Set.of("drum", "shotgun_drum");

    private final float kind;
    /** Forms that only the guns in {@link #SPECIAL_GUNS} carry. */
    private final boolean special;

    MagazineForm(float kind, boolean special) {
        this.kind = kind;
        this.special = special;
    }

    public float kind() {
        return kind;
    }

    /** Belongs only to specific guns — never chosen by capacity alone in {@link #accepts}. */
    public boolean special() {
        return special;
    }

    public String id() {
        // The id is the lowercase constant name, for example MARKSMAN gives "marksman". byId
        // compares it exactly, so the ids in RETIRED resolve to empty.
        return name().toLowerCase(Locale.ROOT);
    }

    public static java.util.Optional<MagazineForm> byId(String id) {
        if (id == null || id.isEmpty()) {
            return java.util.Optional.empty();
        }
        for (MagazineForm form : values()) {
            if (form.id().equals(id)) {
                return java.util.Optional.of(form);
            }
        }
        return java.util.Optional.empty();
    }

    /** Form of a family at a given capacity. */
    public static MagazineForm of(CasingType family, int baseCapacity) {
        return switch (family) {
            // For the pistol family, 20 rounds gives PISTOL and 21 gives SMG.
            case PISTOL -> baseCapacity > 20 ? SMG : PISTOL;
            // For the rifle family, 45 or more gives BOX, 10 or fewer gives MARKSMAN, and 11 to 44
            // gives RIFLE. For example, 30 gives RIFLE.
            case RIFLE -> baseCapacity >= 45 ? BOX : (baseCapacity <= 10 ? MARKSMAN : RIFLE);
            case P90 -> P90;
            case SNIPER -> MARKSMAN;
            case SHOTGUN -> SHOTGUN;
            case GRENADE -> PISTOL;
        };
    }

    /**
     * A magazine with no form is neutral. Give it the reloading gun's form. Returns the same spec when nothing
     * applies.
     */
    public static MagazineContents applyGunForm(MagazineContents mag, ResourceLocation gunId) {
        // An existing form is never overwritten, and without a gun there is nothing to derive one
        // from.
        if (!mag.form().isEmpty() || gunId == null) {
            return mag;
        }
        // the ammo class's casing, falling back to the neutral family
        java.util.Optional<CasingType> family = com.selrino.ammo.AmmoClass.ofAmmoId(mag.ammoId())
                .flatMap(com.selrino.ammo.AmmoClass::casing)
                .or(() -> MagazineContents.neutralFamily(mag.ammoId()));
        // If neither the ammo class nor the neutral family yields a casing, the magazine keeps its
        // empty form.
        return family
                .map(f -> mag.withForm(forGun(gunId, f, mag.baseCapacity())))
                .orElse(mag);
    }

    /**
     * Form of a magazine, considering the gun too: a gun in {@link #SPECIAL_GUNS} gives its own form when the
     * capacity is the family's special size. Falls back to capacity for everything else.
     */
    public static MagazineForm forGun(ResourceLocation gunId, CasingType family, int baseCapacity) {
        MagazineForm special = gunId == null ? null : SPECIAL_GUNS.get(gunId);
        // A special gun whose magazine is not the family's large size falls back to the capacity
        // rule, so it may get an ordinary form.
        if (special != null && baseCapacity == specialSize(family)) {
            return special;
        }
        return of(family, baseCapacity);
    }

    /** Guns whose magazine has a special form, keyed to that form. */
    public static final Map<ResourceLocation, MagazineForm> SPECIAL_GUNS = Map.of(
            ResourceLocation.fromNamespaceAndPath("tacz", "p90"), P90,
            ResourceLocation.fromNamespaceAndPath("tacz", "m249"), BOX,
            ResourceLocation.fromNamespaceAndPath("tacz", "pkm"), BOX,
            ResourceLocation.fromNamespaceAndPath("tacz", "fn_evolys"), BOX);

    /** The family's large size. */
    static int specialSize(CasingType family) {
        return com.selrino.ammo.AmmoClass.of(family).largeSize();
    }

    /**
     * The form a magazine of {@code size} takes in the given gun, or empty when it doesn't fit: larger than the
     * gun's capacity, not the special size on a special gun, or a special form on any other gun.
     */
    public static java.util.Optional<MagazineForm> accepts(ResourceLocation gunId, CasingType family, int gunCapacity, int size) {
        // The capacity check comes first, so even a special gun rejects a magazine larger than the
        // gun holds.
        if (size > gunCapacity) {
            return java.util.Optional.empty();
        }
        MagazineForm special = gunId == null ? null : SPECIAL_GUNS.get(gunId);
        if (special != null) {
            // A special gun takes only the special size, never a smaller ordinary magazine.
            return size == specialSize(family) ? java.util.Optional.of(special) : java.util.Optional.empty();
        }
        MagazineForm form = of(family, size);
        // On an ordinary gun, a capacity that maps to a special form is rejected. For example, a
        // 45-round rifle magazine maps to BOX and returns empty.
        return form.special() ? java.util.Optional.empty() : java.util.Optional.of(form);
    }
}
