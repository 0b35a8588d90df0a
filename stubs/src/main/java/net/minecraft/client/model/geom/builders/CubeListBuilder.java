// Stand-in for the host's CubeListBuilder: collects a part's boxes with texture offsets, mirroring and faces.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Direction;

public class CubeListBuilder {
    private static final Set<Direction> ALL_VISIBLE = EnumSet.allOf(Direction.class);

    private final List<CubeDefinition> cubes = new ArrayList<>();
    private int xTexOffs;
    private int yTexOffs;
    private boolean mirror;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        xTexOffs = u;
        yTexOffs = v;
        return this;
    }

    public CubeListBuilder mirror() {
        return mirror(true);
    }

    public CubeListBuilder mirror(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    private CubeListBuilder add(String name, int u, int v, float x, float y, float z, float w, float h, float d,
                                CubeDeformation grow, boolean mirror, float scaleU, float scaleV, Set<Direction> faces) {
        cubes.add(new CubeDefinition(name, u, v, x, y, z, w, h, d, grow, mirror, scaleU, scaleV, faces));
        return this;
    }

    /**
     * Uses u and v for this box only and leaves the builder's texture offsets unchanged. The
     * game's version sets them as texOffs does, so later boxes that give no offsets of their own
     * start from u and v too.
     */
    public CubeListBuilder addBox(String name, float x, float y, float z, int w, int h, int d, CubeDeformation grow, int u, int v) {
        return add(name, u, v, x, y, z, w, h, d, grow, mirror, 1.0F, 1.0F, ALL_VISIBLE);
    }

    public CubeListBuilder addBox(String name, float x, float y, float z, float w, float h, float d) {
        return add(name, xTexOffs, yTexOffs, x, y, z, w, h, d, CubeDeformation.NONE, mirror, 1.0F, 1.0F, ALL_VISIBLE);
    }

    public CubeListBuilder addBox(String name, float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
        return add(name, xTexOffs, yTexOffs, x, y, z, w, h, d, grow, mirror, 1.0F, 1.0F, ALL_VISIBLE);
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d) {
        return add(null, xTexOffs, yTexOffs, x, y, z, w, h, d, CubeDeformation.NONE, mirror, 1.0F, 1.0F, ALL_VISIBLE);
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, Set<Direction> visibleFaces) {
        return add(null, xTexOffs, yTexOffs, x, y, z, w, h, d, CubeDeformation.NONE, mirror, 1.0F, 1.0F, visibleFaces);
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, boolean mirror) {
        return add(null, xTexOffs, yTexOffs, x, y, z, w, h, d, CubeDeformation.NONE, mirror, 1.0F, 1.0F, ALL_VISIBLE);
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
        return add(null, xTexOffs, yTexOffs, x, y, z, w, h, d, grow, mirror, 1.0F, 1.0F, ALL_VISIBLE);
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation grow, float scaleU, float scaleV) {
        return add(null, xTexOffs, yTexOffs, x, y, z, w, h, d, grow, mirror, scaleU, scaleV, ALL_VISIBLE);
    }

    public List<CubeDefinition> getCubes() {
        return List.copyOf(cubes);
    }
}
