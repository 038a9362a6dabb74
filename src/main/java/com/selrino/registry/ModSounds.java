/*
 * Declares the mod's sound events in one deferred register. Each sound is a variable-range event
 * keyed by SelriNo.id of its dotted name, so the name string is the event's ID path. Besides
 * single sounds for the pouch, casings, magazine loading, machines and mobs, a Family record
 * groups four casing land sounds per material, built by family() from a root name. All holders are
 * static fields that initialize in textual order when the class loads. Calling register(modBus)
 * triggers that loading before SOUNDS is attached to the bus.
 */
package com.selrino.registry;

import com.selrino.SelriNo;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Custom sound events. */
public final class ModSounds {

    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private ModSounds() {}

    /**
     * SOUNDS must stay above every field that calls register(), because static initializers run
     * top to bottom; a holder declared earlier would find SOUNDS still null.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "selrino");

    /**
     * With a variable-range event, how far the sound carries grows with the volume it is played
     * at. DeferredRegister rejects a second entry with the same name, so each string passed here
     * must be unique across the class.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        return SOUNDS.register(name,
                () -> SoundEvent.createVariableRangeEvent(SelriNo.id(name)));
    }

    // --- Pouch ---------------------------------------------------------------

    public static final DeferredHolder<SoundEvent, SoundEvent> POUCH_OPEN = register("pouch.open");

    // --- Spent casings -------------------------------------------------------

    public static final DeferredHolder<SoundEvent, SoundEvent> CASING_DROP = register("casing.drop");

    /** Spent-casing land sounds, one per case size: pistol, rifle, sniper, shotgun. */
    public static final DeferredHolder<SoundEvent, SoundEvent> CASING_LAND_PISTOL = register("casing.land.pistol");
    /**
     * The four case-size sounds share the casing.land prefix and are the same four slots that each
     * Family carries per material.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CASING_LAND_RIFLE = register("casing.land.rifle");
    public static final DeferredHolder<SoundEvent, SoundEvent> CASING_LAND_SNIPER = register("casing.land.sniper");
    public static final DeferredHolder<SoundEvent, SoundEvent> CASING_LAND_SHOTGUN = register("casing.land.shotgun");

    /** Per-material casing land-sound families: the four case-size slots under a material
     *  root ({@code <root>.pistol}/{@code .rifle}/{@code .sniper}/{@code .shotgun}). */
    public record Family(
        DeferredHolder<SoundEvent, SoundEvent> pistol,
        DeferredHolder<SoundEvent, SoundEvent> rifle,
        DeferredHolder<SoundEvent, SoundEvent> sniper,
        DeferredHolder<SoundEvent, SoundEvent> shotgun) {}

    /**
     * Registers four events from one root; for example, "casing.wood" yields casing.wood.pistol,
     * casing.wood.rifle, casing.wood.sniper and casing.wood.shotgun. Calling it twice with the
     * same root would register duplicate names.
     */
    private static Family family(String root) {
        return new Family(
            register(root + ".pistol"),
            register(root + ".rifle"),
            register(root + ".sniper"),
            register(root + ".shotgun"));
    }

    /** Material families for casing land sounds. */
    public static final Family CASING_METAL = family("casing.metal");
    /**
     * Each material family adds four registrations, so the three families account for twelve sound
     * events.
     */
    public static final Family CASING_WOOD = family("casing.wood");
    public static final Family CASING_GLASS = family("casing.glass");

    // Surface-specific casing land sounds.
    public static final DeferredHolder<SoundEvent, SoundEvent> CASING_GRASS = register("casing.grass");
    /**
     * The surface sounds are single events, not Families, so the same sound plays for every case
     * size.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CASING_DIRT = register("casing.dirt");
    public static final DeferredHolder<SoundEvent, SoundEvent> CASING_SAND = register("casing.sand");
    public static final DeferredHolder<SoundEvent, SoundEvent> CASING_GRAVEL = register("casing.gravel");
    public static final DeferredHolder<SoundEvent, SoundEvent> CASING_SNOW = register("casing.snow");
    public static final DeferredHolder<SoundEvent, SoundEvent> CASING_WOOL = register("casing.wool");
    public static final DeferredHolder<SoundEvent, SoundEvent> CASING_LEAVES = register("casing.leaves");
    public static final DeferredHolder<SoundEvent, SoundEvent> CASING_MUD = register("casing.mud");
    public static final DeferredHolder<SoundEvent, SoundEvent> CASING_WATER = register("casing.water");

    // --- Magazine feed --------------------------------------------------------

    /** One round loaded into a magazine. */
    public static final DeferredHolder<SoundEvent, SoundEvent> MAGAZINE_LOAD_ROUND = register("magazine.load_round");

    // --- Machines -------------------------------------------------------------

    /** Press: work cycle and running hum. */
    public static final DeferredHolder<SoundEvent, SoundEvent> PRESS_CYCLE = register("press.cycle");
    /**
     * Each machine has a pair of sounds: a cycle sound for the work step and a hum for running.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> PRESS_HUM = register("press.hum");

    /** Works: work cycle and running hum. */
    public static final DeferredHolder<SoundEvent, SoundEvent> WORKS_CYCLE = register("works.cycle");
    public static final DeferredHolder<SoundEvent, SoundEvent> WORKS_HUM = register("works.hum");

    /** Tumbler: work cycle and running hum. */
    public static final DeferredHolder<SoundEvent, SoundEvent> TUMBLER_CYCLE = register("tumbler.cycle");
    public static final DeferredHolder<SoundEvent, SoundEvent> TUMBLER_HUM = register("tumbler.hum");

    // --- Mobs -----------------------------------------------------------------

    public static final DeferredHolder<SoundEvent, SoundEvent> MECH_AMBIENT = register("mech.ambient");
    /**
     * The mech gets the four usual mob sound slots: ambient, hurt, death and step.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MECH_HURT = register("mech.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> MECH_DEATH = register("mech.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> MECH_STEP = register("mech.step");

    /** Drone rotor hum. */
    public static final DeferredHolder<SoundEvent, SoundEvent> DRONE_HUM = register("drone.hum");

    /**
     * This overload takes an event bus, which keeps it apart from the private String helper above;
     * both share the name register.
     */
    public static void register(IEventBus modBus) {
        SOUNDS.register(modBus);
    }
}
