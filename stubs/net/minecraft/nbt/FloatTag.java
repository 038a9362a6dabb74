// Stand-in for Minecraft's FloatTag: an NBT float value.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private final float data;

    FloatTag(float data) {
        this.data = data;
    }

    /**
     * Always builds a new tag here, while Minecraft reuses one shared tag for 0.0F; compare with
     * equals, not ==.
     */
    public static FloatTag valueOf(float data) {
        return new FloatTag(data);
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public FloatTag copy() {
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
        return data;
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public String getAsString() {
        return data + "f";
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof FloatTag other && data == other.data;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(data);
    }
}
