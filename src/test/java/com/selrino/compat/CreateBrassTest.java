/*
 * Checks, in a run without Create installed, that each plain brass recipe is loaded and its
 * "_create" twin is absent from the server's recipe manager.
 */
package com.selrino.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.SelriNo;
import com.selrino.TestMod;

import java.util.List;

import net.minecraft.world.item.crafting.RecipeManager;

import org.junit.jupiter.api.Test;

/** Brass follows Create; without it the plain brass recipes load and their Create forms are dropped. */
class CreateBrassTest {

    @Test
    void withoutCreateThePlainBrassRecipesLoadAndTheCreateFormsAreDropped() {
        RecipeManager recipes = TestMod.server().getRecipeManager();
        assertFalse(CreateBrass.active());
        for (String id : List.of("brass_from_scrap_by_hand", "brass_ingot_by_hand",
                "processing/brass_from_scrap", "processing/brass_ingot", "processing/brass_sheet")) {
            assertTrue(recipes.byKey(SelriNo.id(id)).isPresent(), id + " loaded");
            // Every Create form's id is the plain id plus "_create", so one list drives both
            // checks.
            assertTrue(recipes.byKey(SelriNo.id(id + "_create")).isEmpty(), id + "_create dropped");
        }
    }
}
