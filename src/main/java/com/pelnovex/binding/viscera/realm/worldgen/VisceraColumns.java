package com.pelnovex.binding.viscera.realm.worldgen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;

// Column generation for the realm: the 21-block palette, the coarse density grid and
// the per-column fill that turns it into palette ids.
final class VisceraColumns {

    // Islands and pillars are sampled into a coarse lattice and trilinearly interpolated
    // per column, so the heavy fields cost a few hundred evaluations rather than one per
    // column.
    static final int HEIGHT = 192;
    static final int TOP = HEIGHT - 1;
    static final int STEP = 4;             // column spacing of the subsampled lattice
    static final int NY = HEIGHT / STEP + 1; // vertical levels: 0,4,…,192 = 49
    private static final int BILE_Y = 8;   // bile-lake surface

    // palette
    static final byte AIR = 0;
    static final byte BEDROCK = 1;
    static final byte FLESH = 2;
    static final byte FAT = 3;
    static final byte BONE = 4;
    static final byte GUM = 5;
    static final byte ENAMEL = 6;
    static final byte TOOTH = 7;
    static final byte GUT_X = 8;
    static final byte GUT_Z = 9;
    static final byte ARTERY_X = 10;
    static final byte ARTERY_Y = 11;
    static final byte ARTERY_Z = 12;
    static final byte EYES = 13;
    static final byte SINEW = 14;
    static final byte BILE = 15;
    static final byte HEART = 16;
    static final byte BRAIN = 17;
    static final byte LUNG = 18;
    static final byte KIDNEY = 19;
    static final byte LIVER = 20;
    static final int MATERIALS = 21;

    /** Organ blocks by {@code FleshChunk.organ() - 1}: heart, brain, lung, kidney, liver. */
    private static final byte[] ORGANS = {HEART, BRAIN, LUNG, KIDNEY, LIVER};

    // salts, xored with the world seed
    private static final long S_VEIN = 0x7E1AL, S_VEIN2 = 0x7E1BL, S_UVEIN = 0x7E1CL;
    private static final long S_FATTOP = 0xFA70L, S_FAT = 0xFA7L;
    private static final long S_RIB = 0x21BL;
    private static final long S_STRATA = 0x57A7L, S_BAND = 0xBA4DL;
    private static final long S_RIMT = 0x41A7L;
    private static final long S_TFIELD = 0x7F1EL;
    private static final long S_TPICK = 0x7F1FL;
    private static final long S_ENAMEL = 0xE4A3L;
    private static final long S_PEYE = 0x9E7EL, S_PSINEW = 0x95E1L, S_PFAT = 0x9FA7L,
            S_BONEV = 0xB0E5L;

    private static final double RIB_WIDTH = 0.022; // noise band width of the bone ribs
    private static final double FAT_LEVEL = 0.42;

    private VisceraColumns() {}

    /** Everything a section needs, gathered once up front. */
    record Plan(VisceraTerrain terrain, List<Island> islands, List<Bridge> bridges,
                List<Pillar> pillars, List<VisceraTerrain.FleshChunk> chunks,
                List<Fang> fangs, List<VisceraTerrain.Jaw> jaws,
                List<BlockPos> sites) {}

    static Plan plan(VisceraTerrain terrain, int x0, int z0, int x1, int z1) {
        List<Island> islands = new ArrayList<>();
        for (Island isl : terrain.islandsIn(x0, z0, x1, z1, 110.0)) {
            // This is the distance from the island centre to the nearest point of the rectangle,
            // which is 0 when the centre lies inside.
            double dx = Math.max(0, Math.max(x0 - isl.cx, isl.cx - x1));
            double dz = Math.max(0, Math.max(z0 - isl.cz, isl.cz - z1));
            if (dx * dx + dz * dz <= isl.reach() * isl.reach()) islands.add(isl);
        }
        List<VisceraTerrain.Jaw> jaws = new ArrayList<>();
        List<Fang> fangs = terrain.fangsIn(x0, z0, x1, z1, jaws);
        return new Plan(terrain, islands,
                terrain.bridgesIn(x0, z0, x1, z1),
                terrain.pillarsIn(x0 - 16, z0 - 16, x1 + 16, z1 + 16),
                terrain.fleshChunksIn(x0 - 18, z0 - 18, x1 + 18, z1 + 18),
                fangs, jaws,
                terrain.sitesNear((x0 + x1) / 2.0, (z0 + z1) / 2.0));
    }

