// Stand-in for Minecraft's EmptyFluid: no fluid.
package net.minecraft.world.level.material;

public class EmptyFluid extends Fluid {
    @Override
    public boolean isSource(FluidState state) {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }
}
