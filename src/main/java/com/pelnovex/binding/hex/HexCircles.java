package com.pelnovex.binding.hex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Level-scoped registry of placed Circle totems and the geometry of the circles
 * they form.
 */
public final class HexCircles {
    /** Max horizontal distance between totems on each axis. */
    public static final int MAX_SPAN = 32;
    /** Max vertical spread between corners. */
    public static final int MAX_RISE = 8;

    /**
     * Weak keys let an unloaded level's set be collected; nothing here synchronizes access.
     */
    private static final Map<Level, Set<BlockPos>> TOTEMS = new WeakHashMap<>();

    private HexCircles() {
    }

    public static void add(Level level, BlockPos pos) {
        // Stored immutable so a caller's mutable position cannot change while inside the set.
        TOTEMS.computeIfAbsent(level, l -> new HashSet<>()).add(pos.immutable());
    }

    public static void remove(Level level, BlockPos pos) {
        Set<BlockPos> totems = TOTEMS.get(level);
        if (totems != null) totems.remove(pos);
    }

    /** Registered totems within {@link #MAX_SPAN} horizontally and {@link #MAX_RISE} vertically. */
    public static List<BlockPos> near(Level level, BlockPos pos) {
        List<BlockPos> result = new ArrayList<>();
        Set<BlockPos> totems = TOTEMS.get(level);
        if (totems == null) return result;
        for (BlockPos totem : totems) {
            // Checked per axis, so the reach is a box, not a sphere.
            if (Math.abs(totem.getX() - pos.getX()) <= MAX_SPAN
                    && Math.abs(totem.getZ() - pos.getZ()) <= MAX_SPAN
                    && Math.abs(totem.getY() - pos.getY()) <= MAX_RISE) {
                result.add(totem);
            }
        }
        return result;
    }

    /** Whether the corners stay inside the span limits — cheap before {@link #order}. */
    public static boolean fits(List<BlockPos> corners) {
        // Every pair is compared on x and z, while y is checked only as the overall spread. An
        // empty list passes.
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (BlockPos a : corners) {
            min = Math.min(min, a.getY());
            max = Math.max(max, a.getY());
            for (BlockPos b : corners) {
                if (Math.abs(a.getX() - b.getX()) > MAX_SPAN
                        || Math.abs(a.getZ() - b.getZ()) > MAX_SPAN) return false;
            }
        }
        return max - min <= MAX_RISE;
    }

    /**
     * The corners walked around the circle, sorted by angle from the centroid.
     * Starts at the corner with the smallest {@code BlockPos} so the same points
     * always give the same ring.
     */
    public static List<BlockPos> order(List<BlockPos> corners) {
        double cx = 0, cz = 0;
        for (BlockPos c : corners) {
            cx += c.getX();
            cz += c.getZ();
        }
        double mx = cx / corners.size();
        double mz = cz / corners.size();
        List<BlockPos> ring = new ArrayList<>(corners);
        // atan2 runs from -π to π, so the ring goes by increasing angle starting from the -x side.
        // List.sort is stable, so corners at equal angles keep their input order.
        ring.sort(java.util.Comparator.comparingDouble(
                c -> Math.atan2(c.getZ() - mz, c.getX() - mx)));
        int start = 0;
        for (int i = 1; i < ring.size(); i++) {
            // The smallest packed long picks the start, independent of input order.
            if (ring.get(i).asLong() < ring.get(start).asLong()) start = i;
        }
        List<BlockPos> rotated = new ArrayList<>(ring.size());
        for (int i = 0; i < ring.size(); i++) {
            rotated.add(ring.get((start + i) % ring.size()));
        }
        return List.copyOf(rotated);
    }

    /** Shoelace area of the ring walked in {@link #order} — 0 for collinear corners. */
    public static double area(List<BlockPos> ordered) {
        double sum = 0;
        for (int i = 0; i < ordered.size(); i++) {
            BlockPos a = ordered.get(i);
            BlockPos b = ordered.get((i + 1) % ordered.size());
            // Cast before multiplying so large coordinates cannot overflow int.
            sum += (double) a.getX() * b.getZ() - (double) b.getX() * a.getZ();
        }
        // The sign only reflects walk direction, so the absolute value is taken; a 4 by 3
        // rectangle gives 12.
        return Math.abs(sum) / 2.0;
    }

    /**
     * Whether an exact horizontal point lies inside the ring (ray-casting, with
     * each corner taken at the center of its block).
     */
    public static boolean contains(List<BlockPos> ordered, double px, double pz) {
        boolean inside = false;
        for (int i = 0, j = ordered.size() - 1; i < ordered.size(); j = i++) {
            double xi = ordered.get(i).getX() + 0.5, zi = ordered.get(i).getZ() + 0.5;
            double xj = ordered.get(j).getX() + 0.5, zj = ordered.get(j).getZ() + 0.5;
            // The half-open z test counts a corner lying exactly at pz once, and it never divides
            // when zj equals zi.
            if (((zi > pz) != (zj > pz))
                    && (px < (xj - xi) * (pz - zi) / (zj - zi) + xi)) {
                inside = !inside;
            }
        }
        return inside;
    }
}
