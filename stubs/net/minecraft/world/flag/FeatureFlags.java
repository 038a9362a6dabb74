// Stand-in for Minecraft's FeatureFlags: the default set of enabled features.
package net.minecraft.world.flag;

public class FeatureFlags {
    /**
     * Empty in this stub, while Minecraft's default set enables the vanilla flag.
     */
    public static final FeatureFlagSet DEFAULT_FLAGS = FeatureFlagSet.of();
}
