// Stand-in for Minecraft's WaterFluid: water in its source and flowing forms.
package net.minecraft.world.level.material;

public abstract class WaterFluid extends FlowingFluid {

    @Override
    public Fluid getSource() {
        return Fluids.WATER;
    }

    public static class Source extends WaterFluid {
        @Override
        public boolean isSource(FluidState state) {
            return true;
        }
    }

    public static class Flowing extends WaterFluid {
        @Override
        public boolean isSource(FluidState state) {
            return false;
        }
    }
}
