// Stand-in for Minecraft's PathNavigation: moves a mob straight toward its target through its move control.
package net.minecraft.world.entity.ai.navigation;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    @Nullable
    protected Path path;
    protected double speedModifier;
    protected int tick;
    protected NodeEvaluator nodeEvaluator;
    private final PathFinder pathFinder;
    @Nullable
    private Vec3 wanted;
    private int lastProgressTick;
    private double lastDistance = Double.MAX_VALUE;
    private float maxVisitedNodesMultiplier = 1.0F;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        int range = mob.getAttributes().hasAttribute(Attributes.FOLLOW_RANGE)
                ? Mth.floor(mob.getAttributeBaseValue(Attributes.FOLLOW_RANGE) * 16.0) : 256;
        this.pathFinder = createPathFinder(range);
    }

    protected abstract PathFinder createPathFinder(int maxVisitedNodes);

    protected boolean canUpdatePath() { return true; }

    protected Vec3 getTempMobPos() { return mob.position(); }

    public void setSpeedModifier(double speed) { this.speedModifier = speed; }

    public void setMaxVisitedNodesMultiplier(float multiplier) { this.maxVisitedNodesMultiplier = multiplier; }

    public void setCanFloat(boolean canFloat) { nodeEvaluator.setCanFloat(canFloat); }

    public boolean canFloat() { return nodeEvaluator.canFloat(); }

    public NodeEvaluator getNodeEvaluator() { return nodeEvaluator; }

    @Nullable
    public Path createPath(BlockPos pos, int accuracy) {
        // Builds a one-node path to the block, marked reachable, with no path finder search; the
        // accuracy is ignored and the result is never null. Minecraft searches with its path
        // finder and gives null when no path is found.
        return new Path(List.of(new Node(pos.getX(), pos.getY(), pos.getZ())), pos, true);
    }

    @Nullable
    public Path createPath(double x, double y, double z, int accuracy) {
        return createPath(BlockPos.containing(x, y, z), accuracy);
    }

    @Nullable
    public Path createPath(Entity entity, int accuracy) {
        return createPath(entity.blockPosition(), accuracy);
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        Path p = createPath(x, y, z, 1);
        if (!moveTo(p, speed)) return false;
        this.wanted = new Vec3(x, y, z);
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
    }

    public boolean moveTo(@Nullable Path path, double speed) {
        if (path == null) {
            this.path = null;
            this.wanted = null;
            return false;
        }
        this.path = path;
        this.speedModifier = speed;
        BlockPos target = path.getTarget();
        this.wanted = Vec3.atBottomCenterOf(target);
        this.lastDistance = Double.MAX_VALUE;
        this.lastProgressTick = tick;
        return true;
    }

    @Nullable
    public Path getPath() { return path; }

    @Nullable
    public BlockPos getTargetPos() { return path == null ? null : path.getTarget(); }

    /**
     * Steers straight at the wanted point instead of node by node as in Minecraft. It drops the
     * path once more than 100 ticks pass without the squared distance shrinking by over 0.01.
     */
    public void tick() {
        tick++;
        if (isDone() || wanted == null) return;
        Vec3 at = mob.position();
        double dx = wanted.x - at.x;
        double dy = wanted.y - at.y;
        double dz = wanted.z - at.z;
        double reach = mob.getBbWidth() > 0.75F ? mob.getBbWidth() / 2.0F : 0.75F - mob.getBbWidth() / 2.0F;
        if (reached(dx, dy, dz, reach)) {
            path.advance();
            mob.getMoveControl().setWantedPosition(at.x, at.y, at.z, speedModifier);
            return;
        }
        double distance = dx * dx + dy * dy + dz * dz;
        if (distance < lastDistance - 0.01) {
            lastDistance = distance;
            lastProgressTick = tick;
        } else if (tick - lastProgressTick > 100) {
            stop();
            return;
        }
        mob.getMoveControl().setWantedPosition(wanted.x, wanted.y, wanted.z, speedModifier);
    }

    protected boolean reached(double dx, double dy, double dz, double reach) {
        return dx * dx + dz * dz < reach * reach && Math.abs(dy) < 1.0;
    }

    public boolean isDone() { return path == null || path.isDone(); }

    public boolean isInProgress() { return !isDone(); }

    public void stop() {
        this.path = null;
        this.wanted = null;
    }

    /**
     * Does nothing in this stub, unlike Minecraft, which plans the path again.
     */
    public void recomputePath() {
    }

    public boolean isStuck() { return false; }

    public boolean isStableDestination(BlockPos pos) { return !level.getBlockState(pos.below()).isAir(); }
}
