// Stand-in for Minecraft's Vec3: an immutable double 3D vector with its arithmetic.
package net.minecraft.world.phys;

import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;
import org.joml.Vector3f;

public class Vec3 implements Position {
    public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);

    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3(Vector3f vector) {
        this(vector.x(), vector.y(), vector.z());
    }

    public static Vec3 atLowerCornerOf(Vec3i pos) {
        return new Vec3(pos.getX(), pos.getY(), pos.getZ());
    }

    public static Vec3 atLowerCornerWithOffset(Vec3i pos, double dx, double dy, double dz) {
        return new Vec3(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
    }

    public static Vec3 atCenterOf(Vec3i pos) {
        return atLowerCornerWithOffset(pos, 0.5, 0.5, 0.5);
    }

    public static Vec3 atBottomCenterOf(Vec3i pos) {
        return atLowerCornerWithOffset(pos, 0.5, 0.0, 0.5);
    }

    public static Vec3 directionFromRotation(float xRot, float yRot) {
        // Uses exact Math.sin and Math.cos, where Minecraft's version reads Mth's sine lookup
        // table, so results can differ slightly.
        float cy = (float) Math.cos(-yRot * ((float) Math.PI / 180F) - (float) Math.PI);
        float sy = (float) Math.sin(-yRot * ((float) Math.PI / 180F) - (float) Math.PI);
        float cx = -(float) Math.cos(-xRot * ((float) Math.PI / 180F));
        float sx = (float) Math.sin(-xRot * ((float) Math.PI / 180F));
        return new Vec3(sy * cx, sx, cy * cx);
    }

    public Vec3 normalize() {
        double len = Math.sqrt(x * x + y * y + z * z);
        return len < 1.0E-4 ? ZERO : new Vec3(x / len, y / len, z / len);
    }

    public double dot(Vec3 other) {
        return x * other.x + y * other.y + z * other.z;
    }

    public Vec3 cross(Vec3 other) {
        return new Vec3(y * other.z - z * other.y, z * other.x - x * other.z, x * other.y - y * other.x);
    }

    public Vec3 subtract(Vec3 other) {
        return subtract(other.x, other.y, other.z);
    }

    public Vec3 subtract(double dx, double dy, double dz) {
        return add(-dx, -dy, -dz);
    }

    public Vec3 add(Vec3 other) {
        return add(other.x, other.y, other.z);
    }

    public Vec3 add(double dx, double dy, double dz) {
        return new Vec3(x + dx, y + dy, z + dz);
    }

    public boolean closerThan(Position pos, double distance) {
        return distanceToSqr(pos.x(), pos.y(), pos.z()) < distance * distance;
    }

    public double distanceTo(Vec3 other) {
        return Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Vec3 other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = ox - x;
        double dy = oy - y;
        double dz = oz - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vec3 scale(double factor) {
        return multiply(factor, factor, factor);
    }

    public Vec3 reverse() {
        return scale(-1.0);
    }

    public Vec3 multiply(Vec3 other) {
        return multiply(other.x, other.y, other.z);
    }

    public Vec3 multiply(double fx, double fy, double fz) {
        return new Vec3(x * fx, y * fy, z * fz);
    }

    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public double lengthSqr() {
        return x * x + y * y + z * z;
    }

    public double horizontalDistance() {
        return Math.sqrt(x * x + z * z);
    }

    public double horizontalDistanceSqr() {
        return x * x + z * z;
    }

    public Vec3 lerp(Vec3 to, double delta) {
        return new Vec3(x + delta * (to.x - x), y + delta * (to.y - y), z + delta * (to.z - z));
    }

    public Vec3 xRot(float angle) {
        // Exact Math trigonometry here too, unlike Minecraft's Mth table; the same holds for yRot
        // and zRot below.
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        return new Vec3(x, y * c + z * s, z * c - y * s);
    }

    public Vec3 yRot(float angle) {
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        return new Vec3(x * c + z * s, y, z * c - x * s);
    }

    public Vec3 zRot(float angle) {
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        return new Vec3(x * c + y * s, y * c - x * s, z);
    }

    public double get(Direction.Axis axis) {
        return axis.choose(x, y, z);
    }

    public Vec3 with(Direction.Axis axis, double value) {
        double nx = axis == Direction.Axis.X ? value : x;
        double ny = axis == Direction.Axis.Y ? value : y;
        double nz = axis == Direction.Axis.Z ? value : z;
        return new Vec3(nx, ny, nz);
    }

    public Vec3 relative(Direction direction, double distance) {
        Vec3i n = direction.getNormal();
        return new Vec3(x + distance * n.getX(), y + distance * n.getY(), z + distance * n.getZ());
    }

    @Override
    public final double x() {
        return x;
    }

    @Override
    public final double y() {
        return y;
    }

    @Override
    public final double z() {
        return z;
    }

    public Vector3f toVector3f() {
        return new Vector3f((float) x, (float) y, (float) z);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec3 v)) return false;
        return Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0;
    }

    @Override
    public int hashCode() {
        long h = Double.doubleToLongBits(x);
        int r = (int) (h ^ h >>> 32);
        h = Double.doubleToLongBits(y);
        r = 31 * r + (int) (h ^ h >>> 32);
        h = Double.doubleToLongBits(z);
        return 31 * r + (int) (h ^ h >>> 32);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
