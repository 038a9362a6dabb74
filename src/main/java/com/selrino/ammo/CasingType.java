package com.selrino.ammo;

import com.selrino.registry.ModItems;
import com.selrino.registry.ModSounds;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;

/**
 * The casing types a loading press consumes. Each type has a casing item,
 * a fired counterpart and a landing sound.
 */
public enum CasingType {
    PISTOL,
    RIFLE,
    SHOTGUN,
    SNIPER,
    GRENADE,
    /** FN P90 casing; lands with the pistol sound. */
    P90;

    /** Stable lowercase id, the enum name in lower case. */
    public String serializedName() {
        // Locale.ROOT keeps the id the same under every default locale. Renaming a constant
        // changes its id, and byName matches ids exactly and case-sensitively.
        return name().toLowerCase(Locale.ROOT);
    }

    /** The casing item of this type. */
    public Item item() {
        // The switch has no default, so a new constant will not compile until it is mapped here,
        // in firedItem and in landSound.
        return switch (this) {
            case PISTOL -> ModItems.PISTOL_CASING.get();
            case RIFLE -> ModItems.RIFLE_CASING.get();
            case SHOTGUN -> ModItems.SHOTGUN_HULL.get();
            case SNIPER -> ModItems.SNIPER_CASING.get();
            case GRENADE -> ModItems.GRENADE_CASING.get();
            case P90 -> ModItems.P90_CASING.get();
        };
    }

    /** The fired counterpart of {@link #item()}. */
    public Item firedItem() {
        return switch (this) {
            case PISTOL -> ModItems.FIRED_PISTOL_CASING.get();
            case RIFLE -> ModItems.FIRED_RIFLE_CASING.get();
            case SHOTGUN -> ModItems.FIRED_SHOTGUN_HULL.get();
            case SNIPER -> ModItems.FIRED_SNIPER_CASING.get();
            case GRENADE -> ModItems.FIRED_GRENADE_CASING.get();
            case P90 -> ModItems.FIRED_P90_CASING.get();
        };
    }

    /**
     * Landing sound for this casing. P90 shares the pistol sound; sniper and
     * grenade share the sniper sound.
     */
    public SoundEvent landSound() {
        return switch (this) {
            case PISTOL, P90 -> ModSounds.CASING_LAND_PISTOL.get();
            case RIFLE -> ModSounds.CASING_LAND_RIFLE.get();
            case SHOTGUN -> ModSounds.CASING_LAND_SHOTGUN.get();
            case SNIPER, GRENADE -> ModSounds.CASING_LAND_SNIPER.get();
        };
    }

    /** Casing type owning {@code item} — casing or fired casing — if any. */
    public static Optional<CasingType> ofItem(Item item) {
        // Types are checked in declaration order, and both the casing and the fired item count. If
        // two types shared an item, the earlier constant would win.
        for (CasingType t : values()) {
            if (t.item() == item || t.firedItem() == item) {
                return Optional.of(t);
            }
        }
        return Optional.empty();
    }

    /** Casing type by serialized name. */
    public static Optional<CasingType> byName(String name) {
        // A null name gives empty instead of throwing. "Pistol" finds nothing because only the
        // lowercase id matches.
        if (name == null) {
            return Optional.empty();
        }
        for (CasingType t : values()) {
            if (t.serializedName().equals(name)) {
                return Optional.of(t);
            }
        }
        return Optional.empty();
    }
}
