package com.pelnovex.binding.viscera.realm.worldgen;

import com.pelnovex.binding.viscera.heart.HeartCocoons;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;

/**
 * The Viscera's terrain: islands, bridges, pillars, flesh chunks and fangs,
 * each a pure function of the seed and the cell it grows from, memoized per cell.
 */
public final class VisceraTerrain {
    static final long S_ISLAND = 5402L;
    static final long S_HEIGHT = 19990L;
    static final long S_WARP1 = 14881L;
    static final long S_WARP2 = 14882L;
    static final long S_ROLL1 = 8209L;
    static final long S_ROLL2 = 8210L;
    static final long S_LUMP = 6991L;
    static final long S_LOBE = 4286L;
    static final long S_GAP = 27285L;
    static final long S_ANCHOR = 42948L;
    static final long S_EDGE = 46109L;
    static final long S_PILLAR = 37137L;
    static final long S_PCURVE = 39947L;
    static final long S_MOUND = 12349L;
    static final long S_FLOAT = 61706L;
    static final long S_FLOOR = 61696L;
    static final long S_FLOOR2 = 61697L;
    static final long S_FLOOR3 = 61698L;
    static final long S_JAW = 6709L;
    static final long S_FANG = 64070L;
    static final int CELL = 80;
    private static final double EMPTY = 0.05;
    private static final double LOWEST = 50.0;
    public static final double LOBE_LOWEST = 40.0;
    static final double WARP_MAX = 12.5;
    public static final int CLEAR = 18;
    private static final double SITE_GAP = 11.0;
    static final double MAX_GAP = 44.0;
    static final double LONG_GAP = 64.0;
    static final double INSET = 3.5;
    static final double SLOPE = 0.8;
    public static final int ABYSS_BILE = 8;
    private static final int BRIDGE_LOW = 70;
    private static final int BRIDGE_HIGH = 140;
    static final double FIELD_FLOOR = -16.0;
    private static final int CACHE_LIMIT = 16384;

    private final long seed;

    private final Map<Long, Optional<Island>> rawIslands = new ConcurrentHashMap<>();
    private final Map<Long, Optional<Island>> islands = new ConcurrentHashMap<>();
    private final Map<Long, List<Link>> links = new ConcurrentHashMap<>();
    private final Map<Pair, Optional<Bridge>> bridges = new ConcurrentHashMap<>();
    private final Map<Long, Optional<Pillar>> pillars = new ConcurrentHashMap<>();
    private final Map<Long, Optional<FleshChunk>> chunks = new ConcurrentHashMap<>();
    private final Map<Long, Optional<Jaw>> jaws = new ConcurrentHashMap<>();
    private final Map<Long, Optional<Fang>> lone = new ConcurrentHashMap<>();

    public VisceraTerrain(long seed) {
        this.seed = seed;
    }

    public long seed() {
        return seed;
    }

    /** What one bridge reaches and the bridge that reaches it. */
    record Link(Island other, Bridge bridge) {}

    /** An ordered pair of island cells, lower key first. */
    private record Pair(int ai, int ak, int bi, int bk) {}

    /** A floating lump of flesh, optionally holding an organ. */
    record FleshChunk(double cx, double cy, double cz, double r, int organ) {
        /** Squashed sphere; positive inside, flattened on top. */
        double density(double x, double y, double z, double lump) {
            double dy = y - cy;
            // Distances above the center count 1.7 times, so the top surface sits at r / 1.7;
            // below, it reaches r / 0.8.
            dy = dy > 0 ? dy * 1.7 : dy * 0.8;
            return r - Math.sqrt((x - cx) * (x - cx) + dy * dy + (z - cz) * (z - cz))
                    + 0.35 * lump;
        }
    }

    /** A curved row of fangs rising from the abyss floor. */
    record Jaw(double cx, double cz, double r, double a0, double span,
               List<Fang> fangs, double minX, double maxX, double minZ, double maxZ) {
        /** Ridge height near the jaw's arc; 0 outside its angular span. */
        double ridge(double x, double z) {
            double dx = x - cx;
            double dz = z - cz;
            double th = Math.atan2(dz, dx) - a0;
            // Wraps the angle into 0 to 2π from a0, so arcs that cross the atan2 seam still match.
            th -= Math.floor(th / (Math.PI * 2)) * Math.PI * 2;
            if (th > span) return 0;
            // The ridge is 2.6 high on the arc and falls to 0 at 3.5 blocks either side.
            double d = (Math.sqrt(dx * dx + dz * dz) - r) / 3.5;
            return 2.6 * Math.max(0, 1 - d * d);
        }
    }

    private static long key(int i, int k) {
        // i fills the high 32 bits and k, masked to its low 32, the rest, so distinct cells never
        // share a key; key(1, -1) is 0x00000001FFFFFFFF.
        return ((long) i << 32) ^ (k & 0xFFFFFFFFL);
    }

    /** A memo that is cleared whenever it grows past CACHE_LIMIT entries. */
    private static <K, V> V cached(Map<K, V> cache, K key, Supplier<V> make) {
        // The check and the put are not atomic, so two threads may both build the same entry. The
        // last put wins. Every value here is a pure function of the seed and the key, so a
        // duplicate or a rebuild after clear() gives an equal result.
        V v = cache.get(key);
        if (v == null) {
            v = make.get();
            if (cache.size() > CACHE_LIMIT) cache.clear();
            cache.put(key, v);
        }
        return v;
    }

    // ---- low-level fields --------------------------------------------------

