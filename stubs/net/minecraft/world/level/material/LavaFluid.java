// Stand-in for Minecraft's LavaFluid: lava in its source and flowing forms.
package net.minecraft.world.level.material;

public abstract class LavaFluid extends FlowingFluid {

    @Override
    public Fluid getSource() {
        return Fluids.LAVA;
    }

    public static class Source extends LavaFluid {
        @Override
        public boolean isSource(FluidState state) {
            return true;
        }
    }

    public static class Flowing extends LavaFluid {
        @Override
        public boolean isSource(FluidState state) {
            return false;
        }
    }
}
