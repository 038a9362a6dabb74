// Stand-in for Minecraft's DoubleTag: an NBT double value.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private final double data;

    DoubleTag(double data) {
        this.data = data;
    }

    /**
     * Always builds a new tag here, while Minecraft reuses one shared tag for 0.0; compare with
     * equals, not ==.
     */
    public static DoubleTag valueOf(double data) {
        return new DoubleTag(data);
    }

    @Override
    public byte getId() {
        return TAG_DOUBLE;
    }

    @Override
    public DoubleTag copy() {
        return this;
    }

    @Override
    public long getAsLong() {
        return net.minecraft.util.Mth.lfloor(data);
    }

    @Override
    public int getAsInt() {
        return net.minecraft.util.Mth.floor(data);
    }

    @Override
    public short getAsShort() {
        return (short) net.minecraft.util.Mth.floor(data);
    }

    @Override
    public byte getAsByte() {
        return (byte) net.minecraft.util.Mth.floor(data);
    }

    @Override
    public double getAsDouble() {
        return data;
    }

    @Override
    public float getAsFloat() {
        return (float) data;
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public String getAsString() {
        return data + "d";
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof DoubleTag other && data == other.data;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(data);
    }
}