    /** Domain warp for island outlines: two octaves of smooth noise. */
    double warpX(double x, double z) {
        // The two amplitudes sum to 12.5, the same as WARP_MAX, which reach uses as the furthest
        // an outline can shift. Change them together.
        return 9.0 * VisceraNoise.noise2(x / 41.0, z / 41.0, seed ^ 0x3A21L)
                + 3.5 * VisceraNoise.noise2(x / 13.0, z / 13.0, seed ^ 0x3A21L ^ 1L);
    }

    double warpZ(double x, double z) {
        return 9.0 * VisceraNoise.noise2(x / 41.0, z / 41.0, seed ^ 0x3A22L)
                + 3.5 * VisceraNoise.noise2(x / 13.0, z / 13.0, seed ^ 0x3A22L ^ 1L);
    }

    /** Gentle roll of island tops. */
    double roll(double x, double z) {
        return 2.4 * VisceraNoise.noise2(x / 37.0, z / 37.0, seed ^ 0x2011L)
                + 0.9 * VisceraNoise.noise2(x / 14.0, z / 14.0, seed ^ 0x2012L);
    }

    /** Flesh lump noise: broad swells plus fine wrinkles. */
    double lump(double x, double y, double z) {
        return 2.4 * VisceraNoise.noise3(x / 7.5, y / 6.0, z / 7.5, seed ^ 0x1B4FL)
                + 1.8 * VisceraNoise.noise3(x / 16.0, y / 13.0, z / 16.0, seed ^ 0x1B4FL ^ 1L);
    }

    /** Small-scale mound noise. */
    double mound(double x, double y, double z) {
        return VisceraNoise.noise3(x / 6.5, y / 5.5, z / 6.5, seed ^ 0x303DL)
                + 0.6 * VisceraNoise.noise3(x / 13.0, y / 17.0, z / 13.0, seed ^ 0x303DL ^ 1L);
    }

    // ---- islands -----------------------------------------------------------

    /** Height of the abyss floor at a column. */
    public double floorHeight(double x, double z) {
        return 11.0
                + 5.5 * VisceraNoise.noise2(x / 53.0, z / 53.0, seed ^ 0xF100L)
                + 2.5 * VisceraNoise.noise2(x / 19.0, z / 19.0, seed ^ 0xF101L)
                + 1.2 * VisceraNoise.noise2(x / 7.3, z / 7.3, seed ^ 0xF102L);
    }

