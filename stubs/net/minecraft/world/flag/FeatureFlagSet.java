// Stand-in for Minecraft's FeatureFlagSet: a set of enabled feature flags.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet(0L);
    private final long mask;

    private FeatureFlagSet(long mask) {
        this.mask = mask;
    }

    public static FeatureFlagSet of() {
        return EMPTY;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FeatureFlagSet other && other.mask == mask;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mask);
    }
}
