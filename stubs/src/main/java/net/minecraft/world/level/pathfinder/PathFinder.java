// Stand-in for Minecraft's PathFinder: finds paths with a node evaluator, visiting at most so many nodes.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;

public class PathFinder {
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    public NodeEvaluator getNodeEvaluator() {
        return nodeEvaluator;
    }

    /**
     * A best-first search over walkable cells (one step up or down) toward the target, within
     * maxVisitedNodes; the path ends at the closest node found when the target is not reached.
     */
    @Nullable
    public Path findPath(BlockGetter level, Mob mob, BlockPos target, int reachRange) {
        nodeEvaluator.prepare(level, mob);
        try {
            PathfindingContext context = new PathfindingContext(level, mob);
            BlockPos start = mob.blockPosition();
            Node first = new Node(start.getX(), start.getY(), start.getZ());
            Map<Node, Node> parent = new HashMap<>();
            Map<Node, Float> cost = new HashMap<>();
            PriorityQueue<Node> open = new PriorityQueue<>((a, b) -> Float.compare(
                    cost.get(a) + a.distanceTo(target), cost.get(b) + b.distanceTo(target)));
            cost.put(first, 0.0F);
            open.add(first);
            java.util.Set<Node> closed = new java.util.HashSet<>();
            Node best = first;
            int visited = 0;
            while (!open.isEmpty() && visited++ < maxVisitedNodes) {
                Node node = open.poll();
                if (!closed.add(node)) {
                    continue;
                }
                if (node.distanceTo(target) < best.distanceTo(target)) {
                    best = node;
                }
                if (node.distanceTo(target) <= reachRange) {
                    best = node;
                    break;
                }
                for (int[] step : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    for (int dy : new int[] {0, 1, -1}) {
                        Node next = new Node(node.x + step[0], node.y + dy, node.z + step[1]);
                        PathType type = nodeEvaluator.getPathType(context, next.x, next.y, next.z);
                        float malus = mob.getPathfindingMalus(type);
                        if (type == PathType.OPEN || malus < 0.0F) {
                            continue;
                        }
                        float c = cost.get(node) + 1.0F + malus;
                        Float old = cost.get(next);
                        if (old == null || c < old) {
                            next.type = type;
                            next.costMalus = malus;
                            cost.put(next, c);
                            parent.put(next, node);
                            open.add(next);
                        }
                        break;
                    }
                }
            }
            List<Node> nodes = new ArrayList<>();
            for (Node n = best; n != null; n = parent.get(n)) {
                nodes.add(0, n);
            }
            return new Path(nodes, target, best.distanceTo(target) <= reachRange);
        } finally {
            nodeEvaluator.done();
        }
    }
}
