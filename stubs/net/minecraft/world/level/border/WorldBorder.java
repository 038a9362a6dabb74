// Stand-in for Minecraft's WorldBorder: the square edge of the world around a centre.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    public static final double MAX_SIZE = 5.999997E7F;
    private double centerX;
    private double centerZ;
    private double size = MAX_SIZE;

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ(), pos.getX() + 1.0, pos.getZ() + 1.0);
    }

    public boolean isWithinBounds(double x, double z) {
        return isWithinBounds(x, z, x, z);
    }

    public boolean isWithinBounds(AABB box) {
        return isWithinBounds(box.minX, box.minZ, box.maxX - 1.0E-5F, box.maxZ - 1.0E-5F);
    }

    private boolean isWithinBounds(double x1, double z1, double x2, double z2) {
        return x1 >= getMinX() && z1 >= getMinZ() && x2 <= getMaxX() && z2 <= getMaxZ();
    }

    public double getMinX() {
        return centerX - size / 2;
    }

    public double getMinZ() {
        return centerZ - size / 2;
    }

    public double getMaxX() {
        return centerX + size / 2;
    }

    public double getMaxZ() {
        return centerZ + size / 2;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        // This stub only stores the size, unlike Minecraft, which also ends any size change in
        // progress and tells the border's listeners.
        this.size = size;
    }
}
