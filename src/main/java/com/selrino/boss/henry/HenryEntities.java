/*
 * Queues the boss's entity types, spawn egg and voice sounds into deferred registers, which do
 * nothing until register(modBus) attaches all three to the mod event bus. On the mod bus,
 * attributes() then builds each living type's attribute map from its class's createAttributes().
 * The spawn egg and the attribute handler reach the entity types through their holders, so they
 * depend on the types being registered.
 */
package com.selrino.boss.henry;

import com.selrino.SelriNo;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Deferred registration: the boss and its entities, its spawn egg, and its sounds. */
@EventBusSubscriber(modid = "selrino", bus = EventBusSubscriber.Bus.MOD)
public final class HenryEntities {
    /**
     * Entity types are created lazily by the suppliers below. Each builder sets the hitbox width
     * and height, client tracking range in chunks, and ticks between position updates.
     */
    public static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "selrino");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("selrino");

    /**
     * The egg passes this holder rather than a resolved type, so it can be built before the type
     * exists.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GigaHenry>> GIGA_HENRY =
            TYPES.register("giga_henry", () -> EntityType.Builder
                    .<GigaHenry>of(GigaHenry::new, MobCategory.MONSTER)
                    .sized(0.6f, 1.95f)
                    .eyeHeight(1.62f)
                    .fireImmune()
                    .clientTrackingRange(12)
                    .updateInterval(2)
                    .build("giga_henry"));

    public static final DeferredHolder<EntityType<?>, EntityType<MilliHenry>> MILLI_HENRY =
            TYPES.register("milli_henry", () -> EntityType.Builder
                    .<MilliHenry>of(MilliHenry::new, MobCategory.MONSTER)
                    .sized(0.5f, 0.5f)
                    .eyeHeight(0.25f)
                    .fireImmune()
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .build("milli_henry"));

    public static final DeferredHolder<EntityType<?>, EntityType<CoilPylon>> COIL_PYLON =
            TYPES.register("coil_pylon", () -> EntityType.Builder
                    .<CoilPylon>of(CoilPylon::new, MobCategory.MISC)
                    .sized(1.0f, 3.2f)
                    .eyeHeight(2.8f)
                    .fireImmune()
                    .clientTrackingRange(10)
                    .updateInterval(10)
                    .build("coil_pylon"));

    /**
     * The 1-tick update interval suits a fast mover; the pylon's 10 fits something that barely
     * moves.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BallLightning>> BALL_LIGHTNING =
            TYPES.register("ball_lightning", () -> EntityType.Builder
                    .<BallLightning>of(BallLightning::new, MobCategory.MONSTER)
                    .sized(0.9f, 0.9f)
                    .eyeHeight(0.45f)
                    .fireImmune()
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("ball_lightning"));

    public static final DeferredHolder<EntityType<?>, EntityType<MagnetDebris>> MAGNET_DEBRIS =
            TYPES.register("magnet_debris", () -> EntityType.Builder
                    .<MagnetDebris>of(MagnetDebris::new, MobCategory.MISC)
                    .sized(0.9f, 0.9f)
                    .fireImmune()
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("magnet_debris"));

    /**
     * The two hex values are the egg's base and spot colours.
     */
    public static final DeferredItem<DeferredSpawnEggItem> GIGA_HENRY_SPAWN_EGG =
            ITEMS.register("giga_henry_spawn_egg", () -> new DeferredSpawnEggItem(
                    GIGA_HENRY, 0x1B2130, 0x4FD8FF, new Item.Properties()));

    /** One sound event per voice line. */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "selrino");
    static {
        // SOUNDS is declared above this block, so it already exists when the block runs. Class
        // initialisation finishes before register(modBus) can read SOUNDS, so every voice line is
        // queued before the register is attached.
        for (HenryVoice.Line line : HenryVoice.Line.values()) {
            // A fresh path per iteration, captured by the lambda below; for example, an id of kill
            // names the sound henry.voice.kill under the mod namespace.
            String path = "henry.voice." + line.id();
            // Variable-range events let the audible distance grow with the volume the sound is
            // played at.
            SOUNDS.register(path, () -> SoundEvent.createVariableRangeEvent(SelriNo.id(path)));
        }
    }

    /**
     * Must be called once from the mod constructor with the mod bus; without it none of these
     * entries reach the game registries.
     */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        ITEMS.register(modBus);
        SOUNDS.register(modBus);
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        // get() resolves the registered type; the attribute map is built fresh from each class's
        // createAttributes().
        event.put(GIGA_HENRY.get(), GigaHenry.createAttributes().build());
        event.put(MILLI_HENRY.get(), MilliHenry.createAttributes().build());
        event.put(COIL_PYLON.get(), CoilPylon.createAttributes().build());
        event.put(BALL_LIGHTNING.get(), BallLightning.createAttributes().build());
    }

    private HenryEntities() {
    }
}
