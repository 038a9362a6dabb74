package com.selrino.registry;

import com.mojang.serialization.Codec;
import com.selrino.pouch.AmmoPouch;

import java.util.function.Supplier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Player-attached data: the ammo pouch and the player's pouch preferences.
 */
public final class ModAttachments {
    public static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "selrino");

    /** The player's ammo pouch. */
    public static final Supplier<AttachmentType<AmmoPouch>> AMMO_POUCH = TYPES.register("ammo_pouch",
            () -> AttachmentType.serializable(AmmoPouch::new).build());

    /** Whether the pouch is unlocked; off by default, kept across death. */
    public static final Supplier<AttachmentType<Boolean>> POUCH_UNLOCKED = TYPES.register("pouch_unlocked",
            () -> AttachmentType.builder(() -> false).serialize(Codec.BOOL).copyOnDeath().build());

    /** Whether the pouch picks up ammo automatically; on by default, kept across death. */
    public static final Supplier<AttachmentType<Boolean>> POUCH_AUTO_PICKUP = TYPES.register("pouch_auto_pickup",
            () -> AttachmentType.builder(() -> true).serialize(Codec.BOOL).copyOnDeath().build());

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }

    private ModAttachments() {}
}