    // ─── the coarse field grid ──────────────────────────────────────────────────────
    /** A lattice of the two density fields, NY levels tall, sampled at every STEP-th
     *  column over the nodes [x0..x0+STEP·(n−1)]². Layout: index(i,j,k). */
    record Grid(int x0, int z0, int n, double[] islands, double[] pillars) {
        /**
         * k-major with the level innermost, so index(i,j,k) + 1 is the node one level up (j + 1);
         * interpolate relies on this for its v[a + 1] and v[c + 1] reads.
         */
        int index(int i, int j, int k) { return (i * n + k) * NY + j; }
        double island(int x, int y, int z) { return interpolate(islands, x, y, z); }
        double pillar(int x, int y, int z) { return interpolate(pillars, x, y, z); }

        private double interpolate(double[] v, int x, int y, int z) {
            // Levels 0..HEIGHT−1 always have a level above them, since NY = 49 covers y = 192. A
            // rim probe two blocks below y = 0 lands here and reads as solid.
            if (y < 0 || y >= HEIGHT) return 1.0; // above the ceiling / under the floor: solid
            int ox = x - x0, oz = z - z0;
            // Integer division truncates toward zero, so callers must keep 0 ≤ x − x0 < STEP·(n −
            // 1), and likewise for z, or cell i + 1 runs off the lattice. The chunk skirt and the
            // rim probes two blocks out both stay inside that range.
            int i = ox / STEP, k = oz / STEP, j = y / STEP;
            double fx = (ox - i * STEP) / (double) STEP;
            double fz = (oz - k * STEP) / (double) STEP;
            double fy = (y - j * STEP) / (double) STEP;
            int a = index(i, j, k), b = index(i + 1, j, k);
            int c = index(i, j, k + 1), e = index(i + 1, j, k + 1);
            double x00 = v[a] + fx * (v[b] - v[a]);
            double x10 = v[a + 1] + fx * (v[b + 1] - v[a + 1]);
            double x01 = v[c] + fx * (v[e] - v[c]);
            double x11 = v[c + 1] + fx * (v[e + 1] - v[c + 1]);
            double y0 = x00 + fy * (x10 - x00);
            double y1 = x01 + fy * (x11 - x01);
            return y0 + fz * (y1 - y0);
        }
    }

