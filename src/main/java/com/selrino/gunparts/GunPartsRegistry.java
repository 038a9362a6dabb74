/*
 * Registers the barrel forge machine (block, block item, block entity type and menu type), its
 * recipe type and serializer, and one item per gun part, all in deferred registers under the
 * "selrino" namespace. Nothing is live until register hands these registers the mod event bus.
 * Each entry is built later by a supplier, which lets the block and its block entity type refer to
 * each other. The static block fills PARTS, and part looks items up in it. registerCapabilities
 * exposes the forge's item handler and energy storage to neighbouring blocks.
 */
package com.selrino.gunparts;

import com.selrino.SelriNo;
import com.selrino.machine.MachineBlock;
import com.selrino.machine.MachineMenu;
import com.selrino.registry.ModSounds;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Gun part items and the barrel forge machine. */
@EventBusSubscriber(modid = "selrino", bus = EventBusSubscriber.Bus.MOD)
public final class GunPartsRegistry {
    /**
     * These registers must be declared above the holders that register into them, because static
     * fields initialise in textual order and an earlier holder would otherwise call register on a
     * null field.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("selrino");
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("selrino");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "selrino");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "selrino");
    public static final DeferredRegister<RecipeType<?>> RECIPE_TYPES =
            DeferredRegister.create(Registries.RECIPE_TYPE, "selrino");
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "selrino");

    public static final DeferredHolder<RecipeType<?>, RecipeType<BarrelForgingRecipe>> BARREL_FORGING_TYPE =
            RECIPE_TYPES.register("barrel_forging", () -> RecipeType.simple(SelriNo.id("barrel_forging")));
    public static final DeferredHolder<RecipeSerializer<?>, BarrelForgingRecipe.Serializer> BARREL_FORGING_SERIALIZER =
            RECIPE_SERIALIZERS.register("barrel_forging", BarrelForgingRecipe.Serializer::new);

    /**
     * The block entity type is passed as a lambda because BARREL_FORGE_ENTITY is declared further
     * down and is still null while this line initialises; the lambda defers the read until the
     * supplier is called.
     */
    public static final DeferredBlock<MachineBlock> BARREL_FORGE = BLOCKS.register("barrel_forge", () -> new MachineBlock(
            BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3.5f, 6f)
                    .requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion(),
            () -> GunPartsRegistry.BARREL_FORGE_ENTITY.get(), ModSounds.WORKS_HUM));
    public static final DeferredItem<BlockItem> BARREL_FORGE_ITEM = ITEMS.registerSimpleBlockItem(BARREL_FORGE);

    /**
     * BARREL_FORGE.get() runs inside the supplier, after the block registry is filled, and makes
     * the barrel forge the only valid block for this type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BarrelForgeBlockEntity>> BARREL_FORGE_ENTITY =
            BLOCK_ENTITIES.register("barrel_forge", () -> BlockEntityType.Builder
                    .of(BarrelForgeBlockEntity::new, BARREL_FORGE.get()).build(null));

    /**
     * The factory rebuilds the menu on the client from the network buffer and reads its own holder
     * lazily, because the lambda runs only after registration.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<MachineMenu>> BARREL_FORGE_MENU =
            MENUS.register("barrel_forge", () -> IMenuTypeExtension.create((id, inv, buf) ->
                    new MachineMenu(GunPartsRegistry.BARREL_FORGE_MENU.get(), id, inv, buf, BarrelForgeBlockEntity.LAYOUT, 3, 1)));

    /** Part id to registered item. */
    public static final Map<String, DeferredItem<? extends Item>> PARTS = new LinkedHashMap<>();

    static {
        // LinkedHashMap keeps insertion order: barrels in BarrelForm declaration order, then the
        // other parts in OTHER_PARTS order.
        for (BarrelForm form : BarrelForm.values()) {
            // The supplier captures the loop's form, so each barrel item is built with its own
            // form.
            PARTS.put(GunParts.barrelId(form),
                    ITEMS.register(GunParts.barrelId(form), () -> new BarrelItem(form, new Item.Properties())));
        }
        for (String id : GunParts.OTHER_PARTS) {
            PARTS.put(id, ITEMS.register(id, () -> new Item(new Item.Properties())));
        }
    }

    /** @return the item for a part id */
    public static Item part(String id) {
        // An unknown id yields null from the map and so a NullPointerException, and a holder read
        // before item registration fails as well.
        return PARTS.get(id).get();
    }

    /**
     * Must be called with the mod event bus before the registry events fire, or none of the
     * entries above ever exist.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        BLOCKS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        MENUS.register(modBus);
        RECIPE_TYPES.register(modBus);
        RECIPE_SERIALIZERS.register(modBus);
    }

    @SubscribeEvent
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // The handler is chosen per side by the block entity, so faces can expose different slots;
        // energy ignores the side and returns the same storage.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, BARREL_FORGE_ENTITY.get(),
                (be, side) -> be.itemHandlerFor(side));
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, BARREL_FORGE_ENTITY.get(),
                (be, side) -> be.energy());
    }

    private GunPartsRegistry() {}
}
