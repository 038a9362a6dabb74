package com.selrino.machine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Derives each machine's {@link VoxelShape} from JSON on the classpath instead of
 * hand-writing it: {@code machine_shapes.json} holds 16-unit boxes per machine, facing north,
 * which this rotates onto the block state's horizontal facing.
 */
public final class MachineShapes {
    /**
     * Filled lazily per machine name. The getters are synchronized because these plain HashMaps
     * and the loaded JSON are shared.
     */
    private static final Map<String, EnumMap<Direction, VoxelShape>> CACHE = new HashMap<>();
    private static JsonObject data;

    /** A machine's collision shape for the block state's horizontal facing (north = stored). */
    public static synchronized VoxelShape get(String machine, Direction facing) {
        // An unknown machine builds an empty map, so every facing falls back to a full block.
        return CACHE.computeIfAbsent(machine, m -> build(m, false))
                .getOrDefault(facing, net.minecraft.world.phys.shapes.Shapes.block());
    }

    /** Per-machine outline shape cache. */
    private static final Map<String, EnumMap<Direction, VoxelShape>> OUTLINE = new HashMap<>();

    /** A machine's highlight shape: only the major elements, with coordinates snapped to half units. */
    public static synchronized VoxelShape outline(String machine, Direction facing) {
        return OUTLINE.computeIfAbsent(machine, m -> build(m, true))
                .getOrDefault(facing, net.minecraft.world.phys.shapes.Shapes.block());
    }

    /** Major-element test in model space (16-unit boxes). */
    static boolean significant(double dx, double dy, double dz) {
        // At least two sides must be 2 or more and the volume at least 8. 4×4×1 passes (volume
        // 16); 4×1×1 fails.
        int big = (dx >= 2 ? 1 : 0) + (dy >= 2 ? 1 : 0) + (dz >= 2 ? 1 : 0);
        return big >= 2 && dx * dy * dz >= 8;
    }

    /**
     * Rounds to the nearest half: 3.3 gives 3.5, and 3.2 gives 3.0.
     */
    private static double snap(double v) { return Math.round(v * 2) / 2.0; }

    private static EnumMap<Direction, VoxelShape> build(String machine, boolean outline) {
        EnumMap<Direction, VoxelShape> map = new EnumMap<>(Direction.class);
        JsonArray boxes = load().getAsJsonArray(machine);
        if (boxes == null) return map;
        // Only the four horizontal facings are built; up and down use the full-block default.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            VoxelShape shape = net.minecraft.world.phys.shapes.Shapes.empty();
            for (JsonElement el : boxes) {
                JsonArray b = el.getAsJsonArray();
                double x0 = b.get(0).getAsDouble(), y0 = b.get(1).getAsDouble(), z0 = b.get(2).getAsDouble();
                double x1 = b.get(3).getAsDouble(), y1 = b.get(4).getAsDouble(), z1 = b.get(5).getAsDouble();
                if (outline) {
                    if (!significant(x1 - x0, y1 - y0, z1 - z0)) continue;
                    x0 = snap(x0); y0 = snap(y0); z0 = snap(z0);
                    x1 = snap(x1); y1 = snap(y1); z1 = snap(z1);
                }
                double[] r = rotate(x0, z0, x1, z1, facing);
                shape = net.minecraft.world.phys.shapes.Shapes.or(shape,
                        net.minecraft.world.level.block.Block.box(r[0], y0, r[1], r[2], y1, r[3]));
            }
            map.put(facing, shape.optimize());
        }
        return map;
    }

    /** Rotate a north-facing [x0,z0,x1,z1] box to the given horizontal facing (16-unit space). */
    static double[] rotate(double x0, double z0, double x1, double z1, Direction facing) {
        return switch (facing) {
            // SOUTH is a half turn: both axes mirror.
            case SOUTH -> new double[]{16 - x1, 16 - z1, 16 - x0, 16 - z0};
            // A north box x 0–4, z 0–2 becomes x 14–16, z 0–4.
            case EAST -> new double[]{16 - z1, x0, 16 - z0, x1};
            case WEST -> new double[]{z0, 16 - x1, z1, 16 - x0};
            default -> new double[]{x0, z0, x1, z1};
        };
    }

    private static JsonObject load() {
        if (data == null) {
            // A missing resource or a parse failure leaves an empty object. That is cached, so
            // loading is not retried and every machine falls back to a full block.
            try (InputStream in = MachineShapes.class.getResourceAsStream("/selrino/machine_shapes.json")) {
                data = in == null ? new JsonObject()
                        : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                data = new JsonObject();
            }
        }
        return data;
    }

    private MachineShapes() {}
}
