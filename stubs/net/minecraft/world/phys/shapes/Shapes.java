// Stand-in for Minecraft's Shapes: makes and combines VoxelShapes (boolean ops over a grid of the boxes' edges).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = of(List.of());
    private static final VoxelShape BLOCK = of(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    static VoxelShape of(List<AABB> boxes) {
        return new VoxelShape(boxes) {
        };
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (minX > maxX || minY > maxY || minZ > maxZ) {
            throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        }
        return create(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public static VoxelShape create(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (maxX - minX < 1.0E-7 || maxY - minY < 1.0E-7 || maxZ - minZ < 1.0E-7) {
            return empty();
        }
        // A full unit cube gives a new shape here; Minecraft's create returns the shared block()
        // instance.
        return of(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    public static VoxelShape create(AABB box) {
        return create(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    public static VoxelShape or(VoxelShape first, VoxelShape second) {
        return join(first, second, BooleanOp.OR);
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        VoxelShape result = first;
        for (VoxelShape other : others) {
            result = or(result, other);
        }
        return result;
    }

    public static VoxelShape join(VoxelShape first, VoxelShape second, BooleanOp op) {
        if (op.apply(false, false)) {
            throw new IllegalArgumentException("Cannot join two shapes with an op that is true for empty space");
        }
        Grid grid = new Grid(first, second, op);
        return of(grid.merge());
    }

    public static boolean joinIsNotEmpty(VoxelShape first, VoxelShape second, BooleanOp op) {
        if (op.apply(false, false)) {
            throw new IllegalArgumentException("Cannot join two shapes with an op that is true for empty space");
        }
        Grid grid = new Grid(first, second, op);
        for (boolean cell : grid.filled) {
            if (cell) return true;
        }
        return false;
    }

    /** The cells between all box edges of both shapes, each filled as op says. */
    private static final class Grid {
        final double[] xs;
        final double[] ys;
        final double[] zs;
        final boolean[] filled;

        Grid(VoxelShape a, VoxelShape b, BooleanOp op) {
            TreeSet<Double> x = new TreeSet<>(), y = new TreeSet<>(), z = new TreeSet<>();
            for (VoxelShape s : new VoxelShape[]{a, b}) {
                for (AABB box : s.boxes) {
                    x.add(box.minX);
                    x.add(box.maxX);
                    y.add(box.minY);
                    y.add(box.maxY);
                    z.add(box.minZ);
                    z.add(box.maxZ);
                }
            }
            xs = x.stream().mapToDouble(Double::doubleValue).toArray();
            ys = y.stream().mapToDouble(Double::doubleValue).toArray();
            zs = z.stream().mapToDouble(Double::doubleValue).toArray();
            int nx = Math.max(xs.length - 1, 0), ny = Math.max(ys.length - 1, 0), nz = Math.max(zs.length - 1, 0);
            filled = new boolean[nx * ny * nz];
            for (int i = 0; i < nx; i++) {
                for (int j = 0; j < ny; j++) {
                    for (int k = 0; k < nz; k++) {
                        double cx = (xs[i] + xs[i + 1]) / 2, cy = (ys[j] + ys[j + 1]) / 2, cz = (zs[k] + zs[k + 1]) / 2;
                        filled[index(i, j, k)] = op.apply(inside(a, cx, cy, cz), inside(b, cx, cy, cz));
                    }
                }
            }
        }

        private int index(int i, int j, int k) {
            return (i * (ys.length - 1) + j) * (zs.length - 1) + k;
        }

        private static boolean inside(VoxelShape shape, double x, double y, double z) {
            for (AABB box : shape.boxes) {
                if (box.contains(x, y, z)) return true;
            }
            return false;
        }

        /** Greedy merge of filled cells into boxes: grow along z, then y, then x. */
        List<AABB> merge() {
            int nx = Math.max(xs.length - 1, 0), ny = Math.max(ys.length - 1, 0), nz = Math.max(zs.length - 1, 0);
            boolean[] used = new boolean[filled.length];
            List<AABB> out = new ArrayList<>();
            for (int i = 0; i < nx; i++) {
                for (int j = 0; j < ny; j++) {
                    for (int k = 0; k < nz; k++) {
                        if (!free(used, i, j, k)) continue;
                        int k2 = k;
                        while (k2 + 1 < nz && free(used, i, j, k2 + 1)) k2++;
                        int j2 = j;
                        while (j2 + 1 < ny && freeRange(used, i, i, j2 + 1, j2 + 1, k, k2)) j2++;
                        int i2 = i;
                        while (i2 + 1 < nx && freeRange(used, i2 + 1, i2 + 1, j, j2, k, k2)) i2++;
                        for (int a = i; a <= i2; a++)
                            for (int b = j; b <= j2; b++)
                                for (int c = k; c <= k2; c++) used[index(a, b, c)] = true;
                        out.add(new AABB(xs[i], ys[j], zs[k], xs[i2 + 1], ys[j2 + 1], zs[k2 + 1]));
                    }
                }
            }
            return out;
        }

        private boolean free(boolean[] used, int i, int j, int k) {
            int idx = index(i, j, k);
            return filled[idx] && !used[idx];
        }

        private boolean freeRange(boolean[] used, int i1, int i2, int j1, int j2, int k1, int k2) {
            for (int a = i1; a <= i2; a++)
                for (int b = j1; b <= j2; b++)
                    for (int c = k1; c <= k2; c++)
                        if (!free(used, a, b, c)) return false;
            return true;
        }
    }
}
