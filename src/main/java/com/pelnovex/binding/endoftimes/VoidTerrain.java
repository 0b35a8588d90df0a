package com.pelnovex.binding.endoftimes;

import com.pelnovex.binding.registry.ModBlocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;

/**
 * The terrain of the End of Times, as pure functions of integer coordinates.
 *
 * Everything here is hash-based value noise over whole blocks: the same seed yields
 * the same void, no state is stored, and chunks can be generated in any order.
 *
 * The world is organised on three overlapping grids:
 *
 *   <ul>
 *     <li>a SPIRE grid at 80 blocks — one spire per cell, joined to some of its
 *         cardinal neighbours by pairs of void-currents.</li>
 *     <li>a REGION grid at 320 blocks — one eyeball per region, placed beside a spire
 *         near the region's centre.</li>
 *     <li>a DEBRIS grid at 40 blocks — optional floating lumps that keep clear of
 *         spires, eyes and currents.</li>
 *   </ul>
 *
 * Blocks are written through the {@link Writer}, which clips to the chunk being generated.
 */
public final class VoidTerrain {
    /** Spire cell size in blocks. */
    public static final int SPIRE = 80;
    /** Region cell size in blocks. One eyeball per region. */
    public static final int REGION = 320;
    /** Eyeball sphere radius in blocks. */
    public static final int EYE_R = 17;
    /** Debris cell size in blocks. */
    public static final int DEBRIS = 40;
    /** Generated height in blocks; writes outside 0..HEIGHT-1 are dropped. */
    public static final int HEIGHT = 128;

    private VoidTerrain() {}

