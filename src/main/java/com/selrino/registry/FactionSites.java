/*
 * Registers the faction-site structure type and its piece type under the "selrino" namespace, each
 * in its own DeferredRegister, and attaches both registers to the mod bus through register. Both
 * entries use the path "faction_site", which does not clash because they target different
 * registries.
 */
package com.selrino.registry;

import com.selrino.structure.FactionSitePiece;
import com.selrino.structure.FactionSiteStructure;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The registry pair for {@link FactionSiteStructure}: its structure type and its piece type. */
public final class FactionSites {

    public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "selrino");
    public static final DeferredRegister<StructurePieceType> STRUCTURE_PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "selrino");

    /**
     * The outer lambda is the registry supplier; the inner one implements StructureType by
     * returning the structure's codec.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<FactionSiteStructure>> FACTION_SITE_TYPE =
            STRUCTURE_TYPES.register("faction_site", () -> () -> FactionSiteStructure.CODEC);
    /**
     * The cast binds FactionSitePiece::new to the constructor that takes only the saved tag.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> FACTION_SITE_PIECE =
            STRUCTURE_PIECES.register("faction_site", () -> (StructurePieceType.ContextlessType) FactionSitePiece::new);

    /**
     * Must run on the mod bus before registration fires, or neither entry is created.
     */
    public static void register(IEventBus modBus) {
        STRUCTURE_TYPES.register(modBus);
        STRUCTURE_PIECES.register(modBus);
    }

    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private FactionSites() {}
}
