// Stand-in for Minecraft's CubeDefinition: one box of a part, baked into a ModelPart.Cube.
package net.minecraft.client.model.geom.builders;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

public final class CubeDefinition {
    private final String comment;
    private final float originX;
    private final float originY;
    private final float originZ;
    private final float dimensionX;
    private final float dimensionY;
    private final float dimensionZ;
    private final CubeDeformation grow;
    private final boolean mirror;
    private final int texU;
    private final int texV;
    private final Set<Direction> visibleFaces;

    /**
     * texScaleU and texScaleV are dropped here, so bake passes the bare texture size where the
     * game multiplies it by the cube's texture scale.
     */
    CubeDefinition(String comment, float texCoordU, float texCoordV, float originX, float originY, float originZ,
            float dimensionX, float dimensionY, float dimensionZ, CubeDeformation grow, boolean mirror,
            float texScaleU, float texScaleV, Set<Direction> visibleFaces) {
        this.comment = comment;
        this.texU = (int) texCoordU;
        this.texV = (int) texCoordV;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.dimensionX = dimensionX;
        this.dimensionY = dimensionY;
        this.dimensionZ = dimensionZ;
        this.grow = grow;
        this.mirror = mirror;
        this.visibleFaces = visibleFaces;
    }

    public ModelPart.Cube bake(int texWidth, int texHeight) {
        return new ModelPart.Cube(texU, texV, originX, originY, originZ, dimensionX, dimensionY, dimensionZ,
                grow.growX, grow.growY, grow.growZ, mirror, texWidth, texHeight,
                visibleFaces.isEmpty() ? EnumSet.noneOf(Direction.class) : EnumSet.copyOf(visibleFaces));
    }
}
