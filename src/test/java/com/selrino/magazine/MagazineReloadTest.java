/*
 * Goes through a magazine's life in one test. A magazine is crafted from a blank and a registered
 * 15-round gun, then loaded by hand from 20 rounds until use ends. It is swapped into the gun
 * through MagazineReload, as a TACZ reload would ask for 15 rounds. Recipes are then checked for
 * emptying a loaded magazine and for adding an extension. The helper craft looks up a recipe in a
 * 2x2 grid and builds its result.
 */
package com.selrino.magazine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.ammo.AmmoClass;
import com.selrino.registry.ModItems;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.builder.GunItemBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;

import org.junit.jupiter.api.Test;

/** A magazine is made from the gun, loaded by hand, swapped in on reload, and emptied in the grid. */
class MagazineReloadTest {

    @Test
    void magazineIsMadeLoadedAndSwappedIn() {
        ServerLevel level = TestMod.level();
        TestMod.gun("tacz:test_glock", "pistol", "{\"ammo\":\"tacz:9mm\",\"ammo_amount\":15}");
        ItemStack gun = GunItemBuilder.create().setId(ResourceLocation.parse("tacz:test_glock")).setAmmoCount(0).build();

        // Crafting a blank with the gun yields a magazine whose capacity, 15, is the gun's
        // ammo_amount.
        ItemStack mag = craft(level, new ItemStack(ModItems.MAGAZINE_BLANK.get()), gun);
        assertInstanceOf(MagazineItem.class, mag.getItem(), "magazine_from_gun");
        assertEquals(15, MagazineItem.contents(mag).orElseThrow().capacity());

        ServerPlayer player = TestMod.player(0.5, 70, -200.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, TestMod.rounds(AmmoClass.PISTOL, 20));
        player.setItemInHand(InteractionHand.OFF_HAND, mag);
        // Starts using the offhand magazine, which loads rounds from the main hand while use
        // lasts.
        player.getOffhandItem().use(level, player, InteractionHand.OFF_HAND);
        // Player ticks go on until item use stops or the 121-tick limit is reached.
        for (int i = 0; i < 15 * 8 + 1 && player.isUsingItem(); i++) {
            player.doTick();
        }
        assertEquals(15, MagazineItem.contents(player.getOffhandItem()).orElseThrow().rounds(), "loaded by hand");
        // Fifteen of the 20 rounds went into the magazine, leaving 5.
        assertEquals(5, player.getMainHandItem().getCount());

        player.setItemInHand(InteractionHand.MAIN_HAND, gun);
        IGunOperator op = IGunOperator.fromLivingEntity(player);
        op.initialData();
        op.draw(player::getMainHandItem);
        // TACZ's reload asks for the rounds it needs; the mod's mixin on that request swaps magazines.
        assertTrue(MagazineReload.applies(player, gun));
        // Asks for 15 rounds with 15 needed; all 15 come from the loaded offhand magazine, which
        // leaves the offhand.
        assertEquals(15, MagazineReload.onConsume(player, gun, op.getDataHolder(), 15, 15));
        assertTrue(player.getOffhandItem().isEmpty(), "the loaded magazine went into the gun");
        assertEquals(15, InsertedMagazine.get(gun).orElseThrow().capacity());

        ItemStack loaded = MagazineItem.create(new MagazineContents(AmmoClass.PISTOL.ammoId(), 15, 15));
        // A loaded magazine crafted alone comes back with 0 rounds.
        assertEquals(0, MagazineItem.contents(craft(level, loaded)).orElseThrow().rounds(), "magazine_empty");
        // Crafting an empty magazine with an extension raises its extension level from 0 to 1.
        assertEquals(1, MagazineItem.contents(craft(level, MagazineItem.create(new MagazineContents(AmmoClass.PISTOL.ammoId(),
                15, 0)), new ItemStack(ModItems.MAGAZINE_EXTENSION.get()))).orElseThrow().extensionLevel(), "magazine_extension");
    }

    /**
     * Items are placed in order in a 2x2 grid and the rest is padded with empty stacks. Building
     * the result of the first crafting recipe that matches fails the test through orElseThrow when
     * none does.
     */
    private static ItemStack craft(ServerLevel level, ItemStack... items) {
        List<ItemStack> grid = new ArrayList<>(List.of(items));
        while (grid.size() < 4) {
            grid.add(ItemStack.EMPTY);
        }
        CraftingInput input = CraftingInput.of(2, 2, grid);
        return level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level).orElseThrow()
                .value().assemble(input, level.registryAccess());
    }
}
