package com.pelnovex.binding.backofsky;

import java.util.Arrays;

/**
 * A grid of step levels over a rectangle of cells. Levels are smoothed so that walkable
 * neighbours differ by one tread at most, then read back as a stair facing and shape per
 * cell ({@link #stair}, {@link #stairOrCorner}).
 */
public final class WhorlSteps {
    /** Stair shapes, packed above {@link #SHAPE_SHIFT} in the results of {@link #stair}. */
    public static final int STRAIGHT = 0;
    public static final int INNER_LEFT = 1;
    public static final int INNER_RIGHT = 2;
    public static final int OUTER_LEFT = 3;
    public static final int OUTER_RIGHT = 4;

    /** Marks a cell with no level, and any cell outside the grid. */
    public static final int NONE = Integer.MIN_VALUE;

    /** Bit offset of the shape within a packed stair value; the facing sits below it. */
    public static final int SHAPE_SHIFT = 4;

    // Cardinal offsets: 0 north (-z), 1 east (+x), 2 south (+z), 3 west (-x).
    private static final int[] DX = {0, 1, 0, -1};
    /**
     * Index d+2 masked with 3 is always the opposite direction.
     */
    private static final int[] DZ = {-1, 0, 1, 0};

    private final int x0;
    private final int z0;
    private final int nx;
    private final int nz;
    private final int[] level;
    /**
     * Zero disables wrapping in diff.
     */
    private final int wrap;

    public WhorlSteps(int x0, int z0, int x1, int z1) {
        this(x0, z0, x1, z1, 0);
    }

    /**
     * @param wrap the period of the levels when they wrap around, zero when they do not.
     *             Differences between wrapping levels are reduced into one period.
     */
    public WhorlSteps(int x0, int z0, int x1, int z1, int wrap) {
        this.x0 = x0;
        this.z0 = z0;
        // Bounds are inclusive: x0..x1 gives x1 - x0 + 1 columns.
        this.nx = x1 - x0 + 1;
        this.nz = z1 - z0 + 1;
        this.level = new int[nx * nz];
        this.wrap = wrap;
        Arrays.fill(level, NONE);
    }

    /** The level delta, reduced into one period when wrapping (identity otherwise). */
    private int diff(int n, int s) {
        int d = n - s;
        if (wrap > 0) {
            // Brings the delta into [-wrap/2, wrap/2). For example, with wrap 16, n 15 and s 1
            // give d 14, floorMod(22, 16) = 6, and 6 - 8 = -2.
            d = Math.floorMod(d + (wrap / 2), wrap) - (wrap / 2);
        }
        return d;
    }

    private int at(int x, int z) {
        // Row-major with z as the row. Valid only when inside(x, z) holds.
        return (z - z0) * nx + (x - x0);
    }

    private boolean inside(int x, int z) {
        return x >= x0 && z >= z0 && x < x0 + nx && z < z0 + nz;
    }

    public void put(int x, int z, int s) {
        // Writes outside the grid are dropped. Putting NONE clears a cell.
        if (inside(x, z)) {
            level[at(x, z)] = s;
        }
    }

    /** The level at a cell, or {@link #NONE} outside the grid. */
    public int get(int x, int z) {
        return inside(x, z) ? level[at(x, z)] : NONE;
    }

    public boolean has(int x, int z) {
        return get(x, z) != NONE;
    }

    public void smooth() {
        smooth(true);
    }

