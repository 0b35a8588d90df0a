// Stand-in for the host's CubeDefinition: one box of a part before it is baked.
package net.minecraft.client.model.geom.builders;

import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

public final class CubeDefinition {
    final String comment;
    final float originX;
    final float originY;
    final float originZ;
    final float width;
    final float height;
    final float depth;
    final CubeDeformation grow;
    final boolean mirror;
    final UVPair texCoord;
    final UVPair texScale;
    final Set<Direction> visibleFaces;

    CubeDefinition(String comment, float texU, float texV, float originX, float originY, float originZ,
                   float width, float height, float depth, CubeDeformation grow, boolean mirror,
                   float texScaleU, float texScaleV, Set<Direction> visibleFaces) {
        this.comment = comment;
        this.texCoord = new UVPair(texU, texV);
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.grow = grow;
        this.mirror = mirror;
        this.texScale = new UVPair(texScaleU, texScaleV);
        this.visibleFaces = visibleFaces;
    }

    public ModelPart.Cube bake(int texWidth, int texHeight) {
        return new ModelPart.Cube((int) texCoord.u(), (int) texCoord.v(), originX, originY, originZ, width, height, depth,
                grow.growX, grow.growY, grow.growZ, mirror, texWidth * texScale.u(), texHeight * texScale.v(), visibleFaces);
    }
}
