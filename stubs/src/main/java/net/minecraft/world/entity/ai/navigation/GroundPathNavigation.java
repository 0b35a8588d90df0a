// Stand-in for Minecraft's GroundPathNavigation: navigation for walking mobs.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

public class GroundPathNavigation extends PathNavigation {
    private boolean avoidSun;

    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected PathFinder createPathFinder(int maxVisitedNodes) {
        this.nodeEvaluator = new WalkNodeEvaluator();
        this.nodeEvaluator.setCanPassDoors(true);
        return new PathFinder(this.nodeEvaluator, maxVisitedNodes);
    }

    public void setCanOpenDoors(boolean canOpen) { nodeEvaluator.setCanOpenDoors(canOpen); }

    public boolean canPassDoors() { return nodeEvaluator.canPassDoors(); }

    public void setCanPassDoors(boolean canPass) { nodeEvaluator.setCanPassDoors(canPass); }

    public boolean canOpenDoors() { return nodeEvaluator.canOpenDoors(); }

    /**
     * The flag is only stored in this stub; Minecraft's ground navigation cuts the path short at
     * the first node open to the sky.
     */
    public void setAvoidSun(boolean avoidSun) { this.avoidSun = avoidSun; }

    public void setCanWalkOverFences(boolean canWalk) { nodeEvaluator.setCanWalkOverFences(canWalk); }
}
