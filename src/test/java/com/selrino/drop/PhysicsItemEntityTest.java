/*
 * Tests that an item of this mod dropped into the level turns into a PhysicsItemEntity keeping its
 * count, while a vanilla stick stays a plain ItemEntity.
 */
package com.selrino.drop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.selrino.TestMod;
import com.selrino.registry.ModItems;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** A dropped item of the mod joins the level as a physics item; other items stay plain. */
class PhysicsItemEntityTest {

    @Test
    void droppedModItemBecomesAPhysicsItem() {
        ServerLevel level = TestMod.level();
        level.addFreshEntity(new ItemEntity(level, 13030.5, 65, 0.5, new ItemStack(ModItems.FIRED_RIFLE_CASING.get(), 3)));
        level.addFreshEntity(new ItemEntity(level, 13030.5, 65, 0.5, new ItemStack(Items.STICK)));
        // The box spans three blocks around the spawn point, wide enough to find both drops.
        List<ItemEntity> items = level.getEntitiesOfClass(ItemEntity.class, new AABB(13029, 64, -1, 13032, 67, 2));
        // Two entities, not three, show that the casing entity was swapped out rather than added
        // alongside.
        assertEquals(2, items.size(), "one entity per drop, the original replaced");
        ItemEntity casing = items.stream().filter(e -> e.getItem().is(ModItems.FIRED_RIFLE_CASING.get())).findFirst().orElseThrow();
        assertSame(PhysicsItemEntity.class, casing.getClass());
        assertEquals(3, casing.getItem().getCount());
        ItemEntity stick = items.stream().filter(e -> e.getItem().is(Items.STICK)).findFirst().orElseThrow();
        assertSame(ItemEntity.class, stick.getClass(), "a vanilla item stays a plain item entity");
        // Discarding both keeps them from showing up in later tests that share this level.
        items.forEach(ItemEntity::discard);
    }
}
