// Stand-in for Minecraft's Direction: the six block faces, with their axes and planes.
package net.minecraft.core;

import java.util.Iterator;
import java.util.function.Predicate;
import net.minecraft.util.Mth;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(1, -1, "down", Axis.Y, new Vec3i(0, -1, 0)),
    UP(0, -1, "up", Axis.Y, new Vec3i(0, 1, 0)),
    NORTH(3, 2, "north", Axis.Z, new Vec3i(0, 0, -1)),
    SOUTH(2, 0, "south", Axis.Z, new Vec3i(0, 0, 1)),
    WEST(5, 1, "west", Axis.X, new Vec3i(-1, 0, 0)),
    EAST(4, 3, "east", Axis.X, new Vec3i(1, 0, 0));

    public static final StringRepresentable.EnumCodec<Direction> CODEC = StringRepresentable.fromEnum(Direction::values);
    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    private final int oppositeIndex;
    private final int data2d;
    private final String name;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int oppositeIndex, int data2d, String name, Axis axis, Vec3i normal) {
        this.oppositeIndex = oppositeIndex;
        this.data2d = data2d;
        this.name = name;
        this.axis = axis;
        this.normal = normal;
    }

    public Direction getOpposite() {
        return values()[oppositeIndex];
    }

    public int getStepX() {
        return normal.getX();
    }

    public int getStepY() {
        return normal.getY();
    }

    public int getStepZ() {
        return normal.getZ();
    }

    public String getName() {
        return name;
    }

    public Axis getAxis() {
        return axis;
    }

    public Vec3i getNormal() {
        return normal;
    }

    public int get2DDataValue() {
        return data2d;
    }

    public static Direction from2DDataValue(int value) {
        return BY_2D[Math.abs(value % BY_2D.length)];
    }

    public static Direction fromYRot(double yRot) {
        return from2DDataValue(Mth.floor(yRot / 90.0 + 0.5) & 3);
    }

    public static Direction getNearest(double x, double y, double z) {
        return getNearest((float) x, (float) y, (float) z);
    }

    public static Direction getNearest(float x, float y, float z) {
        Direction best = NORTH;
        float bestDot = Float.MIN_VALUE;
        for (Direction d : values()) {
            float dot = x * d.normal.getX() + y * d.normal.getY() + z * d.normal.getZ();
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X("x") {
            @Override
            public int choose(int x, int y, int z) {
                return x;
            }

            @Override
            public double choose(double x, double y, double z) {
                return x;
            }
        },
        Y("y") {
            @Override
            public int choose(int x, int y, int z) {
                return y;
            }

            @Override
            public double choose(double x, double y, double z) {
                return y;
            }
        },
        Z("z") {
            @Override
            public int choose(int x, int y, int z) {
                return z;
            }

            @Override
            public double choose(double x, double y, double z) {
                return z;
            }
        };

        private final String name;

        Axis(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public Plane getPlane() {
            return this == Y ? Plane.VERTICAL : Plane.HORIZONTAL;
        }

        @Override
        public boolean test(Direction direction) {
            return direction != null && direction.getAxis() == this;
        }

        @Override
        public String getSerializedName() {
            return name;
        }

        public abstract int choose(int x, int y, int z);

        public abstract double choose(double x, double y, double z);

        @Override
        public String toString() {
            return name;
        }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(new Direction[]{NORTH, EAST, SOUTH, WEST}),
        VERTICAL(new Direction[]{UP, DOWN});

        private final Direction[] faces;

        Plane(Direction[] faces) {
            this.faces = faces;
        }

        @Override
        public boolean test(Direction direction) {
            return direction != null && direction.getAxis().getPlane() == this;
        }

        @Override
        public Iterator<Direction> iterator() {
            return java.util.Arrays.asList(faces).iterator();
        }

        public java.util.stream.Stream<Direction> stream() {
            return java.util.Arrays.stream(faces);
        }
    }
}
