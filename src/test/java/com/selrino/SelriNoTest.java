/*
 * Checks mod startup through the shared TestMod fixture. By reflection, it walks every public
 * static DeferredRegister in the listed registry classes and checks each entry against the live
 * built-in registry. It also checks one companion entity's registered id, and which event-bus
 * subscriber classes joined for the running side. Every test reaches the mod through
 * TestMod.load(), which chooses the side from a system property.
 */
package com.selrino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.boss.henry.HenryEntities;
import com.selrino.defense.DefenseRegistry;
import com.selrino.gunparts.GunPartsRegistry;
import com.selrino.induction.InductionRegistry;
import com.selrino.registry.ArmedVariants;
import com.selrino.registry.CommandoBoss;
import com.selrino.registry.Companions;
import com.selrino.registry.FactionSites;
import com.selrino.registry.ModArmor;
import com.selrino.registry.ModAttachments;
import com.selrino.registry.ModBlockEntities;
import com.selrino.registry.ModBlocks;
import com.selrino.registry.ModCreativeTab;
import com.selrino.registry.ModDataComponents;
import com.selrino.registry.ModEntities;
import com.selrino.registry.ModItems;
import com.selrino.registry.ModMenus;
import com.selrino.registry.ModParticles;
import com.selrino.registry.ModRecipes;
import com.selrino.registry.ModSounds;
import com.selrino.registry.NetherLegion;
import com.selrino.registry.ZombieVariants;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.junit.jupiter.api.Test;

/** The mod loads, every register the constructor hands the mod bus is filled, subscribers join. */
class SelriNoTest {

    /** The classes SelriNo's constructor registers on the mod bus, in its order. */
    private static final List<Class<?>> REGISTER_CLASSES = List.of(ModBlocks.class, ModItems.class,
            ModArmor.class, DefenseRegistry.class, InductionRegistry.class, GunPartsRegistry.class,
            HenryEntities.class, ModBlockEntities.class, ModEntities.class, ZombieVariants.class,
            NetherLegion.class, Companions.class, ArmedVariants.class, CommandoBoss.class, FactionSites.class,
            ModCreativeTab.class, ModRecipes.class, ModAttachments.class, ModMenus.class, ModSounds.class,
            ModDataComponents.class, ModParticles.class);

    @Test
    void everyRegisterClassFillsItsRegistry() throws IllegalAccessException {
        TestMod.load();
        int registers = 0;
        for (Class<?> owner : REGISTER_CLASSES) {
            // getFields returns only public fields, including inherited ones, so a register in a
            // non-public field is never visited.
            for (Field f : owner.getFields()) {
                // Skips instance fields and any field whose type is not a DeferredRegister.
                // Registers are static, so f.get(null) below needs no instance.
                if (!Modifier.isStatic(f.getModifiers()) || !DeferredRegister.class.isAssignableFrom(f.getType())) {
                    continue;
                }
                DeferredRegister<?> register = (DeferredRegister<?>) f.get(null);
                registers++;
                // Looks up the register's registry key in the root registry of registries by its
                // location. This gives the live registry that the register's entries should have
                // been added to.
                Registry<?> registry = BuiltInRegistries.REGISTRY.get(register.getRegistryKey().location());
                assertFalse(register.getEntries().isEmpty(), owner.getSimpleName() + "." + f.getName());
                for (DeferredHolder<?, ?> holder : register.getEntries()) {
                    ResourceLocation id = holder.getId();
                    // Each holder must be bound, listed under its own id, and resolve to the very
                    // instance the registry returns for that id.
                    assertTrue(holder.isBound(), id + " is bound");
                    assertTrue(registry.containsKey(id), id + " is in " + registry.key().location());
                    assertSame((Object) holder.get(), registry.get(id), id.toString());
                }
            }
        }
        // Makes sure the per-entry checks actually ran. If no class exposed a register, the loop
        // would assert nothing, and this check would fail instead.
        assertTrue(registers >= REGISTER_CLASSES.size(), "each class holds a register");
    }

    @Test
    void companionsRegistersReachTheModBus() {
        TestMod.load();
        assertTrue(Companions.PLAYER_DRONE.isBound());
        // The key must be in the mod's namespace with the player_drone path. This shows the type
        // went into the entity-type registry under that id.
        assertEquals("selrino:player_drone", BuiltInRegistries.ENTITY_TYPE.getKey(Companions.PLAYER_DRONE.get()).toString());
    }

    @Test
    void subscribersJoinTheirBusForTheSide() {
        List<Class<?>> subscribers = TestMod.load().subscribers();
        assertTrue(subscribers.contains(DefenseRegistry.class), "mod-bus subscriber");
        assertTrue(subscribers.contains(com.selrino.pouch.PouchEvents.class), "game-bus subscriber");
        // The client-only class must be present exactly when the loaded side is the client, and
        // absent on a dedicated server.
        assertEquals(TestMod.load().dist().isClient(), subscribers.contains(com.selrino.client.HintTooltips.class),
                "client-only subscriber only on the client");
        // Each joined class's EventBusSubscriber annotation must list the running side among its
        // value entries.
        for (Class<?> c : subscribers) {
            assertTrue(List.of(c.getAnnotation(EventBusSubscriber.class).value()).contains(TestMod.load().dist()),
                    c.getName());
        }
    }
}