    /** Sample both density fields at the nodes [x0..x0+STEP·(n-1)] on each axis. */
    static Grid sample(Plan plan, int x0, int z0, int n) {
        VisceraTerrain t = plan.terrain();
        Grid grid = new Grid(x0, z0, n, new double[n * n * NY], new double[n * n * NY]);
        List<Island> islands = new ArrayList<>();
        List<Pillar> pillars = new ArrayList<>();
        List<VisceraTerrain.FleshChunk> chunks = new ArrayList<>();
        double[] rounds = new double[plan.islands().size()];
        double[] clips = new double[plan.islands().size()];
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < n; k++) {
                double x = x0 + i * STEP;
                double z = z0 + k * STEP;
                islands.clear(); pillars.clear(); chunks.clear();
                // the region warp is shared by every island this node can reach
                double wx = t.warpX(x, z);
                double wz = t.warpZ(x, z);
                double roll = t.roll(x, z); // the islands share ONE tilt per node
                for (Island isl : plan.islands()) {
                    if (Math.hypot(x - isl.cx, z - isl.cz) > isl.reach()) continue;
                    // rounds and clips are indexed by position in the filtered list, so they only
                    // need plan.islands().size() slots.
                    rounds[islands.size()] = isl.round(x, z, wx, wz);
                    clips[islands.size()] = isl.clip(x, z, wx, wz);
                    islands.add(isl);
                }
                for (Pillar p : plan.pillars()) {
                    if (Math.hypot(x - p.cx, z - p.cz) <= p.reach + 16) pillars.add(p);
                }
                // flesh chunks fill the same grid as the islands
                for (VisceraTerrain.FleshChunk fc : plan.chunks()) {
                    if (Math.hypot(x - fc.cx(), z - fc.cz()) <= (fc.r() + 18.0) * 1.25) chunks.add(fc);
                }
                for (int j = 0; j < NY; j++) {
                    int y = j * STEP;
                    double d = -16;
                    if (!islands.isEmpty() || !chunks.isEmpty()) {
                        double lump = t.lump(x, y, z);
                        for (int m = 0; m < islands.size(); m++) {
                            d = Math.max(d, islands.get(m).density(x, y, z, rounds[m], clips[m], roll, lump));
                        }
                        // chunks merge with the islands (and each other) into a single solid
                        for (VisceraTerrain.FleshChunk fc : chunks) d = Math.max(d, fc.density(x, y, z, lump));
                    }
                    // carve a sphere out of the island density around each site
                    for (BlockPos site : plan.sites()) {
                        double dx = x - site.getX() - 0.5;
                        double dy = y - site.getY() - 0.5;
                        double dz = z - site.getZ() - 0.5;
                        // Takes the minimum with (distance − 18), which makes every node within 18
                        // blocks of a site's block centre empty. Only island density is carved;
                        // pillars are not.
                        d = Math.min(d, Math.sqrt(dx * dx + dy * dy + dz * dz)
                                - 18.0);
                    }
                    double p = -16;
                    if (!pillars.isEmpty()) {
                        double mound = t.mound(x, y, z);
                        for (Pillar pl : pillars) p = Math.max(p, pl.density(x, y, z, mound));
                    }
                    int at = grid.index(i, j, k);
                    grid.islands()[at] = d;
                    grid.pillars()[at] = p;
                }
            }
        }
        return grid;
    }

    /** The grid for the chunk at (x0, z0), with one lattice cell of skirt before it. */
    static Grid chunkGrid(VisceraTerrain terrain, int x0, int z0, Plan[] planOut) {
        // Node spacing is STEP, so 7 nodes span x0−4…x0+20. The chunk's columns (offsets 4..19)
        // and their ±2 rim probes (offsets 2..21) all interpolate between existing nodes.
        final int n = 7; // x0-4 … x0+20
        int gx0 = x0 - STEP, gz0 = z0 - STEP;
        planOut[0] = plan(terrain, gx0, gz0, gx0 + (n - 1) * STEP, gz0 + (n - 1) * STEP);
        return sample(planOut[0], gx0, gz0, n);
    }

    // ─── per column ────────────────────────────────────────────────────────────────
    /** Reusable buffers for {@link #column}. */
    static final class Scratch {
        /**
         * One extra slot so di[y + 1] and di[y + 2] can be read at the top row without a bounds
         * check. column() sets that slot to −1.
         */
        final double[] island = new double[HEIGHT + 1];
        final double[] pillar = new double[HEIGHT];
        final int[] span = new int[3];
    }

    /** One column through a small grid of only the four lattice cells the column
     *  interpolates across. */
    static byte[] single(VisceraTerrain terrain, int x, int z) {
        // floorDiv keeps negative coordinates on the lattice. For example, x = 13 gives gx0 = 8,
        // so the column sits at offset 5, and its +2 rim probe at offset 7 still falls in cell 1
        // of the 3-node grid.
        int gx0 = Math.floorDiv(x - STEP / 2, STEP) * STEP;
        int gz0 = Math.floorDiv(z - STEP / 2, STEP) * STEP;
        Plan plan = plan(terrain, gx0, gz0, gx0 + 2 * STEP, gz0 + 2 * STEP);
        byte[] out = new byte[HEIGHT];
        column(plan, sample(plan, gx0, gz0, 3), x, z, out, new Scratch());
        return out;
    }

    /**
     * One column: block ids at {@code out[y]} for y in 0..HEIGHT−1.
     */
    static void column(Plan plan, Grid grid, int x, int z, byte[] out, Scratch s) {
        VisceraTerrain t = plan.terrain();
        long seed = t.seed();
        // Buffers may be reused between columns, so every row starts as air.
        Arrays.fill(out, AIR);

        // tabulate the column out of the grid once
        double[] di = s.island, dp = s.pillar;
        for (int y = 0; y < HEIGHT; y++) {
            di[y] = grid.island(x, y, z);
            dp[y] = grid.pillar(x, y, z);
        }
        di[HEIGHT] = -1; // nothing hovers over the ceiling
        double fh = t.floorHeight(x, z);
        double ridge = 0;
        for (VisceraTerrain.Jaw jaw : plan.jaws()) ridge = Math.max(ridge, jaw.ridge(x, z));
        fh += ridge;
        boolean lake = fh < BILE_Y + 0.5;
        // A lake floor sits at 6 where fh < 6.5, otherwise at 7. Bile then fills from floorTop + 1
        // up to y = 8.
        int floorTop = lake ? (fh < BILE_Y - 1.5 ? 6 : 7) // shores stair up from the bile
                : (int) Math.floor(fh);
        // the lowest two or three floor blocks are bare bone
        int rough = 2 + (int) (VisceraNoise.unit(
                VisceraNoise.hash(x, 7, z, seed ^ 0xB0E5L), 0) * 2);
        // bare enamel follows broad patches, not scattered flecks
        boolean bareEnamel = !lake
                && VisceraNoise.noise2(x / 13.0, z / 13.0, seed ^ S_ENAMEL) > 0.45;
        for (int y = 1; y <= floorTop; y++) {
            int depth = floorTop - y;
            byte m;
            if (depth <= 1) m = GUM;            // just under the surface
            else if (VisceraNoise.noise3(x / 9.0, y / 5.0, z / 9.0, seed ^ S_ENAMEL) > 0.5) m = ENAMEL;
            else m = BONE;
            // Precedence from lowest to highest: gum, then bare enamel on the surface, then the
            // rough bone base.
            if (depth == 0 && bareEnamel) m = ENAMEL;
            if (y <= rough) m = BONE;
            out[y] = m;
        }
        if (lake) {
            for (int y = floorTop + 1; y <= BILE_Y; y++) out[y] = BILE;
        }

        // — islands: the owner is the island whose outline reaches deepest here; its top
        //   and id seed the strata bands ------------------------------------------------
        int ownerId = 0;
        // These defaults apply only when no island's −outline exceeds −20.
        double ownerTop = 112.0;
        double best = -20;
        double wx = t.warpX(x, z), wz = t.warpZ(x, z);
        for (Island isl : plan.islands()) {
            double e = -isl.outline(x, z, wx, wz);
            if (e > best) {
                best = e;
                ownerTop = isl.top;
                // This folds the island's lattice coordinates into one id for the band hash.
                ownerId = isl.i * 7919 + isl.k;
            }
        }
        double strata = 1.8 * VisceraNoise.noise2(x / 21.0, z / 21.0, seed ^ S_STRATA);
        int vein = -1; // this column's surface vein, rolled once if a surface block shows
        for (int y = 0; y < HEIGHT; y++) {
            // Written as !(d > 0) so that NaN counts as empty.
            if (!(di[y] > 0)) continue;
            boolean top = !(di[y + 1] > 0);
            boolean bottom = y == 0 || !(di[y - 1] > 0);

            byte m = FLESH;
            // strata bands of fat and bone, hashed per owner island
            double band = VisceraNoise.unit(VisceraNoise.hash(
                    (long) Math.floor((y - ownerTop + strata) / 3.2), ownerId, 3,
                    seed ^ S_BAND), 0);
            if (band < 0.20) m = FAT;
            else if (band < 0.26) m = BONE;
            if (VisceraNoise.noise3(x / 11.0, y / 9.0, z / 11.0, seed ^ S_FAT) > FAT_LEVEL) {
                m = FAT;
            }
            // curved bone ribs where the noise crosses zero
            if (Math.abs(VisceraNoise.noise3(x / 34.0, y / 26.0, z / 34.0, seed ^ S_RIB))
                    < RIB_WIDTH) m = BONE;
            // arteries along the underside
            if (bottom && Math.abs(VisceraNoise.noise3(
                    x / 17.0, y / 17.0, z / 17.0, seed ^ 0x7E1CL)) < 0.06) {
                m = ARTERY_Y;
            }

            // surface: veins, else patches of fat on flesh
            if (top) {
                if (vein < 0) vein = vein(seed, x, z);
                m = vein == 1 ? ARTERY_X : vein == 2 ? ARTERY_Z
                        : VisceraNoise.noise2(x / 15.0, z / 15.0, seed ^ 0xFA70L) > 0.55
                        ? FAT : FLESH;
            }
            // GUM on the rim of the top surface and the block below it
            if ((top && rim(grid, x, y, z))
                    || (y + 1 < HEIGHT && di[y + 1] > 0 && !(di[y + 2] > 0)
                            && rim(grid, x, y + 1, z))) {
                m = GUM;
            }

            // organ chunks fill their sphere plus a 3-block margin with their organ block
            for (VisceraTerrain.FleshChunk fc : plan.chunks()) {
                if (fc.organ() == 0) continue;
                double dx = x - fc.cx(), dy = y - fc.cy(), dz = z - fc.cz();
                if (Math.sqrt(dx * dx + dy * dy + dz * dz) < fc.r() + 3) {
                    // organ() must lie in 1..5 to index ORGANS. Organs override every earlier
                    // material choice in the column.
                    m = ORGANS[fc.organ() - 1];
                }
            }
            out[y] = m;
        }

        // — pillars, wherever their density is not below the islands' -------------------
        for (int y = 0; y < HEIGHT; y++) {
            // The pillar wins ties, and also wins where the island density is NaN, because the
            // test is !(dp < di).
            if (dp[y] > 0 && !(dp[y] < di[y])) out[y] = pillarBlock(plan, seed, x, y, z, dp[y]);
        }

        // — teeth: answer exactly for columns inside each fang's bounding box ------------
        for (Fang fang : plan.fangs()) {
            if (x < Math.floor(fang.minX) || x > Math.ceil(fang.maxX)
                    || z < Math.floor(fang.minZ) || z > Math.ceil(fang.maxZ)) continue;
            int y1 = Math.min(TOP, (int) Math.ceil(fang.top) + 2);
            for (int y = Math.max(1, (int) Math.floor(fang.by) - 2); y < y1; y++) {
                int what = fang.test(x, y, z);
                if (what == 1) out[y] = ENAMEL;
                else if (what == 2 && (out[y] == AIR || out[y] == GUM
                        || out[y] == BONE || out[y] == ENAMEL)) {
                    out[y] = GUM;
                }
            }
        }

        // — floor debris ----------------------------------------------------------------
        // free-standing teeth on dry gum or enamel floor, denser near the shore
        if (!lake && floorTop + 1 < HEIGHT && out[floorTop + 1] == AIR
                && (out[floorTop] == GUM || out[floorTop] == ENAMEL)) {
            double field = 0.06 + 0.42 * VisceraNoise.smooth(0.05, 0.45,
                    VisceraNoise.noise2(x / 21.0, z / 21.0, seed ^ S_TFIELD));
            if (shore(t, x, z)) field += 0.3;
            if (VisceraNoise.unit(VisceraNoise.hash(x, 11, z, seed ^ S_TPICK), 0) < field) {
                out[floorTop + 1] = TOOTH;
            }
        }
        // bridges: gut along the span, with headroom cleared above it
        boolean landing = false;
        for (Bridge bridge : plan.bridges()) {
            byte gut = Math.abs(bridge.dx) > Math.abs(bridge.dz) ? GUT_X : GUT_Z;
            if (bridge.column(x, z, s.span)) {
                // Clamped to y ≥ 1 so a span reaching below the world never indexes out of the
                // array.
                for (int y = Math.max(1, s.span[0]); y <= s.span[1] && y < HEIGHT; y++) out[y] = gut;
                // A negative span[2] means no headroom to clear. Otherwise the three blocks up to
                // span[2] are cleared, sparing gut from any bridge.
                if (s.span[2] >= 0) {
                    for (int y = s.span[2] - 2; y <= s.span[2] && y < HEIGHT; y++) {
                        if (out[y] != GUT_X && out[y] != GUT_Z) out[y] = AIR;
                    }
                }
            }
            if (bridge.loopColumn(x, z, s.span)) {
                for (int y = Math.max(1, s.span[0]); y <= s.span[1] && y < HEIGHT; y++) {
                    // Loops only fill air, so they never overwrite the main span or terrain.
                    if (out[y] == AIR) out[y] = gut;
                }
            }
            // Evaluated for every bridge, even ones whose span misses this column.
            landing |= bridge.landsNear(x, z);
        }
        // teeth on island rims, kept away from bridge landings and sites
        boolean nearSite = false;
        for (BlockPos site : plan.sites()) {
            nearSite |= Math.hypot(x - site.getX() - 0.5, z - site.getZ() - 0.5) < 42;
        }
        // Requires y + 2 < HEIGHT so the enamel-and-tooth stack fits.
        if (!landing && !nearSite) for (int y = 0; y + 2 < HEIGHT; y++) {
            if (di[y] > 0 && !(di[y + 1] > 0) && out[y] == GUM && out[y + 1] == AIR) {
                double pick = VisceraNoise.unit(VisceraNoise.hash(x, y, z, seed ^ S_RIMT), 0);
                // About 34% of rim gum blocks get a tooth; below 0.045 an enamel base is added
                // under it.
                if (pick >= 0.34 || !rim(grid, x, y, z)) continue; // rim columns only
                // rarely a tooth on an enamel base, otherwise a single tooth
                if (pick < 0.045 && out[y + 2] == AIR) { out[y + 1] = ENAMEL; out[y + 2] = TOOTH; }
                else out[y + 1] = TOOTH;
            }
        }

        // — fang tips: a tooth on the tip when it rests on solid ground -----------------
        for (Fang fang : plan.fangs()) {
            int y = fang.tipY;
            // y ≥ 2 keeps the block below the tip above bedrock, and y < TOP keeps the tooth off
            // the top row.
            if (fang.tipX == x && fang.tipZ == z && y >= 2 && y < TOP
                    && (out[y] == AIR || out[y] == BILE)
                    && out[y - 1] != AIR && out[y - 1] != BILE && out[y - 1] != TOOTH) {
                out[y] = TOOTH;
            }
        }

        // Set last so no earlier pass can replace the bedrock floor.
        out[0] = BEDROCK;
    }

    /** A rim column: any of the four probes two blocks out and two down lies outside the islands. */
    private static boolean rim(Grid grid, int x, int y, int z) {
        return grid.island(x + 2, y - 2, z) <= 0 || grid.island(x - 2, y - 2, z) <= 0
                || grid.island(x, y - 2, z + 2) <= 0 || grid.island(x, y - 2, z - 2) <= 0;
    }

    /** A shore column: flooded within a couple of blocks. */
    private static boolean shore(VisceraTerrain t, int x, int z) {
        for (int d = 1; d <= 2; d++) {
            if (t.floorHeight(x + d, z) < BILE_Y + 0.5 || t.floorHeight(x - d, z) < BILE_Y + 0.5
                    || t.floorHeight(x, z + d) < BILE_Y + 0.5
                    || t.floorHeight(x, z - d) < BILE_Y + 0.5) return true;
        }
        return false;
    }

    /** Surface veins: 0 for none, else 1 or 2 by which axis the noise gradient favours. */
    private static int vein(long seed, int x, int z) {
        boolean on = (Math.abs(VisceraNoise.noise2(x / 23.0, z / 23.0, seed ^ S_VEIN)) < 0.04
                && VisceraNoise.noise2(x / 60.0, z / 60.0, seed ^ S_VEIN2) > -0.25)
                || (Math.abs(VisceraNoise.noise2(x / 9.0, z / 9.0, seed ^ S_VEIN2)) < 0.03
                && VisceraNoise.noise2(x / 41.0, z / 41.0, seed ^ S_VEIN) > 0.35);
        if (!on) return 0;
        double gx = VisceraNoise.noise2((x + 1) / 23.0, z / 23.0, seed ^ S_VEIN)
                - VisceraNoise.noise2((x - 1) / 23.0, z / 23.0, seed ^ S_VEIN);
        double gz = VisceraNoise.noise2(x / 23.0, (z + 1) / 23.0, seed ^ S_VEIN)
                - VisceraNoise.noise2(x / 23.0, (z - 1) / 23.0, seed ^ S_VEIN);
        // A vein follows the contour, at right angles to the gradient. A steeper x gradient means
        // a run along z, so it returns 2 (ARTERY_Z).
        return Math.abs(gx) > Math.abs(gz) ? 2 : 1;
    }

    /** The block of a pillar at a position, by density tier and radial bearing. */
    private static byte pillarBlock(Plan plan, long seed, int x, int y, int z, double density) {
        Pillar owner = null;
        double best = Double.MAX_VALUE;
        for (Pillar p : plan.pillars()) {
            // The distance is scaled by radius, so a wide pillar can own a point that lies nearer
            // a thin pillar's axis.
            double d = Math.hypot(x - p.axisX(y), z - p.axisZ(y)) / p.radius(y);
            if (d < best) { best = d; owner = p; }
        }
        byte m = VisceraNoise.noise3(x / 11.0, y / 9.0, z / 11.0, seed ^ S_FAT) > FAT_LEVEL
                ? FAT : FLESH;
        // From a density of 1.4 inward the pillar core is plain flesh or fat; arteries, eyes and
        // sinew appear only in the outer shell.
        if (owner == null || density >= 1.4) return m;
        double r = owner.radius(y);
        double theta = Math.atan2(z - owner.axisZ(y), x - owner.axisX(y));
        // arteries: evenly spaced around the bearing, following the twist
        for (int a = 0; a < owner.arteries; a++) {
            // The +π shift and the wrap put off in [0, 2π), so |off − π| is the angular distance
            // to artery a. Times r it becomes an arc length. For example, r = 4 and 0.1 rad gives
            // 0.4, which is under 0.75, so the block is an artery.
            double off = theta - (owner.theta0 + Math.PI * 2 * a / owner.arteries
                    + owner.twist * y) + Math.PI;
            off -= Math.floor(off / (Math.PI * 2)) * 2 * Math.PI;
            if (Math.abs(off - Math.PI) * r < 0.75) return ARTERY_Y;
        }
        // the remaining tiers sample noise on the pillar's own cylinder
        double k = r / 4.0;
        double cs = Math.cos(theta) * k, sn = Math.sin(theta) * k;
        if (VisceraNoise.noise3(cs / 1.15, y / 4.5, sn / 1.15, seed ^ S_PEYE) > 0.58) {
            return EYES;
        }
        // sinew, then fat, else flesh
        if (VisceraNoise.noise3(cs * 1.6, y / 28.0, sn * 1.6, seed ^ S_PSINEW) > 0.50) return SINEW;
        if (VisceraNoise.noise3(cs / 0.55, y / 11.0, sn / 0.55, seed ^ S_PFAT) > FAT_LEVEL) return FAT;
        return FLESH;
    }

}