    /** Heart sites in the 3 by 3 Heart cells around a column. */
    public List<BlockPos> sitesNear(double x, double z) {
        // Heart cells are 384 blocks wide; floorDiv keeps negative columns in the right cell.
        int cx = Math.floorDiv((int) Math.floor(x), 384);
        int cz = Math.floorDiv((int) Math.floor(z), 384);
        List<BlockPos> sites = new ArrayList<>(9);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                sites.add(HeartCocoons.siteInCell(seed, cx + dx, cz + dz));
            }
        }
        return sites;
    }

    /** A Heart's anchor island: center x, center z, radius and top, at a random angle from the site. */
    private double[] anchorOf(BlockPos site) {
        long h = VisceraNoise.hash(site.getX(), site.getY(), site.getZ(), seed ^ 0xA7C4L);
        double a = VisceraNoise.unit(h, 0) * Math.PI * 2;
        double r0 = 20 + 6 * VisceraNoise.unit(h, 16);
        // The island's unwarped rim lies 29 blocks from the site, with r0 from 20 to 26.
        double d = 29 + r0; // distance from the site to the island center
        double cx = site.getX() + 0.5 + d * Math.cos(a);
        double cz = site.getZ() + 0.5 + d * Math.sin(a);
        return new double[] {cx, cz, r0, site.getY() - 2.0};
    }

    /** The island whose center lies in the given cell, with clips against its neighbors. */
    Optional<Island> island(int i, int k) {
        // Clips are computed against the raw shapes, so neighbors agree and never recurse.
        return cached(islands, key(i, k), () -> rawIsland(i, k).map(island -> island.withClips(clips(island))));
    }

    /**
     * Clip planes against nearby islands: for each neighbor close enough to
     * touch, a plane through the midpoint of the two centers, with a half-gap
     * drawn from the ordered pair key so both sides agree.
     */
    private double[][] clips(Island island) {
        List<double[]> clips = new ArrayList<>();
        for (int di = -1; di <= 1; di++) {
            for (int dk = -1; dk <= 1; dk++) {
                if (di == 0 && dk == 0) continue;
                // Neighbors come from rawIsland, never island(), because a clipped island asking
                // for its neighbors' clips would recurse without end.
                Optional<Island> found = rawIsland(island.i + di, island.k + dk);
                if (found.isEmpty()) continue;
                Island other = found.get();
                double dx = other.cx - island.cx;
                double dz = other.cz - island.cz;
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > island.r + other.r + 30) continue;
                // Both islands of a pair put the lower cell first before hashing, so each draws
                // the same gap from 6 to 14 and takes half of it on its own side of the midpoint
                // plane.
                boolean priority = island.i < other.i
                        || (island.i == other.i && island.k < other.k);
                int a = priority ? island.i : other.i;
                int b = priority ? island.k : other.k;
                int c = priority ? other.i : island.i;
                int e = priority ? other.k : island.k;
                double gap = 6 + 8 * VisceraNoise.unit(VisceraNoise.hash(a, b, c * 4099L + e, seed ^ 0x6A95L), 0);
                clips.add(new double[] {dx / d, dz / d, (island.cx + other.cx) / 2, (island.cz + other.cz) / 2, 0.5 * gap});
            }
        }
        return clips.toArray(new double[0][]);
    }

    private Optional<Island> rawIsland(int i, int k) {
        return cached(rawIslands, key(i, k), () -> Optional.ofNullable(makeIsland(i, k)));
    }

    private Island makeIsland(int i, int k) {
        // A Heart's anchor island takes the cell its center falls in.
        for (BlockPos site : sitesNear((i + 0.5) * CELL, (k + 0.5) * CELL)) {
            double[] a = anchorOf(site);
            // An anchor island belongs only to the cell its center falls in; every other cell
            // skips it and rolls a plain island.
            if (Math.floor(a[0] / CELL) != i || Math.floor(a[1] / CELL) != k) continue;
            // The underside is capped so the lowest point, top - cliff - under, stays at or above
            // LOWEST with the fixed cliff of 10.
            double under = Math.min(0.9 * a[2] + 12, a[3] - 10 - LOWEST);
            // The anchor is a circle: elongation 1 and an angle of zero, so it looks the same from
            // every side.
            return new Island(i, k, a[0], a[1], a[2], a[3], 1.0, 1.0, 0.0, 10.0, 1.6,
                    under, 0.35, 0.3, true, lobes(i, k, a[0], a[1], a[2], a[3], 10.0, 1.6, under), new double[0][]);
        }

        long h0 = VisceraNoise.hash(i, 0x1515L, k, seed ^ 0x151AL);
        if (VisceraNoise.unit(h0, 0) < EMPTY) return null;

        long h1 = VisceraNoise.hash(i, 0x2626L, k, seed ^ 0x151AL);
        long h2 = VisceraNoise.hash(i, 0x3737L, k, seed ^ 0x151AL);

        // Centers fall 16 to 64 blocks into the cell, so centers in neighboring cells are at least
        // 32 blocks apart.
        double cx = (i + 0.2 + 0.6 * VisceraNoise.unit(h0, 16)) * CELL;
        double cz = (k + 0.2 + 0.6 * VisceraNoise.unit(h0, 32)) * CELL;
        double r = 17 + 27 * Math.pow(VisceraNoise.unit(h0, 48), 0.8); // skewed big

        // A very-low-frequency field shifts island tops across the realm.
        double top = 112 + 12 * VisceraNoise.noise2(cx / 300.0, cz / 300.0, seed ^ 0x4E16L)
                + 8 * (VisceraNoise.unit(h1, 0) - 0.5);
        // The top is clamped to 97 to 127 whatever the noise gives.
        top = Math.min(127.0, Math.max(97.0, top));

        double elong = 1.0 + 0.35 * VisceraNoise.unit(h1, 16);
        double angle = (Math.PI * 2) * VisceraNoise.unit(h1, 32);
        double cliff = 8 + 7 * VisceraNoise.unit(h1, 48);
        double taper = 1.2 + 1.2 * VisceraNoise.unit(h2, 16);
        double under = (0.55 + 0.5 * VisceraNoise.unit(h2, 32)) * r + 6
                + 12 * VisceraNoise.unit(h2, 0);

        // Shrink the island to keep clear of Heart sites; drop it if too little would remain.
        for (BlockPos site : sitesNear(cx, cz)) {
            // A site forces the island back so its rim stays CLEAR + 8 = 26 blocks from the site.
            // Under 11 blocks of radius left, the island is dropped.
            double limit = Math.hypot(cx - site.getX() - 0.5, cz - site.getZ() - 0.5)
                    - CLEAR - 8;
            if (r <= limit) continue;
            if (limit < SITE_GAP) return null;
            r = limit;
            under = Math.min(under, 0.9 * r + 18);
        }
        // Applied last so the lowest point stays at or above LOWEST even after shrinking.
        under = Math.min(under, top - cliff - LOWEST);

        return new Island(i, k, cx, cz, r, top, elong, Math.cos(angle), Math.sin(angle),
                cliff, taper, under, 1.0, 1.0, false, lobes(i, k, cx, cz, r, top, cliff, taper, under), new double[0][]);
    }

    /** The small lobes hanging beneath an island. */
    private double[][] lobes(int i, int k, double cx, double cz, double r, double top, double cliff, double taper, double under) {
        // At most 2 + 44 / 9 + 1 = 7 lobes, so i * 16 + l below stays distinct across cells.
        int n = 2 + (int) (r / 9) + ((VisceraNoise.hash(i, 0x5858L, k, seed ^ 0x10BEL) & 1L) != 0 ? 1 : 0);
        List<double[]> lobes = new ArrayList<>();
        for (int l = 0; l < n; l++) {
            long h = VisceraNoise.hash(i * 16L + l, 0x5959L, k, seed ^ 0x10BEL);
            // The square root spreads lobe centers evenly by area between 0.2 and 0.58 of the
            // radius.
            double rho = 0.2 + 0.38 * Math.sqrt(VisceraNoise.unit(h, 0));
            double phi = Math.PI * 2 * VisceraNoise.unit(h, 16);
            // The cap keeps each lobe's outer edge within 0.8 r - 3 of the center; a lobe under 3
            // blocks is skipped.
            double r0 = Math.min(3.5 + (0.1 + 0.12 * VisceraNoise.unit(h, 32)) * r, (0.8 - rho) * r - 3);
            if (r0 < 3) continue;
            double length = 10 + 18 * VisceraNoise.unit(h, 48);
            double tb = Math.pow(1.0 - rho * rho, 1.0 / taper);
            long h2 = VisceraNoise.hash(i * 16L + l, 0x5A5AL, k, seed ^ 0x10BEL);
            // Each lobe is x, z, radius, upper y, lower y, two offsets in -3 to 3, and a factor
            // from 0.35 to 0.7. The lower y never drops below 40.
            lobes.add(new double[] {cx + rho * r * Math.cos(phi), cz + rho * r * Math.sin(phi), r0,
                    top - cliff - under * tb * 0.6, Math.max(40.0, top - cliff - under * tb - length),
                    (VisceraNoise.unit(h2, 0) - 0.5) * 6.0, (VisceraNoise.unit(h2, 16) - 0.5) * 6.0,
                    0.35 + 0.35 * VisceraNoise.unit(h2, 32)});
        }
        return lobes.toArray(new double[0][]);
    }

    /** The clipped islands in the cells within reach of a column's cell. */
    List<Island> islandsAround(double x, double z, int reach) {
        int ci = (int) Math.floor(x / CELL);
        int ck = (int) Math.floor(z / CELL);
        List<Island> out = new ArrayList<>();
        for (int i = ci - reach; i <= ci + reach; i++) {
            for (int k = ck - reach; k <= ck + reach; k++) {
                island(i, k).ifPresent(out::add);
            }
        }
        return out;
    }

    /** The clipped islands whose cells a rectangle, grown by a margin, touches. */
    List<Island> islandsIn(double x0, double z0, double x1, double z1, double pad) {
        List<Island> out = new ArrayList<>();
        for (int i = (int) Math.floor((x0 - pad) / CELL);
             i <= (int) Math.floor((x1 + pad) / CELL); i++) {
            for (int k = (int) Math.floor((z0 - pad) / CELL);
                 k <= (int) Math.floor((z1 + pad) / CELL); k++) {
                island(i, k).ifPresent(out::add);
            }
        }
        return out;
    }

    /** Horizontal distance to an island's outline; negative is inside. */
    double outline(Island island, double x, double z) {
        return island.outline(x, z, warpX(x, z), warpZ(x, z));
    }

    /** The island's top surface height at a column. */
    double topOf(Island island, double x, double z) {
        return island.topAt(roll(x, z));
    }

    /**
     * Up to three bridges from an island, shortest first. If none reach
     * within MAX_GAP, a longer reach up to LONG_GAP is tried.
     */
    List<Link> links(Island a) {
        return cached(links, key(a.i, a.k), () -> {
            List<Link> out = reach(a, MAX_GAP);
            if (out.isEmpty()) out = reach(a, LONG_GAP);
            // Each island keeps its own three shortest, so a bridge kept by a may be dropped by b.
            // The list is immutable because the cache hands it to every caller.
            return List.copyOf(out.subList(0, Math.min(3, out.size())));
        });
    }

    private List<Link> reach(Island a, double maxGap) {
        List<Island> near = new ArrayList<>();
        for (Island b : islandsAround(a.cx, a.cz, 2)) {
            if (b.i == a.i && b.k == a.k) continue;
            // Skip islands whose warped outlines cannot come within maxGap.
            double d = Math.hypot(b.cx - a.cx, b.cz - a.cz);
            // A prefilter only: islands past it are never sized by the exact bridge test, so
            // WARP_MAX must not be smaller than the real warp.
            if (d - (a.r + WARP_MAX) * a.elong - (b.r + WARP_MAX) * b.elong > maxGap) continue;
            near.add(b);
        }
        // Metric order, then key order as the determinism tie-break.
        near.sort(Comparator.comparingDouble((Island b) -> Math.hypot(b.cx - a.cx, b.cz - a.cz) - a.r - b.r)
                .thenComparingInt(b -> b.i).thenComparingInt(b -> b.k));
        List<Link> out = new ArrayList<>();
        // Only the six nearest candidates are built, so a seventh never gets a bridge from this
        // island even when it would fit.
        for (int n = 0; n < Math.min(6, near.size()); n++) {
            Island b = near.get(n);
            bridge(a, b, maxGap).ifPresent(br -> out.add(new Link(b, br)));
        }
        // Shortest first, key order as the tie-break.
        out.sort(Comparator.comparingDouble((Link l) -> l.bridge().length)
                .thenComparingInt(l -> l.other().i).thenComparingInt(l -> l.other().k));
        return out;
    }

    /**
     * The bridge between two islands, built from the ordered pair alone, so
     * both sides share the same structure. Empty when the gap between outlines
     * is under 3 or over LONG_GAP, the line crosses another island, the rise is
     * too steep, the walkway comes near a Heart site, or the bridge is too long
     * for maxGap.
     */
    Optional<Bridge> bridge(Island a, Island b, double maxGap) {
        boolean first = a.i < b.i || (a.i == b.i && a.k < b.k);
        Island p = first ? a : b;
        Island q = first ? b : a;
        // The bridge is cached by the ordered pair alone, whatever maxGap is asked for, so the
        // MAX_GAP and LONG_GAP passes share one build. The filter runs after the cache: length
        // includes INSET at both ends, so length - 7.0 is the gap between outlines, e.g. length 40
        // passes a maxGap of 33 or more.
        return cached(bridges, new Pair(p.i, p.k, q.i, q.k), () -> Optional.ofNullable(makeBridge(p, q)))
                .filter(br -> br.length - 7.0 <= maxGap);
    }

    private Bridge makeBridge(Island a, Island b) {
        double dx = b.cx - a.cx;
        double dz = b.cz - a.cz;
        double d = Math.sqrt(dx * dx + dz * dz);
        double ux = dx / d;
        double uz = dz / d;

        // Where the center line leaves each island's outline.
        double ra = rim(a, b);
        // rb is measured from a's center too, so gap is the free run along the center line between
        // the outlines.
        double rb = d - rim(b, a);
        double gap = rb - ra;
        // gap under 3 joins the outlines too closely for a span; over LONG_GAP no pass will accept
        // it.
        if (gap < 3 || gap > LONG_GAP) return null;
        if (!clearOfOthers(a, b, a.cx + ux * ra, a.cz + uz * ra, a.cx + ux * rb, a.cz + uz * rb)) return null;

        // Both ends reach INSET blocks into their islands, so a bridge is at least 3 + 7 = 10
        // blocks long and segmentDistance never divides by zero.
        double ax = a.cx + ux * (ra - INSET);
        double az = a.cz + uz * (ra - INSET);
        double bx = a.cx + ux * (rb + INSET);
        double bz = a.cz + uz * (rb + INSET);
        double length = Math.hypot(bx - ax, bz - az);

        int ya = (int) Math.ceil(topOf(a, ax, az));
        int yb = (int) Math.ceil(topOf(b, bx, bz));
        int rise = Math.abs(yb - ya);
        // Rise may be at most 0.8 of the length; a 30-block bridge allows 24 blocks of height
        // change.
        if (rise > SLOPE * length) return null;

        long h = VisceraNoise.hash(a.i * 65536L + a.k, b.i * 65536L + b.k, 0x77L, seed ^ 0xB41DL);
        long h2 = VisceraNoise.hash(a.i * 65536L + a.k, b.i * 65536L + b.k, 0x78L, seed ^ 0xB41DL);
        // Sag is capped at a quarter of the unused slope. For length 30 and rise 10 the cap is (24
        // - 10) / 4 = 3.5, above the largest roll of 1.8 + 1.5.
        double sag = Math.max(0.0, Math.min(0.06 * length + 1.5 * VisceraNoise.unit(h, 0),
                (SLOPE * length - rise) / 4.0));
        double halfWidth = 2.1 + 0.4 * VisceraNoise.unit(h2, 0);
        // Only bridges over 14 blocks can loop, with a 40% chance; the loop side is plus or minus
        // 0.8 of the half width.
        boolean loop = length > 14 && VisceraNoise.unit(h2, 32) < 0.4;

        Bridge bridge = new Bridge(ax, az, bx, bz, ya, yb, sag,
                Math.min(1.6, 0.04 * length) * VisceraNoise.unit(h, 16),
                VisceraNoise.unit(h, 32) * Math.PI * 2,
                Math.max(1, (int) (length / 9.0 + 0.5)),
                VisceraNoise.unit(h, 48) * Math.PI * 2, halfWidth,
                2.2 + 0.7 * VisceraNoise.unit(h2, 16),
                loop ? (VisceraNoise.unit(h2, 48) < 0.5 ? 1 : -1) * halfWidth * 0.8 : 0.0,
                loop ? 5.0 + 0.35 * length * VisceraNoise.unit(h, 8) : 0.0,
                1.05 + 0.3 * VisceraNoise.unit(h2, 8));
        // Keep the walkway clear of every Heart site.
        for (BlockPos site : sitesNear((ax + bx) / 2, (az + bz) / 2)) {
            if (distanceToWalkway(bridge, site.getX() + 0.5, site.getY() + 0.5, site.getZ() + 0.5)
                    < 23.0) return null;
        }
        return bridge;
    }

    /** Distance from a's center toward b at which the line first leaves a's outline. */
    private double rim(Island a, Island b) {
        double dx = b.cx - a.cx;
        double dz = b.cz - a.cz;
        double length = Math.sqrt(dx * dx + dz * dz);
        // Steps of 0.5 blocks, so the rim can be up to half a block past the true crossing. With
        // no crossing, the full center distance is returned.
        for (double t = 0.0; t < length; t += 0.5) {
            if (outline(a, a.cx + dx / length * t, a.cz + dz / length * t) > 0.0) return t;
        }
        return length;
    }

    /** The bridge line must keep at least 3 blocks outside every other island's outline. */
    private boolean clearOfOthers(Island a, Island b, double x0, double z0, double x1, double z1) {
        double length = Math.hypot(x1 - x0, z1 - z0);
        // Samples at most 2 blocks apart, at least three points including both ends.
        int n = Math.max(2, (int) (length / 2));
        for (Island o : islandsAround((a.cx + b.cx) / 2, (a.cz + b.cz) / 2, 2)) {
            if ((o.i == a.i && o.k == a.k) || (o.i == b.i && o.k == b.k)) continue;
            for (int j = 0; j <= n; j++) {
                if (outline(o, x0 + (x1 - x0) * j / n, z0 + (z1 - z0) * j / n) < 3) return false;
            }
        }
        return true;
    }

    /** Nearest sample distance from a point to a bridge's walkway. */
    static double distanceToWalkway(Bridge bridge, double x, double y, double z) {
        double best = Double.MAX_VALUE;
        // 21 samples along the span, 2 blocks below walk(t). Between samples the true distance can
        // be smaller than the one returned.
        for (int j = 0; j <= 20; j++) {
            double t = j / 20.0;
            double px = bridge.ax + (bridge.bx - bridge.ax) * t;
            double pz = bridge.az + (bridge.bz - bridge.az) * t;
            double py = bridge.walk(t) - 2;
            best = Math.min(best, Math.sqrt((px - x) * (px - x) + (py - y) * (py - y) + (pz - z) * (pz - z)));
        }
        return best;
    }

    /** Every bridge that touches a rectangle. */
    List<Bridge> bridgesIn(double x0, double z0, double x1, double z1) {
        // One bridge can sit in both ends' link lists, and only in one end's list when the other
        // end keeps three shorter links, so islands are gathered from 160 blocks around and
        // duplicates are dropped.
        Set<Bridge> seen = new HashSet<>();
        List<Bridge> out = new ArrayList<>();
        for (Island a : islandsIn(x0, z0, x1, z1, 160)) {
            for (Link link : links(a)) {
                Bridge br = link.bridge();
                if (br.touches(x0, z0, x1, z1) && seen.add(br)) out.add(br);
            }
        }
        return out;
    }

    // ---- pillars -----------------------------------------------------------

    /** The pillar grown from a cell, if any; a pure function of the cell key. */
    Optional<Pillar> pillar(int i, int k) {
        return cached(pillars, key(i, k), () -> Optional.ofNullable(makePillar(i, k)));
    }

    private static final int P_CELL = 64;
    private static final double P_CHANCE = 0.8;

    private Pillar makePillar(int i, int k) {
        // 80% of pillar cells try to grow one.
        if (VisceraNoise.unit(VisceraNoise.hash(i, 0x7070L, k, seed ^ 0x9111L), 0) >= P_CHANCE) return null;
        // Up to four placements; one standing inside an island is kept only sometimes.
        for (int attempt = 0; attempt < 4; attempt++) {
            Pillar pillar = pillarAt(i, k, attempt);
            if (!roomFor(pillar)) continue;
            // A pillar more than 6 blocks inside an outline survives only with a 30% roll per
            // attempt; otherwise the next attempt is tried.
            if (insideIsland(pillar)
                    && VisceraNoise.unit(VisceraNoise.hash(i, 0x7575L + attempt, k, seed ^ 0x9111L), 0) >= 0.3) continue;
            return pillar;
        }
        return null;
    }

    /** Whether the pillar stands well inside an island's outline. */
    private boolean insideIsland(Pillar pillar) {
        for (Island island : islandsAround(pillar.cx, pillar.cz, 1)) {
            if (outline(island, pillar.cx, pillar.cz) < -6) return true;
        }
        return false;
    }

    private Pillar pillarAt(int i, int k, int attempt) {
        long h = VisceraNoise.hash(i, 0x7171L + attempt, k, seed ^ 0x9111L);
        double cx = (i + 0.15 + 0.7 * VisceraNoise.unit(h, 16)) * P_CELL;
        double cz = (k + 0.15 + 0.7 * VisceraNoise.unit(h, 32)) * P_CELL;
        double girth = 4.5 + 7.5 * Math.pow(VisceraNoise.unit(h, 48), 1.4); // skewed slim
        long h1 = VisceraNoise.hash(i, 0x7272L + attempt, k, seed ^ 0x9111L);
        long h2 = VisceraNoise.hash(i, 0x7373L + attempt, k, seed ^ 0x9111L);
        double[] offsets = {1000 * VisceraNoise.unit(h1, 16), 1000 * VisceraNoise.unit(h1, 32),
                1000 * VisceraNoise.unit(h1, 48), 1000 * VisceraNoise.unit(h, 0)};
        // (h2 & 3) % 3 maps 0, 1, 2, 3 to 0, 1, 2, 0, so two to four knots, with two twice as
        // likely.
        double[][] knots = new double[2 + (int) (h2 & 3L) % 3][];
        for (int j = 0; j < knots.length; j++) {
            long hk = VisceraNoise.hash(i * 8L + j, 0x7474L + attempt, k, seed ^ 0x9111L);
            // Each knot is a height from 20 to 185 and two shape values.
            knots[j] = new double[] {20 + 165 * VisceraNoise.unit(hk, 0),
                    1.5 + 3.5 * VisceraNoise.unit(hk, 16), 3 + 4 * VisceraNoise.unit(hk, 32)};
        }
        return new Pillar(seed, cx, cz, girth, 2.0 + 4.0 * VisceraNoise.unit(h1, 0),
                offsets, knots, 2 + (int) (h2 >>> 2 & 3L) % 3,
                VisceraNoise.unit(h2, 16) * Math.PI * 2, (VisceraNoise.unit(h2, 32) - 0.5) * 0.09);
    }

    /** A pillar keeps its distance from every Heart site and bridge. */
    private boolean roomFor(Pillar pillar) {
        for (BlockPos site : sitesNear(pillar.cx, pillar.cz)) {
            if (Math.hypot(pillar.cx - site.getX() - 0.5, pillar.cz - site.getZ() - 0.5)
                    < 34.0 + pillar.girth) return false;
        }
        // Pillars test against bridges, and flesh chunks test against bridges and pillars, but
        // bridges never look at pillars or chunks. Keep that one-way order, or building a cell can
        // recurse into itself.
        double swell = pillar.swell(BRIDGE_LOW, BRIDGE_HIGH);
        for (Bridge b : bridgesIn(pillar.cx - swell - 8, pillar.cz - swell - 8,
                pillar.cx + swell + 8, pillar.cz + swell + 8)) {
            // The swell measured over the bridge band, 70 to 140, plus a quarter more than the
            // half width and 2 blocks, must fit between pillar and walkway.
            if (segmentDistance(b.ax, b.az, b.bx, b.bz, pillar.cx, pillar.cz)
                    < swell + b.halfWidth * 1.25 + 2) return false;
        }
        return true;
    }

    private static double segmentDistance(double ax, double az, double bx, double bz, double x, double z) {
        double dx = bx - ax;
        double dz = bz - az;
        // t is clamped to 0 to 1, so the distance is to the nearest end when the foot of the
        // perpendicular falls outside the segment.
        double t = Math.max(0, Math.min(1, ((x - ax) * dx + (z - az) * dz) / (dx * dx + dz * dz)));
        return Math.hypot(ax + dx * t - x, az + dz * t - z);
    }

    /** Pillars that touch a rectangle. */
    List<Pillar> pillarsIn(double x0, double z0, double x1, double z1) {
        double margin = 56.0;
        List<Pillar> out = new ArrayList<>();
        for (int i = (int) Math.floor((x0 - margin) / P_CELL); i <= (int) Math.floor((x1 + margin) / P_CELL); i++) {
            for (int k = (int) Math.floor((z0 - margin) / P_CELL); k <= (int) Math.floor((z1 + margin) / P_CELL); k++) {
                pillar(i, k).filter(p -> p.touches(x0, z0, x1, z1)).ifPresent(out::add);
            }
        }
        return out;
    }

    // ---- flesh growth in the living field ----------------------------------

    private static final int F_CELL = 40;
    private static final double F_CHANCE = 0.4;

    /** The flesh chunk grown from a cell, if any. */
    private Optional<FleshChunk> fleshChunk(int i, int k) {
        return cached(chunks, key(i, k), () -> Optional.ofNullable(makeChunk(i, k)));
    }

    private FleshChunk makeChunk(int i, int k) {
        long h = VisceraNoise.hash(i, 0x8181L, k, seed ^ 0xF10AL);
        if (VisceraNoise.unit(h, 0) >= F_CHANCE) return null;
        long h1 = VisceraNoise.hash(i, 0x8282L, k, seed ^ 0xF10AL);
        double cx = (i + 0.1 + 0.8 * VisceraNoise.unit(h, 16)) * F_CELL;
        double cz = (k + 0.1 + 0.8 * VisceraNoise.unit(h, 32)) * F_CELL;
        double cy = 74.0 + 54.0 * VisceraNoise.unit(h1, 0);
        double r = 2.5 + 3.5 * Math.pow(VisceraNoise.unit(h1, 16), 1.2);
        // 22% of chunks hold an organ, numbered 1 to 5; 0 means none.
        int organ = VisceraNoise.unit(h1, 32) < 0.22 ? 1 + (int) ((h1 >>> 40) % 5L) : 0;

        // Keep clear of islands, Heart sites, bridges and pillars.
        for (Island island : islandsAround(cx, cz, 1)) {
            // outline is negative inside, so a chunk needs r + 8 blocks of open ground past every
            // nearby rim.
            if (outline(island, cx, cz) < r + 8) return null;
        }
        for (BlockPos site : sitesNear(cx, cz)) {
            double dx = cx - site.getX() - 0.5;
            double dy = cy - site.getY() - 0.5;
            double dz = cz - site.getZ() - 0.5;
            if (Math.sqrt(dx * dx + dy * dy + dz * dz) < CLEAR + r + 6) return null;
        }
        for (Bridge b : bridgesIn(cx - 12, cz - 12, cx + 12, cz + 12)) {
            if (distanceToWalkway(b, cx, cy, cz) < r + 7) return null;
        }
        for (Pillar p : pillarsIn(cx - 30, cz - 30, cx + 30, cz + 30)) {
            if (Math.hypot(p.cx - cx, p.cz - cz) < p.girth + r + 4) return null;
        }
        return new FleshChunk(cx, cy, cz, r, organ);
    }

    /** Every flesh chunk whose cell lies within a margin of a rectangle. */
    List<FleshChunk> fleshChunksIn(double x0, double z0, double x1, double z1) {
        // The margin of 12 is twice the largest chunk radius of 6. Chunks are not trimmed to the
        // rectangle.
        double margin = 12.0;
        List<FleshChunk> out = new ArrayList<>();
        for (int i = (int) Math.floor((x0 - margin) / F_CELL); i <= (int) Math.floor((x1 + margin) / F_CELL); i++) {
            for (int k = (int) Math.floor((z0 - margin) / F_CELL); k <= (int) Math.floor((z1 + margin) / F_CELL); k++) {
                fleshChunk(i, k).ifPresent(out::add);
            }
        }
        return out;
    }

    /** A fang rooted just below the abyss floor at (bx, bz). */
    private Fang fang(double bx, double bz, double height, double rootRadius,
                      double lean, double angle, double bend) {
        // Fangs root 1.5 below the floored floor height so their base sits under the surface.
        return new Fang(bx, Math.floor(floorHeight(bx, bz)) - 1.5,
                bz, height, rootRadius, lean, angle, bend);
    }

    private static final int J_CELL = 48;
    private static final double J_CHANCE = 0.7;

    /** The jaw grown from a cell, if any. */
    private Optional<Jaw> jaw(int i, int k) {
        return cached(jaws, key(i, k), () -> {
            long h = VisceraNoise.hash(i, 0x9191L, k, seed ^ 0x1A35L);
            if (VisceraNoise.unit(h, 0) >= J_CHANCE) return Optional.empty();
            long h1 = VisceraNoise.hash(i, 0x9292L, k, seed ^ 0x1A35L);
            double cx = (i + 0.25 + 0.5 * VisceraNoise.unit(h, 16)) * J_CELL;
            double cz = (k + 0.25 + 0.5 * VisceraNoise.unit(h, 32)) * J_CELL;
            double r = 9 + 13 * VisceraNoise.unit(h, 48);
            double a0 = VisceraNoise.unit(h1, 0) * Math.PI * 2;
            double span = 1.8 + 1.9 * VisceraNoise.unit(h1, 16);
            double spacing = 3.6 + 2.0 * VisceraNoise.unit(h1, 32);
            double tallest = 14 + 18 * VisceraNoise.unit(h1, 48);
            boolean splay = (h1 & 1L) != 0;
            // Count is derived from the arc length so spacing reads near-even.
            int n = Math.max(3, (int) (span * r / spacing));
            List<Fang> fangs = new ArrayList<>(n);
            double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
            for (int f = 0; f < n; f++) {
                long hf = VisceraNoise.hash(i * 64L + f, 0x9393L, k, seed ^ 0x1A35L);
                // Each fang sits at the center of its slice of the arc, never at the ends.
                double th = a0 + span * (f + 0.5) / n;
                // The sine peaks mid-arc, so the middle fangs are tallest and the ends keep at
                // least 0.35 of the height before the random factor.
                double height = tallest * (0.35 + 0.65 * Math.pow(Math.sin(Math.PI * (f + 0.5) / n), 0.8))
                        * (0.75 + 0.5 * VisceraNoise.unit(hf, 32));
                // Splayed jaws point fangs outward along the arc angle; others point them back
                // across the jaw.
                double angle = (splay ? th : th + Math.PI) + (VisceraNoise.unit(hf, 8) - 0.5) * 0.6;
                Fang fang = fang(cx + r * Math.cos(th) + (VisceraNoise.unit(hf, 0) - 0.5) * 1.6,
                        cz + r * Math.sin(th) + (VisceraNoise.unit(hf, 16) - 0.5) * 1.6,
                        height, 1.2 + 0.14 * height, (0.12 + 0.33 * VisceraNoise.unit(hf, 48)) * 0.9,
                        angle, 0.1 * height);
                fangs.add(fang);
                minX = Math.min(minX, fang.minX);
                maxX = Math.max(maxX, fang.maxX);
                minZ = Math.min(minZ, fang.minZ);
                maxZ = Math.max(maxZ, fang.maxZ);
            }
            // The bounds are padded by 4 blocks so the ridge near the fangs is included.
            return Optional.of(new Jaw(cx, cz, r, a0, span, List.copyOf(fangs),
                    minX - 4, maxX + 4, minZ - 4, maxZ + 4));
        });
    }

    private static final int FANG_CELL = 16;
    private static final double FANG_CHANCE = 0.45;

    /** A lone fang from a cell, if one rises there. */
    private Optional<Fang> loneFang(int i, int k) {
        return cached(lone, key(i, k), () -> {
            long h = VisceraNoise.hash(i, 0xA1A1L, k, seed ^ 0xFA46L);
            if (VisceraNoise.unit(h, 0) >= FANG_CHANCE) return Optional.empty();
            long h1 = VisceraNoise.hash(i, 0xA2A2L, k, seed ^ 0xFA46L);
            double height = 5 + 13 * Math.pow(VisceraNoise.unit(h, 48), 1.6); // skewed short
            return Optional.of(fang((i + 0.15 + 0.7 * VisceraNoise.unit(h, 16)) * FANG_CELL,
                    (k + 0.15 + 0.7 * VisceraNoise.unit(h, 32)) * FANG_CELL,
                    height, 0.9 + 0.13 * height, 0.35 * VisceraNoise.unit(h1, 0),
                    VisceraNoise.unit(h1, 16) * Math.PI * 2, 0.08 * height));
        });
    }

    /**
     * Fangs touching a rectangle, from jaws whose bounds overlap it and from
     * lone fangs. Jaws found are added to {@code jawsOut}.
     */
    List<Fang> fangsIn(double x0, double z0, double x1, double z1, List<Jaw> jawsOut) {
        List<Fang> out = new ArrayList<>();
        double jm = 40.0;
        for (int i = (int) Math.floor((x0 - jm) / J_CELL); i <= (int) Math.floor((x1 + jm) / J_CELL); i++) {
            for (int k = (int) Math.floor((z0 - jm) / J_CELL); k <= (int) Math.floor((z1 + jm) / J_CELL); k++) {
                jaw(i, k).filter(j -> j.maxX() >= x0 && j.minX() <= x1 && j.maxZ() >= z0 && j.minZ() <= z1)
                        .ifPresent(j -> {
                            // The jaw is reported whenever its bounds overlap, even if none of its
                            // fangs touch the rectangle.
                            jawsOut.add(j);
                            for (Fang f : j.fangs()) if (f.touches(x0, z0, x1, z1)) out.add(f);
                        });
            }
        }
        double fm = 12.0;
        for (int i = (int) Math.floor((x0 - fm) / FANG_CELL); i <= (int) Math.floor((x1 + fm) / FANG_CELL); i++) {
            for (int k = (int) Math.floor((z0 - fm) / FANG_CELL); k <= (int) Math.floor((z1 + fm) / FANG_CELL); k++) {
                loneFang(i, k).filter(f -> f.touches(x0, z0, x1, z1)).ifPresent(out::add);
            }
        }
        return out;
    }

    /** A surface position at the center of a Heart's anchor island. */
    public BlockPos besideSite(BlockPos site) {
        double[] a = anchorOf(site);
        int x = (int) Math.floor(a[0]);
        int z = (int) Math.floor(a[1]);
        // The surface height is the anchor top plus 0.3 of the roll at the column center, rounded
        // up.
        return new BlockPos(x, (int) Math.ceil(a[3] + 0.3 * roll(x + 0.5, z + 0.5)), z);
    }

    /**
     * Surface positions at the centers of plain islands within a radius,
     * nearest first; anchor islands and islands near a Heart site are skipped.
     */
    public List<BlockPos> landingSpots(int x, int z, int radius) {
        List<Island> found = new ArrayList<>();
        for (Island island : islandsIn(x - radius, z - radius, x + radius, z + radius, 0)) {
            // Only the center is tested against the radius, so an island partly within it is still
            // skipped.
            if (island.anchor || Math.hypot(island.cx - x, island.cz - z) > radius) continue;
            boolean nearSite = false;
            for (BlockPos site : sitesNear(island.cx, island.cz)) {
                // Any site within 110 blocks of the center rules the island out.
                nearSite |= Math.hypot(island.cx - site.getX(), island.cz - site.getZ()) < 110;
            }
            if (!nearSite) found.add(island);
        }
        found.sort(Comparator.comparingDouble(island -> Math.hypot(island.cx - x, island.cz - z)));
        List<BlockPos> spots = new ArrayList<>(found.size());
        for (Island island : found) {
            int cx = (int) Math.floor(island.cx);
            int cz = (int) Math.floor(island.cz);
            spots.add(new BlockPos(cx, (int) Math.ceil(topOf(island, cx + 0.5, cz + 0.5)), cz));
        }
        return spots;
    }
}
