// Stand-in for Minecraft's WalkTarget: where a brain wants to walk, how fast and how close.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class WalkTarget {
    private final Vec3 target;
    private final float speedModifier;
    private final int closeEnoughDist;

    public WalkTarget(Vec3 target, float speedModifier, int closeEnoughDist) {
        this.target = target;
        this.speedModifier = speedModifier;
        this.closeEnoughDist = closeEnoughDist;
    }

    public WalkTarget(BlockPos target, float speedModifier, int closeEnoughDist) {
        // Uses the block's bottom centre, while Minecraft tracks the block's centre, half a block
        // higher.
        this(Vec3.atBottomCenterOf(target), speedModifier, closeEnoughDist);
    }

    public Vec3 getTarget() { return target; }

    public float getSpeedModifier() { return speedModifier; }

    public int getCloseEnoughDist() { return closeEnoughDist; }
}