    /** Loot table for the chests placed in fragments. */
    public static final ResourceKey<LootTable> FRAGMENT_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("binding", "chests/end_of_times_fragment"));

    /** Radius of a void-current's tube, in blocks. */
    private static final double CURRENT_R = 1.5;
    /** Sideways offset of each current of a link's pair from the line between the spires. */
    private static final double PAIR = 2.2;
    /** Distance from an eye's centre to its sockets. */
    private static final double SOCKET_D = 14.6;

    static int hash(int x, int y, int z, int seed) {
        // Int multiplication wraps, so the result is deterministic for any coordinates, negatives
        // included.
        int h = seed ^ (x * 0x27d4eb2d) ^ (y * 0x165667b1) ^ (z * 0x9e3779b1);
        h ^= h >>> 15; h *= 0x85ebca6b; h ^= h >>> 13; h *= 0xc2b2ae35; h ^= h >>> 16;
        return h;
    }

    static double rnd(int x, int y, int z, int seed) {
        // Top 24 bits of the hash over 2^24 gives [0, 1). It never reaches 1, so (int) (rnd * n)
        // is always in 0..n-1.
        return (hash(x, y, z, seed) >>> 8) / 16777216.0;
    }

    /** Smooth value noise at block scale — for ragged silhouettes, not block choices. */
    static double noise2(double x, double z, int seed) {
        int xi = (int) Math.floor(x), zi = (int) Math.floor(z);
        double fx = x - xi, fz = z - zi;
        // Smoothstep 3t² - 2t³ gives zero slope at lattice points, hiding the grid.
        double u = fx * fx * (3 - 2 * fx), v = fz * fz * (3 - 2 * fz);
        double a = rnd(xi, 0, zi, seed), b = rnd(xi + 1, 0, zi, seed);
        double c = rnd(xi, 0, zi + 1, seed), d = rnd(xi + 1, 0, zi + 1, seed);
        return a + (b - a) * u + ((c + (d - c) * u) - (a + (b - a) * u)) * v;
    }

    /**
     * Amplitudes 0.5, 0.25 and 0.125 are divided by their sum 0.875, so the result stays in [0,
     * 1). Each octave shifts its seed and offsets its coordinates so the layers do not align.
     */
    static double fbm2(double x, double z, int seed) {
        double total = 0, amp = 0.5, norm = 0;
        for (int o = 0; o < 3; o++) {
            total += amp * noise2(x, z, seed + o * 101);
            norm += amp; amp *= 0.5; x = x * 2.03 + 17.1; z = z * 2.03 + 3.7;
        }
        return total / norm;
    }

    /**
     * Folds the 64-bit seed by xoring its halves, so both halves affect the terrain.
     */
    public static int seed(long worldSeed) { return (int) (worldSeed ^ (worldSeed >>> 32)); }

    // --- spires -----------------------------------------------------------------------------

    public record Spire(int i, int j, int cx, int cz, double r, int top, int tip) {
        public BlockPos summit() { return new BlockPos(cx, top + 1, cz); }
        public boolean holds(Vec3 pos) {
            double dx = pos.x - cx - 0.5, dz = pos.z - cz - 0.5;
            // Measured from the block's centre. The zone extends 2.5 past the rim and from 3 below
            // to 8 above the summit.
            return dx * dx + dz * dz < (r + 2.5) * (r + 2.5) && pos.y > top - 3 && pos.y < top + 8;
        }
    }

    public static Spire spire(int i, int j, int seed) {
        // The offset is truncated toward zero, so it lies in -15..15. Cell i spans cx from i * 80
        // + 25 to i * 80 + 55; for i = 2 and rnd = 0.9 that gives 160 + 40 + 12 = 212.
        int cx = i * SPIRE + SPIRE / 2 + (int) ((rnd(i, 11, j, seed) - 0.5) * 32);
        int cz = j * SPIRE + SPIRE / 2 + (int) ((rnd(i, 13, j, seed) - 0.5) * 32);
        // r is in [7, 13), top is in 66..99 and tip is in 4..19.
        double r = 7 + rnd(i, 17, j, seed) * 6;
        int top = 66 + (int) (rnd(i, 19, j, seed) * 34);
        int tip = 4 + (int) (rnd(i, 29, j, seed) * 16);
        return new Spire(i, j, cx, cz, r, top, tip);
    }

    /**
     * Whether the spire of cell {@code (i, j)} is joined to its neighbour along x
     * ({@code dj == 0}) or along z.
     */
    public static boolean linked(int i, int j, int di, int dj, int seed) {
        // floorMod keeps negative rows correct. Along x, even rows are always linked and odd rows
        // 30% of the time. Along z, floorMod(j + 1, 2) == 1 means j is even; i a multiple of 3
        // also links, else 30%. Only dj chooses the axis.
        if (dj == 0) return Math.floorMod(j, 2) == 0 || rnd(i, 43, j, seed) < 0.3;
        return Math.floorMod(j + 1, 2) == 1 || Math.floorMod(i, 3) == 0 || rnd(i, 47, j, seed) < 0.3;
    }

    /** Whether two orthogonally adjacent spire cells are joined by currents. */
    public static boolean linkedBetween(int i, int j, int ni, int nj, int seed) {
        // Each link is decided by its lower cell, so toward -x or -z the neighbour's flag is read.
        // Non-adjacent pairs are never linked.
        if (ni == i + 1 && nj == j) return linked(i, j, 1, 0, seed);
        if (ni == i - 1 && nj == j) return linked(ni, nj, 1, 0, seed);
        if (ni == i && nj == j + 1) return linked(i, j, 0, 1, seed);
        if (ni == i && nj == j - 1) return linked(ni, nj, 0, 1, seed);
        return false;
    }

    // --- void-currents -------------------------------------------------------------------------

    /** A void-current: a cubic Bézier from one end to the other. */
    public record Current(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3) {
        public Vec3 at(double t) {
            double u = 1 - t;
            double a = u * u * u, b = 3 * u * u * t, c = 3 * u * t * t, d = t * t * t;
            return new Vec3(a * p0.x + b * p1.x + c * p2.x + d * p3.x,
                            a * p0.y + b * p1.y + c * p2.y + d * p3.y,
                            a * p0.z + b * p1.z + c * p2.z + d * p3.z);
        }

        public Vec3 tangent(double t) {
            double u = 1 - t;
            Vec3 d = p1.subtract(p0).scale(3 * u * u)
                .add(p2.subtract(p1).scale(6 * u * t))
                .add(p3.subtract(p2).scale(3 * t * t));
            // When the derivative vanishes (for example a control point equal to an end), fall
            // back to the chord direction so flow is still defined.
            return d.lengthSqr() < 1.0E-9 ? p3.subtract(p0).normalize() : d.normalize();
        }

        public double length() {
            double total = 0; Vec3 last = p0;
            // 20 chords slightly underestimate the arc. This sets the sample count only.
            for (int k = 1; k <= 20; k++) { Vec3 next = at(k / 20.0); total += next.distanceTo(last); last = next; }
            return total;
        }

        /**
         * A Bézier stays inside the hull of its four control points. Their box, padded by the tube
         * radius plus one, therefore bounds every block the tube can touch. maxX + 1 is used
         * because block maxX spans up to maxX + 1.
         */
        boolean near(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            double pad = CURRENT_R + 1.0;
            double lx = Math.min(Math.min(p0.x, p1.x), Math.min(p2.x, p3.x)) - pad;
            double hx = Math.max(Math.max(p0.x, p1.x), Math.max(p2.x, p3.x)) + pad;
            double ly = Math.min(Math.min(p0.y, p1.y), Math.min(p2.y, p3.y)) - pad;
            double hy = Math.max(Math.max(p0.y, p1.y), Math.max(p2.y, p3.y)) + pad;
            double lz = Math.min(Math.min(p0.z, p1.z), Math.min(p2.z, p3.z)) - pad;
            double hz = Math.max(Math.max(p0.z, p1.z), Math.max(p2.z, p3.z)) + pad;
            return hx >= minX && lx <= maxX + 1 && hy >= minY && ly <= maxY + 1 && hz >= minZ && lz <= maxZ + 1;
        }
    }

    /** The current from the summit of {@code a} to the summit of {@code b}. */
    public static Current current(Spire a, Spire b, int seed, int salt) {
        // Adjacent spire centres lie 50 to 110 blocks apart on the link axis (cell centre ±15,
        // cells 80 apart), so len is never zero here.
        double dx = b.cx - a.cx, dz = b.cz - a.cz;
        double len = Math.sqrt(dx * dx + dz * dz);
        double ux = dx / len, uz = dz / len;
        // Offset to the right of the direction of travel, so the two directions of a
        // link run side by side.
        double rx = -uz * PAIR, rz = ux * PAIR;
        // Both ends sit just inside the spires' rims, above their summits.
        Vec3 p0 = new Vec3(a.cx + 0.5 + ux * (a.r - 3) + rx, a.top + 2.5, a.cz + 0.5 + uz * (a.r - 3) + rz);
        Vec3 p3 = new Vec3(b.cx + 0.5 - ux * (b.r - 3) + rx, b.top + 2.5, b.cz + 0.5 - uz * (b.r - 3) + rz);
        // arc lies in [-4.5, 25.5). Both middle control points are lifted by it, so most currents
        // bow upward and a few sag slightly.
        double arc = (rnd(salt, 61, 0, seed) - 0.15) * 30;
        Vec3 p1 = new Vec3(p0.x + ux * len / 3, p0.y + arc, p0.z + uz * len / 3);
        Vec3 p2 = new Vec3(p3.x - ux * len / 3, p3.y + arc, p3.z - uz * len / 3);
        return new Current(p0, p1, p2, p3);
    }

    private static void linkCurrents(int i, int j, int di, int dj, int seed, List<Current> out) {
        Spire a = spire(i, j, seed), b = spire(i + di, j + dj, seed);
        // Key the pair on the link's lower cell and axis: di*7 separates an x link (di = 1) from a
        // z link (di = 0) of the same cell. The reverse curve takes salt + 1, so the two
        // directions arc differently. currentTo must derive the same salt.
        int salt = (i * 73 + j * 151 + di * 7) & 0xffff;
        out.add(current(a, b, seed, salt));
        out.add(current(b, a, seed, salt + 1));
    }

    /**
     * The current leaving spire {@code (i, j)} toward the adjacent spire
     * {@code (ni, nj)}, or null if the two are not linked. Matches the curve drawn by
     * {@link #linkCurrents}.
     */
    public static @Nullable Current currentTo(int i, int j, int ni, int nj, int seed) {
        if (!linkedBetween(i, j, ni, nj, seed)) return null;
        // The link is owned by the lower cell. Forward means this spire is the owner and the curve
        // is the first of the pair. Otherwise it is the owner's reverse curve, drawn with salt +
        // 1.
        boolean forward = ni > i || nj > j;
        int li = forward ? i : ni, lj = forward ? j : nj;
        // |ni - i| is 1 for an x link and 0 for a z link, matching the di that linkCurrents mixes
        // into the salt.
        int di = Math.abs(ni - i);
        int salt = (li * 73 + lj * 151 + di * 7) & 0xffff;
        return forward ? current(spire(i, j, seed), spire(ni, nj, seed), seed, salt)
                       : current(spire(i, j, seed), spire(ni, nj, seed), seed, salt + 1);
    }

    /** Every link current within the given number of spire cells of a column, plus the nearby eyes' currents. */
    public static List<Current> currentsNear(double x, double z, int seed, int cells) {
        int i = Math.floorDiv((int) Math.floor(x), SPIRE), j = Math.floorDiv((int) Math.floor(z), SPIRE);
        List<Current> out = new ArrayList<>();
        // The range starts one cell lower on each axis because each link is listed under its lower
        // cell and reaches one cell toward +x or +z.
        for (int a = i - cells - 1; a <= i + cells; a++)
            for (int b = j - cells - 1; b <= j + cells; b++) {
                if (linked(a, b, 1, 0, seed)) linkCurrents(a, b, 1, 0, seed, out);
                if (linked(a, b, 0, 1, seed)) linkCurrents(a, b, 0, 1, seed, out);
            }
        for (Eyeball e : eyeballsNear((int) Math.floor(x), (int) Math.floor(z), seed, 1))
            out.addAll(eyeCurrents(e, seed));
        return out;
    }

    // --- eyeballs ---------------------------------------------------------------------------

    public record Eyeball(int ri, int rj, int cx, int cy, int cz, int ai, int aj, double px, double pz) {
        public BlockPos center() { return new BlockPos(cx, cy, cz); }
        /** The level of the retina floor inside the eye. */
        public int floorY() { return cy - 5; }
        public boolean holds(Vec3 pos) {
            return pos.distanceToSqr(cx + 0.5, cy + 0.5, cz + 0.5) < (EYE_R - 2.5) * (EYE_R - 2.5);
        }

        /** Three sockets just above the floor, spread around the back of the eye, away from the pupil. */
        public List<BlockPos> sockets() {
            List<BlockPos> list = new ArrayList<>(3);
            double bx = -px, bz = -pz;
            double rx = -bz, rz = bx;
            double y = floorY() + 2;
            // The sockets sit 3 below the centre. reach = √(14.6² - 3²) ≈ 14.29 horizontally,
            // keeping them 14.6 from the centre.
            double reach = Math.sqrt(SOCKET_D * SOCKET_D - (y + 0.5 - cy - 0.5) * (y + 0.5 - cy - 0.5));
            // ±0.36 rad (about 21°) either side of straight back.
            for (double a : new double[]{-0.36, 0.0, 0.36}) {
                double ux = bx * Math.cos(a) + rx * Math.sin(a);
                double uz = bz * Math.cos(a) + rz * Math.sin(a);
                list.add(BlockPos.containing(cx + 0.5 + ux * reach, y, cz + 0.5 + uz * reach));
            }
            return list;
        }

        /** The horizontal direction from a socket toward the eye's centre. */
        public Direction socketFacing(BlockPos socket) {
            // y = 0 makes the result one of the four horizontal directions.
            return Direction.getNearest(cx - socket.getX(), 0.0F, cz - socket.getZ());
        }

        /**
         * The mask stops a negative rj sign-extending over ri's bits.
         */
        public long key() { return ((long) ri << 32) | (rj & 0xffffffffL); }

        /** Where a rift opens: on the retina floor at the eye's centre. */
        public Vec3 riftSpot() {
            return new Vec3(cx + 0.5, floorY() + 1, cz + 0.5);
        }
    }

    public static Eyeball eyeball(int ri, int rj, int seed) {
        // Cell of the region's centre block. For ri = 0 it is 160 / 80 = 2; for ri = -1 it is -160
        // / 80 = -2.
        int ci = Math.floorDiv(ri * REGION + REGION / 2, SPIRE);
        int cj = Math.floorDiv(rj * REGION + REGION / 2, SPIRE);
        // rnd is below 1, so the offset is -1, 0 or 1 and the anchor is one of the 3 × 3 cells
        // round the centre cell.
        int ai = ci + (int) (rnd(ri, 31, rj, seed) * 3) - 1;
        int aj = cj + (int) (rnd(ri, 33, rj, seed) * 3) - 1;
        Spire n = spire(ai, aj, seed);
        int k0 = (int) (rnd(ri, 37, rj, seed) * 4);
        double tilt = (rnd(ri, 39, rj, seed) - 0.5) * 0.4;
        double dist = 49.6;
        Eyeball first = null;
        // Try the four diagonal bearings around the anchor spire, starting from a seeded
        // one; the pupil faces back toward the spire. Keep the first placement that is
        // clear of link currents, or the first tried if none is.
        for (int a = 0; a < 4; a++) {
            // Diagonal bearings (45°, 135°, …) rotated by up to ±0.2 rad of tilt.
            double ang = ((k0 + a) % 4 + 0.5) * Math.PI * 2 / 4 + tilt;
            int cx = n.cx + (int) (Math.cos(ang) * dist), cz = n.cz + (int) (Math.sin(ang) * dist);
            // The centre sits 6 above the anchor's top (top + 17 - 11). The pupil vector is a unit
            // vector pointing back at the spire.
            Eyeball e = new Eyeball(ri, rj, cx, n.top + EYE_R - 11, cz, ai, aj, -Math.cos(ang), -Math.sin(ang));
            if (first == null) first = e;
            if (clearOfCurrents(e, seed)) return e;
        }
        return first;
    }

    /** Whether no link current passes within reach of the eye's centre. */
    private static boolean clearOfCurrents(Eyeball e, int seed) {
        // 17 + 1.5 + 2 = 20.5. Only link currents are tested, sampled at 33 points each.
        double reach = EYE_R + CURRENT_R + 2.0;
        Vec3 c = new Vec3(e.cx + 0.5, e.cy + 0.5, e.cz + 0.5);
        List<Current> near = new ArrayList<>();
        // Cells from two below to one above the anchor, since links are listed under their lower
        // cell.
        for (int i = e.ai - 2; i <= e.ai + 1; i++)
            for (int j = e.aj - 2; j <= e.aj + 1; j++) {
                if (linked(i, j, 1, 0, seed)) linkCurrents(i, j, 1, 0, seed, near);
                if (linked(i, j, 0, 1, seed)) linkCurrents(i, j, 0, 1, seed, near);
            }
        for (Current cur : near) for (int k = 0; k <= 32; k++)
            if (cur.at(k / 32.0).distanceToSqr(c) < reach * reach) return false;
        return true;
    }

    /**
     * Returns (2 * regions + 1)² eyes; regions = 1 gives 9.
     */
    public static List<Eyeball> eyeballsNear(int x, int z, int seed, int regions) {
        int ri = Math.floorDiv(x, REGION), rj = Math.floorDiv(z, REGION);
        List<Eyeball> list = new ArrayList<>();
        for (int a = ri - regions; a <= ri + regions; a++)
            for (int b = rj - regions; b <= rj + regions; b++) list.add(eyeball(a, b, seed));
        return list;
    }

    /** The eye this socket belongs to, or null ({@code eyeball} is pure, so recomputing costs no state). */
    public static @Nullable Eyeball eyeballOfSocket(BlockPos socket, int seed) {
        for (Eyeball e : eyeballsNear(socket.getX(), socket.getZ(), seed, 1))
            if (e.sockets().contains(socket)) return e;
        return null;
    }

    public static @Nullable Eyeball eyeballHolding(Vec3 pos, int seed) {
        for (Eyeball e : eyeballsNear((int) Math.floor(pos.x), (int) Math.floor(pos.z), seed, 1))
            if (e.holds(pos)) return e;
        return null;
    }

    /**
     * The four currents of an eye: on each side of its axis, one pair runs from the
     * anchor spire's rim to just outside the pupil and on into the eye, the other back
     * the same way.
     */
    public static List<Current> eyeCurrents(Eyeball e, int seed) {
        Spire n = spire(e.ai, e.aj, seed);
        List<Current> out = new ArrayList<>(4);
        double px = e.px, pz = e.pz;
        for (int side : new int[]{1, -1}) {
            double rx = -pz * side * PAIR, rz = px * side * PAIR;
            Vec3 edge = new Vec3(n.cx + 0.5 - px * (n.r - 3) + rx, n.top + 2.5, n.cz + 0.5 - pz * (n.r - 3) + rz);
            // 19 from the centre, just outside the radius of 17, on the axis toward the spire.
            Vec3 pupil = new Vec3(e.cx + 0.5 + px * 19.0 + rx, e.cy + 1.5, e.cz + 0.5 + pz * 19.0 + rz);
            Vec3 inside = new Vec3(e.cx + 0.5 + px * 4 + rx, e.cy - 3.5, e.cz + 0.5 + pz * 4 + rz);
            double len = Math.sqrt((pupil.x - edge.x) * (pupil.x - edge.x) + (pupil.z - edge.z) * (pupil.z - edge.z));
            Vec3 edgeOut = new Vec3(edge.x - px * len / 3, edge.y + 4.0, edge.z - pz * len / 3);
            // pupilOut and pupilIn lie on the axis, so both curves cross the pupil head-on.
            Vec3 pupilOut = new Vec3(pupil.x + px * 6, pupil.y, pupil.z + pz * 6);
            Vec3 pupilIn = new Vec3(pupil.x - px * 5, pupil.y, pupil.z - pz * 5);
            Vec3 insideUp = new Vec3(inside.x + px * 2, inside.y + 2.0, inside.z + pz * 2);
            // Reversing a curve's control points reverses its direction. Side 1 flows into the eye
            // and side -1 flows out.
            if (side == 1) {
                out.add(new Current(edge, edgeOut, pupilOut, pupil));          // spire rim → pupil
                out.add(new Current(pupil, pupilIn, insideUp, inside));        // pupil → inside
            } else {
                out.add(new Current(inside, insideUp, pupilIn, pupil));        // inside → pupil
                out.add(new Current(pupil, pupilOut, edgeOut, edge));          // pupil → spire rim
            }
        }
        return out;
    }

    // --- debris ------------------------------------------------------------------------------

    public record Debris(int di, int dj, int cx, int cy, int cz, int r, int kind) {
        /** Number of debris kinds: grassy, sandy, snowy and rocky. */
        public static final int KINDS = 4;
        int depth() { return (int) (r * 1.6) + 2; }
    }

    /** The lump in one debris cell, or null if the cell is empty or the lump would crowd something. */
    public static @Nullable Debris debris(int di, int dj, int seed) {
        // Kept cells are about 45% of all cells, before the clearance check.
        if (rnd(di, 101, dj, seed) > 0.45) return null;
        // The centre stays 8..31 into the cell on each axis.
        int cx = di * DEBRIS + 8 + (int) (rnd(di, 103, dj, seed) * 24);
        int cz = dj * DEBRIS + 8 + (int) (rnd(di, 107, dj, seed) * 24);
        int r = 3 + (int) (rnd(di, 109, dj, seed) * 4);
        // cy is in 36..111; r is in 3..6, so depth() is 6..11.
        int cy = 36 + (int) (rnd(di, 113, dj, seed) * 76);
        Debris d = new Debris(di, dj, cx, cy, cz, r, (int) (rnd(di, 127, dj, seed) * Debris.KINDS));
        // No lump may sit near a spire, an eye, an optic nerve or a current.
        return clearOfEverything(d, seed) ? d : null;
    }

    private static boolean clearOfEverything(Debris d, int seed) {
        int i = Math.floorDiv(d.cx, SPIRE), j = Math.floorDiv(d.cz, SPIRE);
        for (int a = i - 1; a <= i + 1; a++) for (int b = j - 1; b <= j + 1; b++) {
            Spire s = spire(a, b, seed);
            double dx = d.cx - s.cx, dz = d.cz - s.cz;
            // Matches the spire's drawn reach of 1.35r + 3, with 5 blocks to spare beyond the
            // lump's own radius.
            double keep = s.r * 1.35 + d.r + 8;
            if (dx * dx + dz * dz < keep * keep) return false;
        }
        // The lump is treated as a vertical segment from 7 above its surface down to its deepest
        // possible bottom.
        Vec3 top = new Vec3(d.cx + 0.5, d.cy + 7, d.cz + 0.5);
        Vec3 bottom = new Vec3(d.cx + 0.5, d.cy - d.depth(), d.cz + 0.5);
        List<Current> near = new ArrayList<>();
        for (int a = i - 2; a <= i + 1; a++) for (int b = j - 2; b <= j + 1; b++) {
            if (linked(a, b, 1, 0, seed)) linkCurrents(a, b, 1, 0, seed, near);
            if (linked(a, b, 0, 1, seed)) linkCurrents(a, b, 0, 1, seed, near);
        }
        for (Eyeball e : eyeballsNear(d.cx, d.cz, seed, 1)) {
            Vec3 c = new Vec3(e.cx + 0.5, e.cy + 0.5, e.cz + 0.5);
            if (distanceToSegment(c, top, bottom) < EYE_R + d.r + 8) return false;
            // A straight approximation of the optic nerve's path.
            Vec3 nerveEnd = c.add(-e.px * (EYE_R + 30), -45, -e.pz * (EYE_R + 30));
            for (int t = 0; t <= 10; t++)
                if (distanceToSegment(c.lerp(nerveEnd, t / 10.0), top, bottom) < d.r + 5) return false;
            near.addAll(eyeCurrents(e, seed));
        }
        for (Current cur : near) for (int t = 0; t <= 40; t++)
            if (distanceToSegment(cur.at(t / 40.0), top, bottom) < d.r + CURRENT_R + 4) return false;
        return true;
    }

    private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        // The segment from cy + 7 down to cy - depth is at least 9 long, so lengthSqr is never
        // zero here.
        double t = Math.max(0, Math.min(1, p.subtract(a).dot(ab) / ab.lengthSqr()));
        return p.distanceTo(a.add(ab.scale(t)));
    }

    // --- spire cells -------------------------------------------------------------------------

    /** The spire whose summit holds this position, or null. */
    public static @Nullable Spire spireHolding(Vec3 pos, int seed) {
        int i = Math.floorDiv((int) Math.floor(pos.x), SPIRE), j = Math.floorDiv((int) Math.floor(pos.z), SPIRE);
        for (int a = i - 1; a <= i + 1; a++) for (int b = j - 1; b <= j + 1; b++) {
            Spire s = spire(a, b, seed);
            if (s.holds(pos)) return s;
        }
        return null;
    }

    /** The nearest spire to a column, searching the surrounding cells. */
    public static Spire nearestSpire(double x, double z, int seed) {
        int i = Math.floorDiv((int) Math.floor(x), SPIRE), j = Math.floorDiv((int) Math.floor(z), SPIRE);
        Spire best = null; double bestD = Double.MAX_VALUE;
        // Nine candidates, so the result is never null.
        for (int a = i - 1; a <= i + 1; a++) for (int b = j - 1; b <= j + 1; b++) {
            Spire s = spire(a, b, seed);
            double d = (s.cx - x) * (s.cx - x) + (s.cz - z) * (s.cz - z);
            if (d < bestD) { bestD = d; best = s; }
        }
        return best;
    }

    /** The next spire toward {@code (ti, tj)} along linked spires, or null if it cannot be reached. */
    public static @Nullable Spire nextHop(int i, int j, int ti, int tj, int seed) {
        if (i == ti && j == tj) return null;
        int pad = 4;
        int minI = Math.min(i, ti) - pad, maxI = Math.max(i, ti) + pad;
        int minJ = Math.min(j, tj) - pad, maxJ = Math.max(j, tj) + pad;
        int w = maxI - minI + 1, h = maxJ - minJ + 1;
        // Caps the search at 4096 cells, for example 64 × 64. The long product also keeps a huge
        // spread from overflowing.
        if ((long) w * h > 4096) return null;
        int[] from = new int[w * h];
        Arrays.fill(from, -1);
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        // Cells are indexed column-major: (i - minI) * h + (j - minJ).
        int start = (i - minI) * h + (j - minJ);
        int goal = (ti - minI) * h + (tj - minJ);
        // from[c] < 0 marks unvisited. The start is its own parent so the walk-back below stops on
        // it.
        from[start] = start;
        queue.add(start);
        // Neighbour order decides which of two equal-length paths is found.
        int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!queue.isEmpty()) {
            int cell = queue.poll();
            if (cell == goal) break;
            int ci = cell / h + minI, cj = cell % h + minJ;
            for (int[] s : steps) {
                int ni = ci + s[0], nj = cj + s[1];
                if (ni < minI || ni > maxI || nj < minJ || nj > maxJ) continue;
                int next = (ni - minI) * h + (nj - minJ);
                if (from[next] >= 0 || !linkedBetween(ci, cj, ni, nj, seed)) continue;
                from[next] = cell;
                queue.add(next);
            }
        }
        if (from[goal] < 0) return null;
        int cell = goal;
        while (from[cell] != start) cell = from[cell];
        return spire(cell / h + minI, cell % h + minJ, seed);
    }

    // --- generation --------------------------------------------------------------------------

    /** The palette, as real states — resolved once, not per block. */
    private static final class Palette {
        /**
         * These fields are resolved on the first use of the class, so the registered blocks must
         * exist before the first fill.
         */
        static final BlockState AIR = Blocks.AIR.defaultBlockState();
        static final BlockState STONE = EotBlocks.VOID_STONE.get().defaultBlockState();
        static final BlockState GLASS = ModBlocks.VOID_GLASS.get().defaultBlockState();
        static final BlockState EYE = ModBlocks.WATCHING_EYE.get().defaultBlockState();
        static final BlockState ICHORITE = ModBlocks.ICHORITE_ORE.get().defaultBlockState();
        static final BlockState SCLERA = EotBlocks.SCLERA.get().defaultBlockState();
        static final BlockState IRIS = EotBlocks.IRIS.get().defaultBlockState();
        static final BlockState PUPIL = EotBlocks.PUPIL_MEMBRANE.get().defaultBlockState();
        static final BlockState RETINA = EotBlocks.RETINA.get().defaultBlockState();
        static final BlockState NERVE = EotBlocks.OPTIC_NERVE.get().defaultBlockState();
    }

    public static void fill(WorldGenLevel level, ChunkPos chunk) {
        int seed = seed(level.getSeed());
        int x0 = chunk.getMinBlockX(), z0 = chunk.getMinBlockZ();
        Writer w = new Writer(level, x0, z0);
        // Every structure is drawn clipped to this chunk, so chunks can generate in any order.
        int i0 = Math.floorDiv(x0 - 40, SPIRE), i1 = Math.floorDiv(x0 + 16 + 40, SPIRE);
        int j0 = Math.floorDiv(z0 - 40, SPIRE), j1 = Math.floorDiv(z0 + 16 + 40, SPIRE);
        for (int i = i0; i <= i1; i++) for (int j = j0; j <= j1; j++) spire(w, spire(i, j, seed), seed);
        // Link currents of the surrounding spire cells.
        List<Current> currents = new ArrayList<>();
        // Currents are listed under their lower cell and arc between cells, hence two cells back
        // and one ahead.
        int li0 = Math.floorDiv(x0 - 2 * SPIRE, SPIRE), li1 = Math.floorDiv(x0 + 16 + SPIRE, SPIRE);
        int lj0 = Math.floorDiv(z0 - 2 * SPIRE, SPIRE), lj1 = Math.floorDiv(z0 + 16 + SPIRE, SPIRE);
        for (int i = li0; i <= li1; i++) for (int j = lj0; j <= lj1; j++) {
            if (linked(i, j, 1, 0, seed)) linkCurrents(i, j, 1, 0, seed, currents);
            if (linked(i, j, 0, 1, seed)) linkCurrents(i, j, 0, 1, seed, currents);
        }
        // Link currents use setIfOpen, so they pass around spire stone instead of cutting it.
        // Eyes, written next with set, overwrite any current in their way.
        for (Current c : currents) current(w, c);
        List<Eyeball> eyes = eyeballsNear(x0 + 8, z0 + 8, seed, 1);
        for (Eyeball e : eyes) eyeball(w, e, seed);
        // Eye currents come after the eyes: setIfOpen lets them replace pupil membrane and
        // interior air but not sclera, iris or retina.
        for (Eyeball e : eyes) for (Current c : eyeCurrents(e, seed)) current(w, c);
        // Summit decorations and debris go last and only fill open space.
        for (int i = i0; i <= i1; i++) for (int j = j0; j <= j1; j++) summit(w, spire(i, j, seed), seed, eyes);
        // A lump stays 8..31 into its cell with reach at most r + 2 = 8, so it never leaves its
        // own cell. This range covers every cell touching the chunk.
        for (int di = Math.floorDiv(x0 - 12, DEBRIS); di <= Math.floorDiv(x0 + 27, DEBRIS); di++)
            for (int dj = Math.floorDiv(z0 - 12, DEBRIS); dj <= Math.floorDiv(z0 + 27, DEBRIS); dj++) {
                Debris d = debris(di, dj, seed);
                if (d != null) debris(w, d, seed);
            }
    }

    /** Writes blocks and chests clipped to one chunk. */
    private static final class Writer {
        final WorldGenLevel level; final int x0, z0;
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        Writer(WorldGenLevel level, int x0, int z0) { this.level = level; this.x0 = x0; this.z0 = z0; }

        boolean in(int x, int y, int z) {
            return x >= x0 && x < x0 + 16 && z >= z0 && z < z0 + 16 && y >= 0 && y < HEIGHT;
        }

        void set(int x, int y, int z, BlockState state) {
            // Flag 2 sends the change to clients without neighbour updates.
            if (in(x, y, z)) level.setBlock(pos.set(x, y, z), state, 2);
        }

        BlockState get(int x, int y, int z) {
            // Reads outside the chunk see air.
            return in(x, y, z) ? level.getBlockState(pos.set(x, y, z)) : Palette.AIR;
        }

        void chest(int x, int y, int z, Direction facing) {
            if (!in(x, y, z) || !level.getBlockState(pos.set(x, y, z)).isAir()) return;
            level.setBlock(pos, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, facing), 2);
            // Loot is seeded from position and world seed, so a chest rolls the same loot however
            // its chunk is generated.
            RandomizableContainer.setBlockEntityLootTable(level,
                RandomSource.create(hash(x, y, z, (int) level.getSeed())), pos.immutable(), FRAGMENT_LOOT);
        }

        /** Only into air, a current or a pupil membrane. */
        void setIfOpen(int x, int y, int z, BlockState state) {
            if (!in(x, y, z)) return;
            BlockState old = level.getBlockState(pos.set(x, y, z));
            // Later passes may replace currents and pupils but never stone, glass, eye shell or
            // debris.
            if (old.isAir() || old.getBlock() instanceof VoidCurrentBlock
                    || old.getBlock() instanceof PupilMembraneBlock) level.setBlock(pos, state, 2);
        }
    }

    private static void spire(Writer w, Spire s, int seed) {
        // 1.35r + 3 bounds every radius drawn below. The shaft is at most 1.2r from lobes, + 1
        // from wobble, + 2.5 at a ledge, and the cap is at most 1.11r. For r = 7 that is 11.9
        // against a reach of 12.45.
        double reach = s.r * 1.35 + 3;
        int minX = Math.max((int) Math.floor(s.cx - reach), w.x0);
        int maxX = Math.min((int) Math.ceil(s.cx + reach), w.x0 + 15);
        int minZ = Math.max((int) Math.floor(s.cz - reach), w.z0);
        int maxZ = Math.min((int) Math.ceil(s.cz + reach), w.z0 + 15);
        if (minX > maxX || minZ > maxZ) return;
        int salt = seed + s.i * 7919 + s.j * 104729;
        double ph = rnd(salt, 3, 0, 0) * Math.PI * 2;
        int lobes = 3 + (int) (rnd(salt, 5, 0, 0) * 4);
        double tw = (rnd(salt, 7, 0, 0) - 0.5) * 0.12;
        // Two heights where the shaft bulges out into a ledge.
        int[] ledges = new int[2];
        // Ledges fall between top - 8 and top - 8 - (top - tip - 20). Math.max keeps the rnd range
        // at least 1.
        for (int k = 0; k < 2; k++) ledges[k] = s.top - 8 - (int) (rnd(salt, 9 + k, 0, 0) * Math.max(s.top - s.tip - 20, 1));
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            double dx = x - s.cx + 0.5, dz = z - s.cz + 0.5;
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > reach) continue;
            double th = Math.atan2(dz, dx);
            // wobble lies in [-0.5, 0.5) and depends only on the column, so the silhouette is
            // ragged but straight-sided per column.
            double wobble = fbm2(x / 6.0, z / 6.0, salt) - 0.5;
            for (int y = Math.max(s.tip, 0); y <= Math.min(s.top, HEIGHT - 1); y++) {
                double rad;
                if (y >= s.top - 3) {
                    rad = s.r * (1 + 0.22 * wobble);            // flared cap
                } else {
                    // t runs from 0 at the tip to 1 at the cap base. The shaft is 0.18r at the tip
                    // and widens as t^0.55, with lobes twisting by tw per block of height.
                    double t = (y - s.tip) / (double) Math.max(s.top - 3 - s.tip, 1);
                    rad = s.r * (0.18 + 0.82 * Math.pow(t, 0.55)) * (1 + 0.2 * Math.sin(th * lobes + y * tw + ph)) + wobble * 2;
                    for (int l : ledges) if (Math.abs(y - l) <= 1) rad += 2.5 - Math.abs(y - l);
                }
                if (d > rad) continue;
                BlockState state;
                if (y == s.top) state = Palette.GLASS;
                else if (d > rad - 1.2 && y < s.top - 1 && rnd(x, y, z, salt + 71) < 0.02) state = Palette.EYE;
                else if (d < rad - 2.0 && rnd(x, y, z, salt + 73) < 0.012) state = Palette.ICHORITE;
                else state = Palette.STONE;
                w.set(x, y, z, state);
            }
        }
    }

    /** Lays a current's tube into open space, each block's flow following the curve. */
    private static void current(Writer w, Current c) {
        // Cheap rejection before sampling: most listed currents never come near this chunk.
        if (!c.near(w.x0, 0, w.z0, w.x0 + 15, HEIGHT - 1, w.z0 + 15)) return;
        // About two samples per block of arc length: consecutive centres are at most ~0.5 apart,
        // well under the 1.5 radius, so the tube has no gaps.
        int n = (int) (c.length() * 2) + 1;
        double r2 = CURRENT_R * CURRENT_R;
        for (int k = 0; k <= n; k++) {
            double t = k / (double) n;
            Vec3 p = c.at(t);
            // Centres more than 3 blocks outside the chunk cannot reach it with a radius of 1.5.
            if (p.x < w.x0 - 3 || p.x > w.x0 + 19 || p.z < w.z0 - 3 || p.z > w.z0 + 19) continue;
            Vec3 tangent = c.tangent(t);
            int bx = (int) Math.floor(p.x), by = (int) Math.floor(p.y), bz = (int) Math.floor(p.z);
            // A ±2 cube covers every block centre within 1.5 of the sample point.
            for (int ox = -2; ox <= 2; ox++) for (int oy = -2; oy <= 2; oy++) for (int oz = -2; oz <= 2; oz++) {
                int x = bx + ox, y = by + oy, z = bz + oz;
                if (!w.in(x, y, z)) continue;
                double ex = x + 0.5 - p.x, ey = y + 0.5 - p.y, ez = z + 0.5 - p.z;
                double e2 = ex * ex + ey * ey + ez * ez;
                if (e2 > r2) continue;
                // Blocks away from the axis also lean back toward it.
                Vec3 flow = tangent;
                // 0.49 = 0.7², so only blocks more than 0.7 from the axis get the inward lean.
                if (e2 > 0.49) flow = flow.add(new Vec3(-ex, -ey, -ez).normalize().scale(0.45));
                w.setIfOpen(x, y, z, EotBlocks.VOID_CURRENT.get().defaultBlockState()
                    .setValue(VoidCurrentBlock.FLOW, VoidCurrentBlock.nearest(flow)));
            }
        }
    }

    /**
     * An eyeball: a hollow sphere of radius {@link #EYE_R} with pupil, iris and sclera on
     * the shell, a retina lining and floor inside, an optic nerve out of the back, and
     * sockets on the floor.
     */
    private static void eyeball(Writer w, Eyeball e, int seed) {
        int R = EYE_R;
        // The optic nerve leaves the back of the eye and sags downward, stopping where
        // it would run into a spire.
        double bx = -e.px, bz = -e.pz;
        // Over 120 steps the nerve runs from R - 1 to R + 29 out the back and drops t² * 45, so it
        // ends 45 below the centre.
        for (int s = 0; s < 120; s++) {
            double t = s / 120.0;
            double x = e.cx + bx * (R - 1 + t * 30), z = e.cz + bz * (R - 1 + t * 30);
            double y = e.cy - t * t * 45;
            int nx = (int) Math.floor(x), ny = (int) Math.round(y), nz = (int) Math.floor(z);
            // The spire test runs before the chunk clip, so every chunk stops the nerve at the
            // same step and the pieces join. It is checked every fourth step only, to limit spire
            // lookups.
            if (s % 4 == 0 && againstSpire(nx, ny, nz, seed)) break;
            if (nx < w.x0 - 2 || nx > w.x0 + 17 || nz < w.z0 - 2 || nz > w.z0 + 17) continue;
            for (int ox = -1; ox <= 1; ox++) for (int oz = -1; oz <= 1; oz++) for (int oy = -1; oy <= 0; oy++)
                w.setIfOpen(nx + ox, ny + oy, nz + oz, Palette.NERVE);
        }
        // The nerve is drawn first, then the sphere writes its shell and hollow with set, so the
        // part of the nerve inside the eye is overwritten.
        int minX = Math.max(e.cx - R - 1, w.x0), maxX = Math.min(e.cx + R + 1, w.x0 + 15);
        int minZ = Math.max(e.cz - R - 1, w.z0), maxZ = Math.min(e.cz + R + 1, w.z0 + 15);
        if (minX > maxX || minZ > maxZ) return;
        int floor = e.floorY();
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++)
            for (int y = Math.max(e.cy - R - 1, 0); y <= Math.min(e.cy + R + 1, HEIGHT - 1); y++) {
                double dx = x - e.cx + 0.5, dy = y - e.cy + 0.5, dz = z - e.cz + 0.5;
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (d > R) continue;
                // Shell thickness is 3. Inner radius R - 3 = 14 is air with a retina floor at cy -
                // 5.
                if (d <= R - 3) {   // hollow inside, with a retina floor
                    boolean floorHere = y == floor && dx * dx + dz * dz < (R - 3.2) * (R - 3.2);
                    w.set(x, y, z, floorHere ? Palette.RETINA : Palette.AIR); continue;
                }
                // How closely this shell block lines up with the pupil's direction.
                double along = (dx * e.px + dz * e.pz) / Math.max(d, 1.0E-6);
                BlockState state;
                if (along > 0.93) state = Palette.PUPIL;
                else if (d > R - 1) state = along > 0.8 ? Palette.IRIS : Palette.SCLERA;
                else state = Palette.RETINA;
                w.set(x, y, z, state);
            }
        // The sockets, each facing the eye's centre with two blocks of air in front.
        for (BlockPos p : e.sockets()) {
            Direction facing = e.socketFacing(p);
            w.set(p.getX(), p.getY(), p.getZ(), EotBlocks.EYE_SOCKET.get().defaultBlockState()
                .setValue(EyeSocketBlock.FACING, facing).setValue(EyeSocketBlock.EYE, true));
            BlockPos front = p.relative(facing);
            w.set(front.getX(), front.getY(), front.getZ(), Palette.AIR);
            w.set(front.getX(), front.getY() + 1, front.getZ(), Palette.AIR);
        }
    }

    /** Whether this block is within reach of any spire, below its summit plus 14 — where a nerve must end. */
    private static boolean againstSpire(int x, int y, int z, int seed) {
        int i = Math.floorDiv(x, SPIRE), j = Math.floorDiv(z, SPIRE);
        for (int a = i - 1; a <= i + 1; a++) for (int b = j - 1; b <= j + 1; b++) {
            Spire sp = spire(a, b, seed);
            double dx = x - sp.cx, dz = z - sp.cz;
            if (y <= sp.top + 14 && dx * dx + dz * dz < (sp.r * 1.35 + 8) * (sp.r * 1.35 + 8)) return true;
        }
        return false;
    }

    /**
     * A summit: glass masts and a gate over each link or eye lane, a fragment on the
     * most open side, and up to two glass pillars topped with an eye in the free gaps.
     */
    private static void summit(Writer w, Spire s, int seed, List<Eyeball> eyes) {
        // Skip summits whose decorations cannot reach this chunk.
        if (s.cx + s.r + 24 < w.x0 || s.cx - s.r - 24 > w.x0 + 15
            || s.cz + s.r + 24 < w.z0 || s.cz - s.r - 24 > w.z0 + 15) return;
        // Directions of every link leaving this spire.
        List<double[]> ways = new ArrayList<>();
        int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] st : steps) if (linkedBetween(s.i, s.j, s.i + st[0], s.j + st[1], seed)) {
            Spire n = spire(s.i + st[0], s.j + st[1], seed);
            double dx = n.cx - s.cx, dz = n.cz - s.cz, len = Math.sqrt(dx * dx + dz * dz);
            ways.add(new double[]{dx / len, dz / len});
        }
        // And toward every eye anchored on this spire.
        for (Eyeball e : eyes) if (e.ai == s.i && e.aj == s.j) ways.add(new double[]{-e.px, -e.pz});

        BlockState glass = Palette.GLASS, eye = Palette.EYE;
        for (double[] u : ways) {
            // Masts stand 5.2 either side of the rim point, 1.5 inside the rim.
            double ax = s.cx + 0.5 + u[0] * (s.r - 1.5), az = s.cz + 0.5 + u[1] * (s.r - 1.5);
            double rx = -u[1], rz = u[0];       // across the link
            for (int side = -1; side <= 1; side += 2) {
                int px = (int) Math.floor(ax + rx * side * 5.2), pz = (int) Math.floor(az + rz * side * 5.2);
                for (int y = s.top + 1; y <= s.top + 6; y++) w.setIfOpen(px, y, pz, glass);   // the mast
            }
            // A lintel across the two masts, with an eye at its middle.
            for (int k = -5; k <= 5; k++) {
                int px = (int) Math.floor(ax + rx * k), pz = (int) Math.floor(az + rz * k);
                int y = s.top + 7 - (Math.abs(k) >= 4 ? 1 : 0);  // the ends step down a block
                w.setIfOpen(px, y, pz, k == 0 ? eye : glass);
            }
        }

        int salt = seed + s.i * 31337 + s.j * 7331;
        // Eight bearings, scored by how closely they line up with the nearest way.
        double phase = rnd(salt, 79, 0, 0) * Math.PI / 4;
        double[][] open = new double[8][];
        for (int k = 0; k < 8; k++) {
            double ang = phase + k * Math.PI / 4, ux = Math.cos(ang), uz = Math.sin(ang);
            double worst = -1;
            // worst is the largest cosine to any way, or -1 with no ways. Lower means more open.
            for (double[] u : ways) worst = Math.max(worst, u[0] * ux + u[1] * uz);
            open[k] = new double[]{ux, uz, worst};
        }
        // Most open bearing first; the fragment may take it.
        Arrays.sort(open, (a, b) -> Double.compare(a[2], b[2]));
        // The fragment needs the most open bearing to be more than about 37° from every way
        // (cosine below 0.8).
        if (rnd(salt, 91, 0, 0) < 0.6 && open[0][2] < 0.8) {
            double dist = s.r * 0.4;
            int fx = (int) Math.floor(s.cx + 0.5 + open[0][0] * dist);
            int fz = (int) Math.floor(s.cz + 0.5 + open[0][1] * dist);
            Setter setter = new Setter() {
                @Override public void set(int x, int y, int z, BlockState state) { w.setIfOpen(x, y, z, state); }
                @Override public void chest(int x, int y, int z, Direction facing) { w.chest(x, y, z, facing); }
            };
            Fragments.placeCentred(setter, fx, s.top + 1, fz, (int) (rnd(salt, 95, 0, 0) * 8), (int) (rnd(salt, 97, 0, 0) * 4));
        }
        // Pillars on the next two most open bearings.
        for (int k = 0; k < 2; k++) {
            // open[0] is kept for the fragment even when none is placed.
            double[] u = open[k + 1];
            if (u[2] > 0.85) continue;   // too close to a way
            double dist = s.r * (0.7 + 0.15 * rnd(salt, 85 + k, 0, 0));
            int bx = (int) Math.floor(s.cx + 0.5 + u[0] * dist), bz = (int) Math.floor(s.cz + 0.5 + u[1] * dist);
            // Height is 4..10; the eye sits one above it.
            int h = 4 + (int) (rnd(salt, 87 + k, 0, 0) * 7);
            for (int y = 1; y <= h; y++) {
                w.setIfOpen(bx, s.top + y, bz, y <= 2 && rnd(salt, 89 + k, y, 0) < 0.4 ? Palette.ICHORITE : glass);
                // Wider at the base.
                if (y <= h / 3) for (Direction d : Direction.Plane.HORIZONTAL)
                    w.setIfOpen(bx + d.getStepX(), s.top + y, bz + d.getStepZ(), glass);
            }
            w.setIfOpen(bx, s.top + h + 1, bz, eye);
        }
    }

    // --- debris ruins -------------------------------------------------------------------------

    /** Blocks for the debris lumps; TOP and SOIL are indexed by kind. */
    private static final class DebrisPalette {
        static final BlockState[] TOP = {Blocks.GRASS_BLOCK.defaultBlockState(), Blocks.SAND.defaultBlockState(), Blocks.SNOW_BLOCK.defaultBlockState(), Blocks.STONE.defaultBlockState()};
        static final BlockState[] SOIL = {Blocks.DIRT.defaultBlockState(), Blocks.SANDSTONE.defaultBlockState(), Blocks.PACKED_ICE.defaultBlockState(), Blocks.ANDESITE.defaultBlockState()};
        static final BlockState STONE = Blocks.STONE.defaultBlockState();
        static final BlockState COAL = Blocks.COAL_ORE.defaultBlockState();
        static final BlockState IRON = Blocks.IRON_ORE.defaultBlockState();
        static final BlockState COPPER = Blocks.COPPER_ORE.defaultBlockState();
        static final BlockState GOLD = Blocks.GOLD_ORE.defaultBlockState();
        static final BlockState DIAMOND = Blocks.DIAMOND_ORE.defaultBlockState();
        static final BlockState GRAVEL = Blocks.GRAVEL.defaultBlockState();
        static final BlockState ROOTS = Blocks.HANGING_ROOTS.defaultBlockState();
        static final BlockState LOG = Blocks.OAK_LOG.defaultBlockState();
        static final BlockState SPRUCE = Blocks.SPRUCE_LOG.defaultBlockState();
        static final BlockState LEAVES = Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
        static final BlockState GRASS = Blocks.SHORT_GRASS.defaultBlockState();
        static final BlockState POPPY = Blocks.POPPY.defaultBlockState();
        static final BlockState DANDELION = Blocks.DANDELION.defaultBlockState();
        static final BlockState DEAD_BUSH = Blocks.DEAD_BUSH.defaultBlockState();
        static final BlockState CACTUS = Blocks.CACTUS.defaultBlockState();
        static final BlockState SNOW = Blocks.SNOW.defaultBlockState();
    }

    /** A floating lump of ground with surface plants and one focal point. */
    private static void debris(Writer w, Debris d, int seed) {
        int reach = d.r + 2;
        if (d.cx + reach < w.x0 || d.cx - reach > w.x0 + 15 || d.cz + reach < w.z0 || d.cz - reach > w.z0 + 15) return;
        int salt = seed + d.di * 4099 + d.dj * 6151;
        int depth = d.depth();
        for (int x = d.cx - reach; x <= d.cx + reach; x++) for (int z = d.cz - reach; z <= d.cz + reach; z++) {
            double dx = x - d.cx, dz = z - d.cz;
            // The edge varies from 0.85r to 1.15r; f is 1 at the edge.
            double edge = d.r * (0.85 + 0.3 * fbm2(x / 3.0, z / 3.0, salt));
            double f = Math.sqrt(dx * dx + dz * dz) / edge;
            if (f > 1) continue;
            // The bottom is deepest mid-lump and shrinks as (1 - f²)^0.7. For r = 4, depth is 8,
            // so the centre with jitter 1 has its bottom at cy - 8.
            int bottom = d.cy - (int) Math.round(depth * Math.pow(1 - f * f, 0.7) * (0.75 + 0.5 * rnd(x, 7, z, salt)));
            // Ragged top: near the edge the surface sometimes drops a block.
            int top = d.cy - (f > 0.85 && rnd(x, 9, z, salt) < 0.5 ? 1 : 0);
            for (int y = bottom; y <= top; y++) {
                BlockState state;
                if (y == top) state = DebrisPalette.TOP[d.kind];
                else if (y >= top - 2) state = DebrisPalette.SOIL[d.kind];   // two layers of soil
                else {
                    double ore = rnd(x, y, z, salt + 11);
                    // Cumulative bands: coal 3%, iron 2%, copper 1%, gold 0.4%, diamond 0.15%.
                    // Rocky lumps add 7% gravel.
                    state = ore < 0.03 ? DebrisPalette.COAL : ore < 0.05 ? DebrisPalette.IRON : ore < 0.06 ? DebrisPalette.COPPER :
                            ore < 0.064 ? DebrisPalette.GOLD : ore < 0.0655 ? DebrisPalette.DIAMOND :
                            (d.kind == 3 && ore > 0.93 ? DebrisPalette.GRAVEL : DebrisPalette.STONE);
                }
                w.setIfOpen(x, y, z, state);
            }
            // A few roots dangle from thin parts of the underside.
            if (d.kind == 0 && bottom >= top - 3 && rnd(x, 13, z, salt) < 0.4) w.setIfOpen(x, bottom - 1, z, DebrisPalette.ROOTS);
            // Surface plants, away from the edge.
            double g = rnd(x, 15, z, salt);
            // Plants grow only where the surface did not drop.
            if (top == d.cy && f < 0.9) {
                BlockState plant = switch (d.kind) {
                    case 0 -> g < 0.30 ? DebrisPalette.GRASS : g < 0.36 ? DebrisPalette.POPPY : g < 0.42 ? DebrisPalette.DANDELION : null;
                    case 1 -> g < 0.06 ? DebrisPalette.DEAD_BUSH : null;
                    case 2 -> g < 0.50 ? DebrisPalette.SNOW : null;
                    default -> null;
                };
                if (plant != null) w.setIfOpen(x, top + 1, z, plant);
            }
        }
        // One focal point: a fragment, an oak, a cactus or a spruce stump.
        double pick = rnd(salt, 17, 0, 0);
        // A grassy lump under r = 5 that rolls below 0.35 gets an oak instead of a fragment.
        if (d.r >= 5 && d.kind == 0 && pick < 0.35) {
            Setter setter = new Setter() {
                @Override public void set(int x, int y, int z, BlockState state) { w.setIfOpen(x, y, z, state); }
                @Override public void chest(int x, int y, int z, Direction facing) { w.chest(x, y, z, facing); }
            };
            // The last two arguments are seeded ints in 0..7 and 0..3.
            Fragments.placeCentred(setter, d.cx, d.cy + 1, d.cz, (int) (rnd(salt, 19, 0, 0) * 8), (int) (rnd(salt, 23, 0, 0) * 4));
        } else if (d.kind == 0 && pick < 0.80) {
            int h = 4 + (int) (rnd(salt, 29, 0, 0) * 2);   // an oak with a crown of leaves
            for (int y = 1; y <= h; y++) w.setIfOpen(d.cx, d.cy + y, d.cz, DebrisPalette.LOG);
            for (int ox = -2; ox <= 2; ox++) for (int oz = -2; oz <= 2; oz++) for (int oy = h - 2; oy <= h + 1; oy++) {
                int spread = oy > h ? 1 : 2;
                if (Math.abs(ox) > spread || Math.abs(oz) > spread || Math.abs(ox) == 2 && Math.abs(oz) == 2) continue;
                // Holes are keyed on the offsets and the lump's salt, so the crown shape is seeded
                // per lump.
                if (rnd(ox, oy, oz, salt + 31) < 0.12) continue;
                w.setIfOpen(d.cx + ox, d.cy + oy, d.cz + oz, DebrisPalette.LEAVES);
            }
        } else if (d.kind == 1 && pick < 0.60) {
            for (int y = 1; y <= 1 + (int) (rnd(salt, 37, 0, 0) * 3); y++) w.setIfOpen(d.cx, d.cy + y, d.cz, DebrisPalette.CACTUS);
        } else if (d.kind == 2 && pick < 0.50) {
            for (int y = 1; y <= 3; y++) w.setIfOpen(d.cx, d.cy + y, d.cz, DebrisPalette.SPRUCE);
        }
    }

    /** Block sink for fragments; chests default to a plain facing chest. */
    interface Setter {
        void set(int x, int y, int z, BlockState state);

        /**
         * Without an override, chests are placed plain, with no loot table.
         */
        default void chest(int x, int y, int z, Direction facing) {
            set(x, y, z, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, facing));
        }
    }
}
