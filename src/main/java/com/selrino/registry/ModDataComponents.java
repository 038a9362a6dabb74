/*
 * Registers the custom item data components under the selrino namespace. Each component pairs a
 * persistent codec for saving with a stream codec for network sync. Item code reads and writes
 * these through the holders, and the register call must attach the register to the mod bus before
 * any holder resolves.
 */
package com.selrino.registry;

import com.mojang.serialization.Codec;
import com.selrino.ammo.AmmoVariant;
import com.selrino.casing.CasingBoxContents;
import com.selrino.magazine.MagazineContents;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModDataComponents {

    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents("selrino");

    /** Contents of a magazine item. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<MagazineContents>> MAGAZINE =
            COMPONENTS.registerComponentType("magazine",
                    b -> b.persistent(MagazineContents.CODEC)
                            .networkSynchronized(MagazineContents.STREAM_CODEC)
                            .cacheEncoding());

    /** Loaded-round variant of an item. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<AmmoVariant>> AMMO_VARIANT =
            COMPONENTS.registerComponentType("ammo_variant",
                    b -> b.persistent(AmmoVariant.CODEC)
                            .networkSynchronized(AmmoVariant.STREAM_CODEC));

    /** Contents of a Casing Box. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<CasingBoxContents>> CASING_BOX =
            COMPONENTS.registerComponentType("casing_box",
                    b -> b.persistent(CasingBoxContents.CODEC)
                            .networkSynchronized(CasingBoxContents.STREAM_CODEC));

    /** Magnet toggle of a Casing Box. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> CASING_BOX_MAGNET =
            COMPONENTS.registerComponentType("casing_box_magnet",
                    b -> b.persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL));

    /** Spent-casing count, limited to 0..10000. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> SPENT_CASINGS =
            COMPONENTS.registerComponentType("spent_casings",
                    b -> b.persistent(Codec.intRange(0, 10_000))
                            .networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * Call with the mod event bus; the holders above cannot resolve until this register has fired.
     */
    public static void register(IEventBus modBus) { COMPONENTS.register(modBus); }

    private ModDataComponents() {}
}
