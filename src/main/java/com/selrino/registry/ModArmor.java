/*
 * Turns each ArmorSet into one armor material and one item per piece when the class loads. Nothing
 * is built yet at that point: the deferred registers call the suppliers later, once the mod bus
 * reaches registration. Items capture the material holder rather than the material, so a piece can
 * be declared before its material exists. Per-piece numbers from ArmorSet.Piece feed both the
 * material's defense table and the item's own attribute modifiers. Durability scales the piece
 * type by the set's factor. register must be called with the mod bus before any holder here, or
 * anything returned by all, can be read.
 */
package com.selrino.registry;

import com.selrino.SelriNo;
import com.selrino.armor.ArmorSet;
import com.selrino.armor.TacticalArmorItem;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers every armor material and armor item.
 *
 * Driven entirely by the data in {@link ArmorSet}: each set becomes an
 * ArmorMaterial whose per-slot defense comes straight from the pieces in it,
 * and a piece absent from a set simply never gets an item.
 */
public final class ModArmor {
    public static final DeferredRegister<ArmorMaterial> MATERIALS =
            DeferredRegister.create(Registries.ARMOR_MATERIAL, "selrino");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("selrino");

    /**
     * One holder per set, filled by the static block below; the EnumMap iterates in enum
     * declaration order.
     */
    public static final Map<ArmorSet, DeferredHolder<ArmorMaterial, ArmorMaterial>> MATERIAL =
            new EnumMap<>(ArmorSet.class);

    /** Piece id -> item, in declaration order. */
    public static final Map<String, DeferredItem<TacticalArmorItem>> PIECES = new LinkedHashMap<>();

    static {
        // Runs once on class load and registers only suppliers, so no material or item exists yet.
        for (ArmorSet set : ArmorSet.values()) {
            DeferredHolder<ArmorMaterial, ArmorMaterial> material =
                    MATERIALS.register(set.id(), () -> material(set));
            MATERIAL.put(set, material);

            // Piece ids double as registry names and PIECES keys, so they must be unique across
            // every set or a later piece clashes with an earlier one.
            for (ArmorSet.Piece piece : set.pieces()) {
                PIECES.put(piece.id(), ITEMS.register(piece.id(),
                        () -> new TacticalArmorItem(material, set, piece,
                                properties(set, piece))));
            }
        }
    }

    static ArmorMaterial material(ArmorSet set) {
        Map<ArmorItem.Type, Integer> defense = new EnumMap<>(ArmorItem.Type.class);
        for (ArmorItem.Type type : ArmorItem.Type.values()) {
            // A type with no piece in the set gets 0; for example, a set holding only a helmet
            // with armor 2 yields helmet 2 and 0 for every other type.
            defense.put(type, set.piece(type).map(ArmorSet.Piece::armor).orElse(0));
        }
        // Repair is passed as a supplier, so the ModItems lookups in repair run only when the
        // ingredient is asked for, not when the material is built.
        return new ArmorMaterial(defense, set.enchantability(), sound(set.family()),
                () -> repair(set.family()), List.of(new ArmorMaterial.Layer(SelriNo.id(set.id()))),
                set.maxToughness(), set.maxKnockback());
    }

    /**
     * The switch has no default, so adding a Family constant will not compile until it is mapped
     * here and in repair.
     */
    private static Holder<SoundEvent> sound(ArmorSet.Family family) {
        return switch (family) {
            case WOOL    -> SoundEvents.ARMOR_EQUIP_LEATHER;
            case ARAMID  -> SoundEvents.ARMOR_EQUIP_CHAIN;
            case CERAMIC -> SoundEvents.ARMOR_EQUIP_IRON;
        };
    }

    /** What an anvil accepts as the repair material, per family. */
    private static Ingredient repair(ArmorSet.Family family) {
        return switch (family) {
            case WOOL    -> Ingredient.of(ItemTags.WOOL);
            case ARAMID  -> Ingredient.of(ModItems.ARAMID_FABRIC.get());
            case CERAMIC -> Ingredient.of(ModItems.CERAMIC_PLATE.get());
        };
    }

    static Item.Properties properties(ArmorSet set, ArmorSet.Piece piece) {
        // Durability is the vanilla per-type base times the set factor; with a factor of 15, a
        // helmet (base 11) gets 165.
        return new Item.Properties()
                .durability(piece.type().getDurability(set.durabilityFactor()))
                .attributes(modifiers(piece));
    }

    /** Armor, toughness and, where present, knockback resistance for the piece's slot. */
    static ItemAttributeModifiers modifiers(ArmorSet.Piece piece) {
        // The modifiers apply only while the item is worn in its own slot.
        EquipmentSlotGroup group = EquipmentSlotGroup.bySlot(piece.type().getSlot());
        // Follows the vanilla armor id scheme, for example minecraft:armor.helmet, and is shared
        // by all three attributes because modifier ids are kept per attribute.
        ResourceLocation id = ResourceLocation.withDefaultNamespace("armor." + piece.type().getName());

        // Toughness is added even when it is zero, unlike knockback.
        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder()
                .add(Attributes.ARMOR,
                        new AttributeModifier(id, piece.armor(), AttributeModifier.Operation.ADD_VALUE), group)
                .add(Attributes.ARMOR_TOUGHNESS,
                        new AttributeModifier(id, piece.toughness(), AttributeModifier.Operation.ADD_VALUE), group);

        // Knockback resistance is only added when the piece has some.
        if (piece.knockback() > 0) {
            builder.add(Attributes.KNOCKBACK_RESISTANCE,
                    new AttributeModifier(id, piece.knockback(), AttributeModifier.Operation.ADD_VALUE), group);
        }
        return builder.build();
    }

    /** Every armor item, in registration order. */
    public static List<TacticalArmorItem> all() {
        List<TacticalArmorItem> out = new ArrayList<>();
        // Resolves each holder, so calling this before registration has finished fails; a new list
        // is built on every call.
        for (DeferredItem<TacticalArmorItem> item : PIECES.values()) out.add(item.get());
        return out;
    }

    /**
     * Both registers must be attached to the mod bus, or none of the holders above ever bind.
     */
    public static void register(IEventBus modBus) {
        MATERIALS.register(modBus);
        ITEMS.register(modBus);
    }

    private ModArmor() {}
}
