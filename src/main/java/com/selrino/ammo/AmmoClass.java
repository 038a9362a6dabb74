package com.selrino.ammo;

import com.selrino.SelriNo;

import net.minecraft.resources.ResourceLocation;

/**
 * The fixed set of ammo classes; each name lowercases to a {@code selrino} ammo id.
 * A magazine takes its gun's own class when the gun is listed in {@link #GUN_CLASSES},
 * otherwise the generic class of the gun's type.
 */
public enum AmmoClass {
    /** Pistols & SMGs (generic). */
    PISTOL(15, 30),
    /** Generic rifles & MGs. */
    RIFLE(30, 75),
    /** Snipers. */
    SNIPER(5, 10),
    /** Shotguns. */
    SHOTGUN(8, 20),
    /** Rockets — single round, no casing. */
    ROCKET(1, 1),
    /** Grenade launcher (tacz:m320). */
    GRENADE(1, 1),
    /** P90 (tacz:p90). */
    P90(50, 50);

    private static final ResourceLocation P90_GUN = ResourceLocation.fromNamespaceAndPath("tacz", "p90");
    private static final ResourceLocation M320 = ResourceLocation.fromNamespaceAndPath("tacz", "m320");
    private static final ResourceLocation LONETRAIL = ResourceLocation.fromNamespaceAndPath("tacz", "lonetrail");

    /** Guns whose magazine class is fixed regardless of their type. */
    private static final java.util.Map<ResourceLocation, AmmoClass> GUN_CLASSES =
            java.util.Map.of(P90_GUN, P90, M320, GRENADE, LONETRAIL, SNIPER);

    /**
     * These are magazine capacities; capacityFor ignores them for ROCKET and GRENADE and returns
     * the gun's native capacity instead.
     */
    private final int small;
    private final int large;

    AmmoClass(int small, int large) {
        this.small = small;
        this.large = large;
    }

    /**
     * This name is the ammo id path, e.g. P90 gives selrino:p90, so renaming a constant
     * changes its id. Locale.ROOT keeps the lowercasing independent of the system locale.
     */
    public String serializedName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    public ResourceLocation ammoId() {
        return ResourceLocation.fromNamespaceAndPath(SelriNo.MODID, serializedName());
    }

    /** Capacity of a small magazine of this class. */
    public int smallSize() {
        return small;
    }

    /** Capacity of a large magazine of this class. */
    public int largeSize() {
        return large;
    }

    /** The casing type of this class ({@link CasingType}); rockets have none. */
    public java.util.Optional<CasingType> casing() {
        // The switch has no default, so adding a constant fails to compile until it gets a case
        // here. ROCKET is the only class without a casing.
        return switch (this) {
            case PISTOL -> java.util.Optional.of(CasingType.PISTOL);
            case RIFLE -> java.util.Optional.of(CasingType.RIFLE);
            case SNIPER -> java.util.Optional.of(CasingType.SNIPER);
            case SHOTGUN -> java.util.Optional.of(CasingType.SHOTGUN);
            case ROCKET -> java.util.Optional.empty();
            case GRENADE -> java.util.Optional.of(CasingType.GRENADE);
            case P90 -> java.util.Optional.of(CasingType.P90);
        };
    }

    /** The ammo class a {@link CasingType} belongs to. */
    public static AmmoClass of(CasingType casing) {
        // The switch has no default, so it covers every CasingType constant; of(c.casing().get())
        // returns c for every class except ROCKET.
        return switch (casing) {
            case PISTOL -> PISTOL;
            case RIFLE -> RIFLE;
            case SNIPER -> SNIPER;
            case SHOTGUN -> SHOTGUN;
            case GRENADE -> GRENADE;
            case P90 -> P90;
        };
    }

    /** The generic class of a TaCZ gun TYPE string (case-insensitive); empty for unknown types. */
    public static java.util.Optional<AmmoClass> ofGunType(String type) {
        // A null type gives empty. "dmr" counts as a rifle, and no type maps to GRENADE or P90, so
        // those classes come only from GUN_CLASSES.
        if (type == null) return java.util.Optional.empty();
        return switch (type.toLowerCase(java.util.Locale.ROOT)) {
            case "pistol", "smg" -> java.util.Optional.of(PISTOL);
            case "rifle", "mg", "dmr" -> java.util.Optional.of(RIFLE);
            case "sniper" -> java.util.Optional.of(SNIPER);
            case "shotgun" -> java.util.Optional.of(SHOTGUN);
            case "rpg" -> java.util.Optional.of(ROCKET);
            default -> java.util.Optional.empty();
        };
    }

    /**
     * The class a magazine for {@code gunId} should wear: the gun's own class when it is
     * listed, otherwise its type's generic class.
     */
    public static java.util.Optional<AmmoClass> forGun(ResourceLocation gunId, String type) {
        // A listed gun wins over its type, e.g. tacz:lonetrail is SNIPER whatever type string it
        // has. A null id falls through to the type.
        AmmoClass own = gunId == null ? null : GUN_CLASSES.get(gunId);
        return own != null ? java.util.Optional.of(own) : ofGunType(type);
    }

