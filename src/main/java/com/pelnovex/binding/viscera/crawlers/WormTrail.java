package com.pelnovex.binding.viscera.crawlers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Point history trailed behind a moving head. Segments sample the <em>same</em> history at different
 * depths, so they all follow the exact same path.
 * <p>
 * New points are only added while the head actually moves, so a standing worm holds perfectly still.
 */
public final class WormTrail {
    /** Spacing between consecutive trailing segment centers along the point history. */
    public static final double SPACING = 0.2D;

    /** Longest history kept. */
    private static final int MAX = 40;

    /**
     * One spare slot because update adds the new point before trimming the oldest, so the list
     * briefly holds MAX + 1.
     */
    private final List<Vec3> points = new ArrayList<>(MAX + 1);

    /**
     * Pulls the trail toward the current head position.
     *
     * @param hold    the trail stays exactly as it is while true
     * @param retract shorten the trail along its own path as the head pulls back
     */
    public void update(Vec3 head, Vec3 anchor, boolean hold, boolean retract) {
        // A jump of more than 4 blocks from the newest point (16 is 4 squared), or an empty trail,
        // rebuilds a straight trail instead of stretching one long span.
        if (points.isEmpty() || head.distanceToSqr(points.get(points.size() - 1)) > 16.0D) {
            reset(head, anchor);
            return;
        }
        if (retract) {
            // Drop the newest points until the head reaches the end of the last remaining span;
            // degenerate spans are always dropped.
            while (points.size() >= 2) {
                Vec3 last = points.get(points.size() - 1);
                Vec3 prev = points.get(points.size() - 2);
                Vec3 span = last.subtract(prev);
                double spanLen2 = span.lengthSqr();
                // Projects the head onto the last span: a factor of 1 or more means the head sits
                // at or past the newest point, so that point stays. Spans shorter than 1.0E-4 are
                // dropped rather than divided by.
                if (spanLen2 > 1.0E-8D && head.subtract(prev).dot(span) / spanLen2 >= 1.0D) break;
                points.remove(points.size() - 1);
            }
            // Retracting never adds points, so it overrides both hold and growth. The loop stops
            // at two points, so it never empties the trail.
            return;
        }
        if (hold) return;
        // Grows only after the head has moved SPACING (0.2) from the newest point, so small jitter
        // adds nothing.
        if (head.distanceToSqr(points.get(points.size() - 1)) >= SPACING * SPACING) {
            points.add(head);
            if (points.size() > MAX) points.remove(0);
        }
    }

    /** Snaps the whole trail to a straight line lying behind the head along the given direction. */
    public void reset(Vec3 head, Vec3 anchor) {
        points.clear();
        // A near-zero anchor has no usable direction, so the trail falls back to hanging straight
        // down.
        Vec3 outward = anchor.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, -1.0D, 0.0D) : anchor.normalize();
        // Math.ceil gives 14, so 15 points: from 3.0 out to 0.2 out. The head itself is not
        // included.
        int segments = (int) Math.ceil(13.999999761581421) + 1;
        // Counts down so index 0 is the farthest point, matching the order get exposes.
        for (int i = segments; i >= 1; i--) {
            points.add(head.add(outward.scale(i * SPACING)));
        }
    }

    public int size() {
        return points.size();
    }

    /** Point history, oldest (farthest behind) first; the last index is nearest the head. */
    public Vec3 get(int i) {
        return points.get(i);
    }
}
