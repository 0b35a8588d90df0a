// Stand-in for the host's Frustum: a real view frustum test of boxes around the camera position.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

/**
 * Tests camera-relative boxes against the projection-times-view frustum; a box with infinite x
 * bounds always passes.
 */
public class Frustum {
    private final FrustumIntersection intersection = new FrustumIntersection();
    private final Matrix4f matrix = new Matrix4f();
    private double camX;
    private double camY;
    private double camZ;

    public Frustum(Matrix4f frustum, Matrix4f projection) {
        projection.mul(frustum, matrix);
        intersection.set(matrix);
    }

    public Frustum(Frustum other) {
        matrix.set(other.matrix);
        intersection.set(matrix);
        camX = other.camX;
        camY = other.camY;
        camZ = other.camZ;
    }

    public void prepare(double camX, double camY, double camZ) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    public boolean isVisible(AABB box) {
        if (Double.isInfinite(box.minX) || Double.isInfinite(box.maxX)) {
            return true;
        }
        return intersection.testAab((float) (box.minX - camX), (float) (box.minY - camY), (float) (box.minZ - camZ),
                (float) (box.maxX - camX), (float) (box.maxY - camY), (float) (box.maxZ - camZ));
    }
}