    /**
     * Repeatedly adjusts levels until nothing changes, for at most 64 rounds.
     *
     * @param notches when false, only cells with a neighbour two or more treads higher are
     *                raised. When true, a cell is also raised when three neighbours are
     *                higher, when two opposite neighbours are higher, or when its single
     *                higher neighbour faces an empty cell; otherwise it is lowered when three
     *                neighbours are lower or two opposite neighbours are lower.
     */
    public void smooth(boolean notches) {
        // Double buffer: every cell in a round reads the levels from the round's start, so scan
        // order does not affect the result.
        int[] next = new int[level.length];
        // Capped at 64 rounds. If the cap is hit, levels are left as they stood after the last
        // round, possibly unsettled.
        for (int round = 0; round < 64; round++) {
            boolean changed = false;
            System.arraycopy(level, 0, next, 0, level.length);
            for (int z = z0; z < z0 + nz; z++) {
                for (int x = x0; x < x0 + nx; x++) {
                    int s = get(x, z);
                    if (s == NONE) {
                        continue;
                    }
                    int[] n = new int[4];
                    int up = 0;
                    int down = 0;
                    boolean cliff = false;
                    for (int d = 0; d < 4; d++) {
                        int v = get(x + DX[d], z + DZ[d]);
                        n[d] = v == NONE ? NONE : diff(v, s);
                        if (n[d] == NONE) {
                            continue;
                        }
                        if (n[d] > 0) {
                            up++;
                        }
                        if (n[d] < 0) {
                            down++;
                        }
                        // A neighbour two or more treads higher cannot be walked up. The cell must
                        // rise.
                        if (n[d] >= 2) {
                            cliff = true;
                        }
                    }
                    boolean upOpposite = (higher(n[0]) && higher(n[2])) || (higher(n[1]) && higher(n[3]));
                    boolean downOpposite = (lower(n[0]) && lower(n[2])) || (lower(n[1]) && lower(n[3]));
                    // A single higher neighbour with nothing on the opposite side.
                    boolean edgeStep = false;
                    if (up == 1) {
                        for (int d = 0; d < 4; d++) {
                            // Because + binds tighter than &, this tests the opposite side. For
                            // example, d 3 gives 5 & 3 = 1.
                            if (higher(n[d]) && n[d + 2 & 3] == NONE) {
                                edgeStep = true;
                            }
                        }
                    }
                    if (!notches) {
                        if (cliff) {
                            // Without notches, levels only ever rise.
                            next[at(x, z)] = s + 1;
                            changed = true;
                        }
                    } else if (!cliff && up < 3 && !upOpposite && !edgeStep) {
                        // Reached only when nothing forces a rise. Three lower neighbours or two
                        // opposite lower ones fill in a bump.
                        if (down >= 3 || downOpposite) {
                            next[at(x, z)] = s - 1;
                            changed = true;
                        }
                    } else {
                        next[at(x, z)] = s + 1;
                        changed = true;
                    }
                }
            }
            System.arraycopy(next, 0, level, 0, level.length);
            if (!changed) {
                return;
            }
        }
    }

    private static boolean higher(int d) {
        return d != NONE && d > 0;
    }

    private static boolean lower(int d) {
        return d != NONE && d < 0;
    }

    /**
     * A cell's stair: the direction index it rises toward, with the shape packed above
     * {@link #SHAPE_SHIFT}. One neighbour a tread higher gives a straight stair; two adjacent
     * ones give an inner corner. Returns -1 for any other cell.
     */
    public int stair(int x, int z) {
        int s = get(x, z);
        if (s == NONE) {
            return -1;
        }
        boolean[] hi = new boolean[4];
        int count = 0;
        for (int d = 0; d < 4; d++) {
            int n = get(x + DX[d], z + DZ[d]);
            // Only a neighbour exactly one tread higher makes a stair. Higher ones are ignored
            // here.
            hi[d] = n != NONE && diff(n, s) == 1;
            if (hi[d]) {
                count++;
            }
        }
        if (count == 0) {
            return -1;
        }
        if (count == 1) {
            for (int d = 0; d < 4; d++) {
                if (hi[d]) {
                    return d;
                }
            }
        }
        if (count == 2) {
            for (int d = 0; d < 4; d++) {
                // left is the counter-clockwise neighbour of d. For example, d 0 (north) gives
                // left 3 (west). Two opposite higher neighbours match no pair and give -1.
                int left = (d + 3) & 3;
                if (hi[d] && hi[left]) {
                    return d | (INNER_LEFT << SHAPE_SHIFT);
                }
            }
        }
        return -1;
    }

    /**
     * {@link #stair}, or else an outer corner when only a diagonal neighbour is a tread higher.
     */
    public int stairOrCorner(int x, int z) {
        int st = stair(x, z);
        // A straight or inner stair takes precedence over an outer corner.
        if (st >= 0) {
            return st;
        }
        int s = get(x, z);
        if (s == NONE) {
            return -1;
        }
        for (int d = 0; d < 4; d++) {
            // r is the clockwise neighbour of d. For example, d 0 with r 1 checks the north-east
            // diagonal at (x+1, z-1).
            int r = (d + 1) & 3;
            int diag = get(x + DX[d] + DX[r], z + DZ[d] + DZ[r]);
            if (diag != NONE && diff(diag, s) == 1) {
                return d | (OUTER_RIGHT << SHAPE_SHIFT);
            }
        }
        return -1;
    }
}
