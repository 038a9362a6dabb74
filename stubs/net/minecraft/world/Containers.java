// Stand-in for Minecraft's Containers: helpers that drop container contents into the world.
package net.minecraft.world;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.ItemStack;

public class Containers {
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        RandomSource random = level.getRandom();
        while (!stack.isEmpty()) {
            // Uses fixed +0.5 offsets and gives no motion; the game scatters each dropped stack's
            // position and velocity at random.
            ItemEntity entity = new ItemEntity(level, x + 0.5, y + 0.5, z + 0.5, stack.split(random.nextInt(21) + 10));
            level.addFreshEntity(entity);
        }
    }
}
