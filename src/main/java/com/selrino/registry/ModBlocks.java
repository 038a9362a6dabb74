/*
 * Registers the five machine blocks with one shared property set, each wired to its block-entity
 * type and a hum sound; two of the sounds are reused across machines.
 */
package com.selrino.registry;

import com.selrino.machine.MachineBlock;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("selrino");

    /**
     * The block-entity type is passed as a supplier because that type is built from this block and
     * cannot exist yet.
     */
    public static final DeferredBlock<MachineBlock> AMMO_PRESS = BLOCKS.register("ammo_press",
            () -> new MachineBlock(machine(), ModBlockEntities.AMMO_PRESS::get, ModSounds.PRESS_HUM));

    public static final DeferredBlock<MachineBlock> MATERIAL_WORKS = BLOCKS.register("material_works",
            () -> new MachineBlock(machine(), ModBlockEntities.MATERIAL_WORKS::get, ModSounds.WORKS_HUM));

    public static final DeferredBlock<MachineBlock> CHIP_FAB = BLOCKS.register("chip_fab",
            () -> new MachineBlock(machine(), ModBlockEntities.CHIP_FAB::get, ModSounds.WORKS_HUM));

    public static final DeferredBlock<MachineBlock> CASE_TUMBLER = BLOCKS.register("case_tumbler",
            () -> new MachineBlock(machine(), ModBlockEntities.CASE_TUMBLER::get, ModSounds.TUMBLER_HUM));

    public static final DeferredBlock<MachineBlock> MAGAZINE_LOADER = BLOCKS.register("magazine_loader",
            () -> new MachineBlock(machine(), ModBlockEntities.MAGAZINE_LOADER::get, ModSounds.PRESS_HUM));

    /**
     * Called once per block, so each block gets its own properties object, with hardness 3.5 and
     * blast resistance 6.0. noOcclusion keeps neighbouring faces rendered. Light is 7 while ACTIVE
     * is true and 0 otherwise, so every block given these properties must carry ACTIVE in its
     * state definition.
     */
    private static BlockBehaviour.Properties machine() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(3.5f, 6.0f)
                .requiresCorrectToolForDrops()
                .sound(SoundType.METAL)
                .noOcclusion()
                .lightLevel(s -> s.getValue(MachineBlock.ACTIVE) ? 7 : 0);
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
    }

    private ModBlocks() {}
}
