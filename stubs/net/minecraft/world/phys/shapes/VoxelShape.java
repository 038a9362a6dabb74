// Stand-in for Minecraft's VoxelShape: a block-local shape kept as its list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public double min(Direction.Axis axis) {
        double min = Double.POSITIVE_INFINITY;
        for (AABB box : boxes) {
            min = Math.min(min, box.min(axis));
        }
        return min;
    }

    public double max(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) {
            max = Math.max(max, box.max(axis));
        }
        return max;
    }

    public AABB bounds() {
        if (isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        AABB bounds = boxes.get(0);
        for (AABB box : boxes) {
            bounds = bounds.minmax(box);
        }
        return bounds;
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public VoxelShape move(double dx, double dy, double dz) {
        if (isEmpty()) {
            return Shapes.empty();
        }
        List<AABB> moved = new ArrayList<>(boxes.size());
        for (AABB box : boxes) {
            moved.add(box.move(dx, dy, dz));
        }
        return Shapes.of(moved);
    }

    public VoxelShape optimize() {
        return Shapes.join(this, Shapes.empty(), BooleanOp.OR);
    }

    public List<AABB> toAabbs() {
        // Unmodifiable here; Minecraft's toAabbs returns a fresh ArrayList.
        return Collections.unmodifiableList(new ArrayList<>(boxes));
    }

    @Nullable
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (isEmpty()) {
            return null;
        }
        // Lacks Minecraft's zero-length-ray check and its inside hit when the start lies within
        // the shape.
        return AABB.clip(boxes, from, to, pos);
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