    /** The class named by a {@code selrino} ammo id, or empty if it is not a class id. */
    public static java.util.Optional<AmmoClass> ofAmmoId(ResourceLocation id) {
        // Only ids in this mod's namespace whose path equals a class name match; anything else
        // gives empty.
        if (id == null || !SelriNo.MODID.equals(id.getNamespace())) return java.util.Optional.empty();
        for (AmmoClass c : values()) {
            if (c.serializedName().equals(id.getPath())) return java.util.Optional.of(c);
        }
        return java.util.Optional.empty();
    }

    /**
     * Whether a gun of this type with the given native capacity takes the large magazine
     * size of its class.
     */
    public static boolean isLargeGun(String type, int baseCapacity) {
        // This check reads the type string, not the class. smg is always large; mg is large only
        // from 45 rounds; shotgun is large above 8 and sniper above 5. Example: a 100-round mg
        // gets RIFLE's 75, a 30-round one gets 30. Every other type stays small.
        if (type == null) return false;
        return switch (type.toLowerCase(java.util.Locale.ROOT)) {
            case "smg" -> true;
            case "mg" -> baseCapacity >= 45;
            case "shotgun" -> baseCapacity > SHOTGUN.small;
            case "sniper" -> baseCapacity > SNIPER.small;
            default -> false;
        };
    }

    /** Magazine capacity for a gun (rockets and grenades keep their native capacity). */
    public static int capacityFor(String type, int baseCapacity) {
        java.util.Optional<AmmoClass> c = ofGunType(type);
        // Unknown types, rockets and grenades keep baseCapacity unchanged.
        if (c.isEmpty() || c.get() == ROCKET || c.get() == GRENADE) return baseCapacity;
        return isLargeGun(type, baseCapacity) ? c.get().large : c.get().small;
    }

    /** Magazine capacity for a specific gun: its own class when it has one, else its type's. */
    public static int capacityFor(ResourceLocation gunId, String type, int baseCapacity) {
        // The class comes from the gun id, but small or large still comes from the type. tacz:m320
        // resolves to GRENADE and keeps its native capacity. A listed gun with type "rifle" gets
        // its class's small size.
        java.util.Optional<AmmoClass> c = forGun(gunId, type);
        if (c.isEmpty() || c.get() == ROCKET || c.get() == GRENADE) return baseCapacity;
        return isLargeGun(type, baseCapacity) ? c.get().large : c.get().small;
    }

    /** Legacy ammo ids mapped to the class that replaces them. */
    private static final java.util.Map<String, AmmoClass> LEGACY = java.util.Map.ofEntries(
            java.util.Map.entry("tacz:9mm", PISTOL),
            java.util.Map.entry("tacz:45acp", PISTOL),
            java.util.Map.entry("tacz:357mag", PISTOL),
            java.util.Map.entry("tacz:50ae", PISTOL),
            java.util.Map.entry("tacz:762x25", PISTOL),
            java.util.Map.entry("tacz:57x28", P90),
            java.util.Map.entry("tacz:46x30", PISTOL),
            java.util.Map.entry("tacz:22wmr", PISTOL),
            java.util.Map.entry("tacz:500mag", PISTOL),
            java.util.Map.entry("tacz:556x45", RIFLE),
            java.util.Map.entry("tacz:545x39", RIFLE),
            java.util.Map.entry("tacz:762x39", RIFLE),
            java.util.Map.entry("tacz:300blk", RIFLE),
            java.util.Map.entry("tacz:58x42", RIFLE),
            java.util.Map.entry("tacz:68x51fury", RIFLE),
            java.util.Map.entry("tacz:6x43", RIFLE),
            java.util.Map.entry("tacz:308", RIFLE),
            java.util.Map.entry("tacz:30_06", SNIPER),
            java.util.Map.entry("tacz:762x54", SNIPER),
            java.util.Map.entry("tacz:792x57", SNIPER),
            java.util.Map.entry("tacz:338", SNIPER),
            java.util.Map.entry("tacz:50bmg", SNIPER),
            java.util.Map.entry("tacz:45_70", SNIPER),
            java.util.Map.entry("tacz:12g", SHOTGUN),
            java.util.Map.entry("tacz:rpg_rocket", ROCKET),
            java.util.Map.entry("tacz:40mm", GRENADE),
            java.util.Map.entry("selrino:guided_rocket", ROCKET)
    );

    /** True when an item id is one of this mod's ammo classes. */
    public static boolean isClassAmmo(ResourceLocation id) {
        // Legacy ids such as tacz:9mm return false here even though legacy() maps them.
        return ofAmmoId(id).isPresent();
    }

    /**
     * The class an ammo id maps to: the class itself for a {@code selrino} class id,
     * otherwise the class listed for a known legacy id.
     */
    public static java.util.Optional<AmmoClass> legacy(ResourceLocation id) {
        // Own class ids win. LEGACY is keyed by the "namespace:path" string, so lookup goes
        // through toString; selrino:guided_rocket is not a class name and is resolved there.
        if (id == null) return java.util.Optional.empty();
        java.util.Optional<AmmoClass> own = ofAmmoId(id);
        if (own.isPresent()) return own;
        return java.util.Optional.ofNullable(LEGACY.get(id.toString()));
    }
}
