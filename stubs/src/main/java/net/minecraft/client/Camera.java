// Stand-in for the host's Camera: placed at an entity's eyes each frame, with its rotation and look vectors.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private BlockGetter level;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private final BlockPos.MutableBlockPos blockPosition = new BlockPos.MutableBlockPos();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, -1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(-1.0F, 0.0F, 0.0F);
    private final Quaternionf rotation = new Quaternionf();
    private float xRot;
    private float yRot;
    private boolean initialized;
    private boolean detached;
    private float partialTickTime;

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        this.initialized = true;
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        this.partialTickTime = partialTick;
        setRotation(entity.getViewYRot(partialTick) + (thirdPersonReverse ? 180.0F : 0.0F),
                thirdPersonReverse ? -entity.getViewXRot(partialTick) : entity.getViewXRot(partialTick));
        // Takes the entity's current position and eye height, while the game interpolates both by
        // the partial tick.
        setPosition(entity.getX(), entity.getY() + entity.getEyeHeight(), entity.getZ());
        if (detached) {
            // A fixed 4-block step back with no collision check, unlike the game, which shortens
            // it when blocks are in the way.
            move(-4.0F, 0.0F, 0.0F);
        }
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180.0F), -xRot * ((float) Math.PI / 180.0F), 0.0F);
        forwards.set(0.0F, 0.0F, -1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(-1.0F, 0.0F, 0.0F).rotate(rotation);
    }

    /** Turns the camera to the angles the camera-angles view event left. */
    public void setAnglesInternal(float yRot, float xRot) {
        setRotation(yRot, xRot);
    }

    protected void move(float forward, float upward, float leftward) {
        setPosition(position.x + forwards.x() * forward + up.x() * upward + left.x() * leftward,
                position.y + forwards.y() * forward + up.y() * upward + left.y() * leftward,
                position.z + forwards.z() * forward + up.z() * upward + left.z() * leftward);
    }

    protected void setPosition(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition.set((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public Vec3 getPosition() {
        return position;
    }

    public BlockPos getBlockPosition() {
        return blockPosition;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isDetached() {
        return detached;
    }

    public float getPartialTickTime() {
        return partialTickTime;
    }

    public Vector3f getLookVector() {
        return forwards;
    }

    public Vector3f getUpVector() {
        return up;
    }

    public Vector3f getLeftVector() {
        return left;
    }

    public BlockState getBlockAtCamera() {
        return level == null ? Blocks.AIR.defaultBlockState() : level.getBlockState(blockPosition);
    }

    public FogType getFluidInCamera() {
        // Any fluid, lava included, gives WATER and the fluid's height is ignored, unlike the
        // game, which also tells lava apart.
        if (level == null || level.getFluidState(blockPosition).isEmpty()) {
            return FogType.NONE;
        }
        return FogType.WATER;
    }

    public NearPlane getNearPlane() {
        // Fixed 16:9 aspect and 70-degree field of view, unlike the game, which uses the window
        // size and the field-of-view option.
        double aspect = 16.0 / 9.0;
        double h = Math.tan(Math.toRadians(70.0) / 2.0) * 0.05;
        double w = h * aspect;
        Vec3 forward = new Vec3(forwards).scale(0.05);
        Vec3 leftSide = new Vec3(left).scale(w);
        Vec3 upSide = new Vec3(up).scale(h);
        return new NearPlane(forward, leftSide, upSide);
    }

    public static class NearPlane {
        private final Vec3 forward;
        private final Vec3 left;
        private final Vec3 up;

        NearPlane(Vec3 forward, Vec3 left, Vec3 up) {
            this.forward = forward;
            this.left = left;
            this.up = up;
        }

        public Vec3 getTopLeft() {
            return forward.add(up).add(left);
        }

        public Vec3 getTopRight() {
            return forward.add(up).subtract(left);
        }

        public Vec3 getBottomLeft() {
            return forward.subtract(up).add(left);
        }

        public Vec3 getBottomRight() {
            return forward.subtract(up).subtract(left);
        }

        public Vec3 getPointOnPlane(float leftOffset, float upOffset) {
            return forward.add(up.scale(upOffset)).subtract(left.scale(leftOffset));
        }
    }
}
