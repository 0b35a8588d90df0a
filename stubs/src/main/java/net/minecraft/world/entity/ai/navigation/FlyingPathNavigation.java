// Stand-in for Minecraft's FlyingPathNavigation: navigation that flies straight in three dimensions.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

public class FlyingPathNavigation extends PathNavigation {
    public FlyingPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected PathFinder createPathFinder(int maxVisitedNodes) {
        // Uses the walking node evaluator, while Minecraft's flying navigation uses its flying
        // one.
        this.nodeEvaluator = new WalkNodeEvaluator();
        this.nodeEvaluator.setCanPassDoors(true);
        return new PathFinder(this.nodeEvaluator, maxVisitedNodes);
    }

    @Override
    protected boolean reached(double dx, double dy, double dz, double reach) {
        return dx * dx + dy * dy + dz * dz < reach * reach;
    }

    public void setCanOpenDoors(boolean canOpen) { nodeEvaluator.setCanOpenDoors(canOpen); }

    public void setCanPassDoors(boolean canPass) { nodeEvaluator.setCanPassDoors(canPass); }

    @Override
    public boolean isStableDestination(net.minecraft.core.BlockPos pos) {
        return level.getBlockState(pos).isAir();
    }
}
