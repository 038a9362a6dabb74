/*
 * Picks the standalone 3D cartridge model, the spacing and the tip color for an ammo stack.
 * Rocket-class ammo is checked first through AmmoClass and gets its own model and the widest
 * spacing; all other ammo is resolved by casing type through CaliberIndex for the given level. ALL
 * gathers the six casing models and the rocket model into one list.
 */
package com.selrino.client;

import com.tacz.guns.api.item.IAmmo;
import com.selrino.SelriNo;
import com.selrino.ammo.AmmoClass;
import com.selrino.ammo.AmmoVariant;
import com.selrino.ammo.AmmoVariants;
import com.selrino.ammo.CaliberIndex;
import com.selrino.ammo.CasingType;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * 3D cartridge models per casing type, plus a rocket model.
 */
public final class CartridgeModels {
    /**
     * Immutable, with one entry for each of the six casing types that the exhaustive switches over
     * CasingType cover, so MODELS::get returns a location for any casing type found.
     */
    private static final Map<CasingType, ModelResourceLocation> MODELS = Map.of(
            CasingType.PISTOL, ModelResourceLocation.standalone(SelriNo.id("item/cartridge_pistol_3d")),
            CasingType.RIFLE, ModelResourceLocation.standalone(SelriNo.id("item/cartridge_rifle_3d")),
            CasingType.SHOTGUN, ModelResourceLocation.standalone(SelriNo.id("item/cartridge_shotgun_3d")),
            CasingType.SNIPER, ModelResourceLocation.standalone(SelriNo.id("item/cartridge_sniper_3d")),
            CasingType.GRENADE, ModelResourceLocation.standalone(SelriNo.id("item/cartridge_grenade_3d")),
            CasingType.P90, ModelResourceLocation.standalone(SelriNo.id("item/cartridge_p90_3d")));
    private static final ModelResourceLocation ROCKET =
            ModelResourceLocation.standalone(SelriNo.id("item/cartridge_rocket_3d"));

    /** Every cartridge model to load. */
    public static final List<ModelResourceLocation> ALL = Stream.concat(
            MODELS.values().stream(), Stream.of(ROCKET)).toList();

    /**
     * The 3D model for an ammo stack: the rocket model for rocket-class ammo,
     * else the model for its casing type. Null when there is none or it
     * failed to load.
     */
    @Nullable
    public static BakedModel forStack(Level level, ItemStack stack) {
        if (!(stack.getItem() instanceof IAmmo ammo)) {
            return null;
        }
        // Rocket class is checked first, so a rocket ammo id never reaches the casing lookup.
        Optional<ModelResourceLocation> rocket = AmmoClass.ofAmmoId(ammo.getAmmoId(stack))
                .filter(c -> c == AmmoClass.ROCKET)
                .map(c -> ROCKET);
        // Optional.or runs the casing lookup only when the rocket check came up empty; an unknown
        // ammo id leaves it empty and forStack returns null.
        var loaded = rocket.or(() -> CaliberIndex.casingFor(level, ammo.getAmmoId(stack)).map(MODELS::get));
        return loaded
                .map(m -> Minecraft.getInstance().getModelManager().getModel(m))
                // an unloaded model comes back as the missing model
                .filter(m -> m != Minecraft.getInstance().getModelManager().getMissingModel())
                .orElse(null);
    }

    /** Spacing between rendered cartridges: rockets and shotgun shells get more room. */
    public static float spacing(Level level, ItemStack stack) {
        // Rockets take precedence over the casing check, getting 0.2.
        if (stack.getItem() instanceof IAmmo a
                && AmmoClass.ofAmmoId(a.getAmmoId(stack)).orElse(null) == AmmoClass.ROCKET) {
            return 0.2f;
        }
        boolean shotgun = stack.getItem() instanceof IAmmo ammo
                && CaliberIndex.casingFor(level, ammo.getAmmoId(stack)).orElse(null) == CasingType.SHOTGUN;
        // Shotgun shells get 0.15; every other casing, and any non-ammo stack, gets 0.09.
        return shotgun ? 0.15f : 0.09f;
    }

    /** The tip color of the cartridge for its ammo variant. */
    public static int tipColor(ItemStack stack) {
        AmmoVariant variant = AmmoVariants.of(stack);
        // With no client level loaded, shotgun stays false, so STANDARD shows the non-shotgun
        // color.
        Level level = Minecraft.getInstance().level;
        boolean shotgun = level != null && stack.getItem() instanceof IAmmo ammo
                && CaliberIndex.casingFor(level, ammo.getAmmoId(stack)).orElse(null) == CasingType.SHOTGUN;
        return switch (variant) {
            // STANDARD is the only variant whose color depends on the casing: red for shotgun
            // shells, copper for everything else.
            case STANDARD -> shotgun ? 0xB82A2A : 0xC97A48;
            case ARMOR_PIERCING -> 0x2E2E30;
            case INCENDIARY -> 0xFF6A2B;
            case DRAGONS_BREATH -> 0xFF8A1F;
            case BLANK -> 0xEDE6D3;
            case MATCH -> 0x55D6FF;
            case SLUG -> 0x9AA0A6;
            case TRACER -> 0xFF4A3D;
            case BIRDSHOT -> 0xE8D27A;
        };
    }

    private CartridgeModels() {}
}
