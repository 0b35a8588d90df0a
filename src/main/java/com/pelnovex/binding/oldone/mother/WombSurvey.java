/*
 * Builds a text report on one chamber by reading its blocks around the chamber centre,
 * flood-walking them from the Lip with WombReach, and testing which standing or swimming places
 * reach each target box. Chunks are loaded first so every block read is real; the base grid and
 * walk are then reused for knots, her membrane and eye at home, and the sacs. Other bile levels
 * get their own grids, built and cached by gridAt, and standing narrows a walk to places to stand.
 * Each finding becomes one string, with light summaries made by lightLine, and the list is
 * returned.
 */
package com.pelnovex.binding.oldone.mother;

import com.pelnovex.binding.viscera.flesh.VisceraFluids;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Surveys a chamber from its live blocks: where one can stand and get back to the Lip, how lit
 * those places are, and which of the Old One's parts and knots can be reached.
 */
public final class WombSurvey {
    /**
     * Blade reach used in every hits and hitFrom call that passes it. It is also the widest gap,
     * in blocks, that still counts as a way to leap onto her when fallen.
     */
    private static final double LEAP = 3.0;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private WombSurvey() {
    }

    /** Reads the blocks around [c] as reach cells. */
    static WombReach.Cells live(ServerLevel level, BlockPos c, @Nullable WombArenas.Arena arena) {
        // Cell codes: 0 air or no shape, 1 bile, 2 no collision but some shape, 3 stairs, 4
        // anything else. The first test that matches wins, so a stair is 3 even though it
        // collides.
        return new WombReach.Cells() {
            // One mutable position is shared by both methods and overwritten on every lookup, so
            // no position is allocated per cell.
            private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

            @Override
            public byte at(int dx, int dy, int dz) {
                pos.set(c.getX() + dx, c.getY() + dy, c.getZ() + dz);
                BlockState state = level.getBlockState(pos);
                if (state.isAir()) {
                    return 0;
                }
                if (state.is(VisceraFluids.BILE_BLOCK.get())) {
                    return 1;
                }
                if (state.getBlock() instanceof StairBlock) {
                    return 3;
                }
                if (state.getCollisionShape(level, pos).isEmpty()) {
                    return state.getShape(level, pos).isEmpty() ? (byte) 0 : (byte) 2;
                }
                return 4;
            }

            @Override
            public boolean hers(int dx, int dy, int dz) {
                // Resets the shared position to the asked cell before the check, so it does not
                // depend on an earlier call to at.
                return Absorption.hersAt(level, arena, pos.set(c.getX() + dx, c.getY() + dy, c.getZ() + dz));
            }
        };
    }

    /** The survey of chamber [k], one line per finding. */
    public static List<String> survey(ServerLevel level, WombArenas.Arena arena) {
        List<String> out = new ArrayList<>();
        BlockPos c = arena.centre();
        // Asks for every chunk of the chamber before any block is read, so the grid reads loaded
        // blocks rather than empty ones.
        for (int[] ch : arena.chunks()) {
            level.getChunk(ch[0], ch[1]);
        }
        MotherEntity mother = Mothers.find(level, arena.k);
        // With no Old One found, the walk assumes the bile stands at -18.
        int bile = mother != null ? mother.bileTop() : -18;
        // The timer starts after chunk loading and the lookup of her, so the reported milliseconds
        // cover only the survey itself.
        long t0 = System.nanoTime();
        WombReach.Grid grid = new WombReach.Grid(live(level, c, arena));
        WombReach.Walk walk = WombReach.walk(grid, bile);
        // Places to stand reached from the Lip, how many lead back to it, and how lit they are.
        int stand = 0;
        int back = 0;
        List<Integer> light = new ArrayList<>();
        List<String> dim = new ArrayList<>();
        // Walks the set bits of the reached set, so only cells the walk reached from the Lip are
        // visited.
        for (int p = walk.reached.nextSetBit(0); p >= 0; p = walk.reached.nextSetBit(p + 1)) {
            if (walk.stand.get(p)) {
                stand++;
                if (walk.home.get(p)) {
                    back++;
                }
                int lit = blockLight(level, c, WombReach.dxOf(p), WombReach.dyOf(p), WombReach.dzOf(p));
                light.add(lit);
                // Every place to stand goes into the light figures, but only the first 12 with
                // light under 10 are named.
                if (lit < 10 && dim.size() < 12) {
                    dim.add(cell(p) + " (" + lit + ")");
                }
            }
        }
        int swim = 0;
        for (int p = walk.reached.nextSetBit(0); p >= 0; p = walk.reached.nextSetBit(p + 1)) {
            if (walk.swim.get(p)) {
                swim++;
            }
        }
        out.add(String.format(
                "Chamber %d (%s%s), bile top %d: %d places to stand and %d to swim reached from the Lip; from %d of the %d places to stand you can get back to it%s",
                arena.k, arena.state(),
                mother == null ? ", no Old One" : ", her mode " + mother.mode() + " phase " + mother.phase(),
                bile, stand, swim, back, stand, back == stand ? " (all)" : " - " + (stand - back) + " NOT"));
        out.add(lightLine("  light where you stand", light));
        if (!dim.isEmpty()) {
            out.add("  dim places to stand (under 10): " + String.join(", ", dim));
        }
        // Knots: the live cords when she has them here, else where they are tied.
        List<double[]> knots = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // The always-true filter keeps every cord in the arena box, and sorting by index keeps the
        // knot numbers in order.
        List<MotherCordEntity> cords = level.getEntitiesOfClass(MotherCordEntity.class, arena.box(), k -> true);
        cords.sort((a, b) -> Integer.compare(a.index(), b.index()));
        if (!cords.isEmpty()) {
            for (MotherCordEntity cord : cords) {
                knots.add(rel(cord.getBoundingBox(), c));
                names.add("knot " + cord.index() + (cord.isCut() ? " (cut)" : ""));
            }
        } else {
            Vec3[] anchors = WombShape.anchors();
            for (int i = 0; i < anchors.length; i++) {
                Vec3 a = anchors[i];
                // Without live cords, each anchor stands in as a box 1.5 wide and 1.3 tall centred
                // on it.
                knots.add(new double[]{a.x - 0.75, a.y - 0.65, a.z - 0.75, a.x + 0.75, a.y + 0.65, a.z + 0.75});
                names.add("knot " + i + " (where it's tied)");
            }
        }
        int knotsCut = 0;
        for (int i = 0; i < knots.size(); i++) {
            double[] k = knots.get(i);
            // A negative result means no reached place is in blade reach of the knot, and only
            // knots with a non-negative result count as cut.
            int from = WombReach.hitFrom(grid, walk, k, LEAP, false);
            // The nearest place on firm ground from which a blade reaches the knot.
            int firm = firmFrom(level, c, grid, walk, k);
            // A bow needs only a line to the knot.
            int bow = WombReach.hitFrom(grid, walk, k, 0, true, false);
            if (from >= 0) {
                knotsCut++;
            }
            // Light is sampled on the vertical line through the knot's centre, floored to a block
            // column.
            int kx = (int) Math.floor((k[0] + k[3]) / 2);
            int kz = (int) Math.floor((k[2] + k[5]) / 2);
            // The brightest of the knot's top, middle and foot.
            int lit = Math.max(blockLight(level, c, kx, (int) Math.floor(k[1] + (k[4] - k[1]) * 0.85), kz),
                    Math.max(blockLight(level, c, kx, (int) Math.floor((k[1] + k[4]) / 2), kz),
                            blockLight(level, c, kx, (int) Math.floor(k[1] + 0.1), kz)));
            out.add(String.format("  %s at %.1f %.1f %.1f: %s; %s; %s; light %d",
                    names.get(i), (k[0] + k[3]) / 2, (k[1] + k[4]) / 2, (k[2] + k[5]) / 2,
                    from >= 0 ? "a blade reaches it from " + cell(from)
                            + String.format(" (%.2f)", WombReach.hits(grid, walk, from, k, LEAP, false))
                            : "NO BLADE REACHES IT",
                    firm >= 0 ? "from bone/sinew at " + cell(firm) : "not from bone or sinew",
                    bow >= 0 ? "a bow has a line from " + cell(bow) : "NO BOW LINE", lit));
        }
        Vec3.atLowerCornerOf(c);
        double r = 6.0;
        // Her membrane and eye while she sags to either side, at several bile levels.
        Map<Integer, WombReach.Grid> grids = new HashMap<>();
        Map<Integer, WombReach.Walk> walks = new HashMap<>();
        grids.put(bile, grid);
        walks.put(bile, walk);
        // A level at or below the current bile maps to the current grid, since gridAt only ever
        // raises bile and keys its cache by the higher of the two.
        for (int bileAt : new int[]{-18, -10, -9, -6}) {
            WombReach.Grid bileGrid = gridAt(grids, walks, bileAt, bile);
            WombReach.Walk bileWalk = walks.get(Math.max(bileAt, bile));
            for (int side : new int[]{1, -1}) {
                Vec3 mid = WombShape.sagTo(side, bileAt);
                // The two boxes swap width and height: tall is 8.52 wide by 12 high, wide is 12
                // wide by 8.52 high, for r of 6.
                double[] tall = box(mid, r * 1.42, r * 2.0);
                double[] wide = box(mid, r * 2.0, r * 1.42);
                // Her eye, on the side she sags to.
                Vec3 e = mid.add(0, 0.6, side * (r + 0.5));
                // Reach from places to stand first; failing that, from any reached place,
                // swimming included.
                WombReach.Walk firm = standing(bileWalk);
                // Each hitFrom gives a cell index or -1, so the max is -1 only when neither box is
                // reached, and otherwise the larger index of those found.
                int body = Math.max(WombReach.hitFrom(bileGrid, firm, tall, LEAP, false, false),
                        WombReach.hitFrom(bileGrid, firm, wide, LEAP, false, false));
                if (body < 0) {
                    body = Math.max(WombReach.hitFrom(bileGrid, bileWalk, tall, LEAP, false, false),
                            WombReach.hitFrom(bileGrid, bileWalk, wide, LEAP, false, false));
                }
                int eyeFrom = WombReach.hitFrom(bileGrid, firm, box(e, 2.4, 2.4), LEAP, false, false);
                if (eyeFrom < 0) {
                    eyeFrom = WombReach.hitFrom(bileGrid, bileWalk, box(e, 2.4, 2.4), LEAP, false, false);
                }
                // Counts use only places to stand, even when the reach above fell back to swimming
                // places.
                int bodyN = countFrom(bileGrid, firm, tall, wide);
                int eyeN = countFrom(bileGrid, firm, box(e, 2.4, 2.4), null);
                out.add(String.format(
                        "  sagging to %s (bile at %d, her middle at %.1f %.1f %.1f): her membrane %s (%d places to stand), her eye (turned that way) %s (%d places to stand)",
                        side > 0 ? "+z" : "-z", bileAt, mid.x, mid.y, mid.z,
                        body >= 0 ? "in a blade's reach from " + where(bileWalk, body) : "OUT OF REACH", bodyN,
                        eyeFrom >= 0 ? "in reach from " + where(bileWalk, eyeFrom) : "OUT OF REACH", eyeN));
            }
        }
        Vec3 home = WombShape.HOME;
        // Her eye turned any of 16 ways while she hangs at home: first by blade reach...
        int eyeHome = 0;
        for (int step = 0; step < 16; step++) {
            // Steps of pi/8 give 16 headings 22.5 degrees apart, with the eye 6.5 out from her
            // middle.
            double f = Math.PI * step / 8;
            Vec3 e = home.add(Math.sin(f) * (r + 0.5), 0.6, Math.cos(f) * (r + 0.5));
            if (WombReach.hitFrom(grid, walk, box(e, 2.4, 2.4), LEAP, false, false) >= 0) eyeHome++;
        }
        // ...then by a bow's line.
        int eyeBow = 0;
        for (int step = 0; step < 16; step++) {
            double f = Math.PI * step / 8;
            Vec3 e = home.add(Math.sin(f) * (r + 0.5), 0.6, Math.cos(f) * (r + 0.5));
            // A leap of 0 with the bow flag set asks only for a line to the box, not a blade's
            // reach.
            if (WombReach.hitFrom(grid, walk, box(e, 2.4, 2.4), 0, true, false) >= 0) eyeBow++;
        }
        out.add(String.format(
                "  hanging at home (where her eye stays shut now - it opens only in a sag): turned any of 16 ways, it would be in a blade's reach %d of them (from the bridges), and a bow's line %d of them",
                eyeHome, eyeBow));
        for (double lift : new double[]{0, 2.2}) {
            Vec3 m = home.add(0, lift, 0);
            // Tries the wide box first and the tall one only if that fails, the reverse of the sag
            // order.
            int body = WombReach.hitFrom(grid, walk, box(m, r * 2.0, r * 1.42), LEAP, false);
            if (body < 0) {
                body = WombReach.hitFrom(grid, walk, box(m, r * 1.42, r * 2.0), LEAP, false);
            }
            out.add(String.format("  %s: her membrane %s", lift == 0 ? "hanging at home" : "hauled up tight (her last phase)",
                    body >= 0 ? "in a blade's reach from " + cell(body) : "OUT OF REACH"));
        }
        // Fallen, at each bile level: a way onto her, and reach to her heart from on her.
        for (int bileTop = -18; bileTop <= -6; bileTop += 3) {
            WombReach.Grid bileGrid = gridAt(grids, walks, bileTop, bile);
            WombReach.Walk bileWalk = walks.get(Math.max(bileTop, bile));
            Vec3 mid = new Vec3(home.x, MotherEntity.floatingAt(bileTop), home.z);
            // Her crown is taken as 3 above her middle, and half as the half-width of her
            // footprint, so she spans 10 blocks across.
            double top = mid.y + 3.0;
            double half = 5.0;
            // Heart box: 5 wide, 4.2 high, centred 3.5 above her middle, so it runs from 1.4 to
            // 5.6 above it.
            double[] heart = box(mid.add(0, 3.5, 0), 5.0, 4.2);
            // The place to stand, no lower than her crown and at most 20 above it, with the
            // smallest horizontal gap to her footprint; among equals, the smallest drop.
            int onto = -1;
            double ontoGap = Double.MAX_VALUE;
            double ontoDrop = 0;
            for (int p = bileWalk.reached.nextSetBit(0); p >= 0; p = bileWalk.reached.nextSetBit(p + 1)) {
                if (bileWalk.stand.get(p)) {
                    // Drop is the height of the place above her crown; places more than 0.01 below
                    // it or over 20 above it are skipped.
                    double drop = WombReach.dyOf(p) - top;
                    if (drop < -0.01 || drop > 20.0) {
                        continue;
                    }
                    // The cell's edge, 0.5 from its centre, is measured to her footprint's edge.
                    // Example: with mid.x at 0.5 and dx of 7, 7.5 - 0.5 - 0.5 - 5 gives a 1.5 gap
                    // on x, while a cell over her footprint gives 0.
                    double gx = Math.max(0, Math.abs(WombReach.dxOf(p) + 0.5 - mid.x) - 0.5 - half);
                    double gz = Math.max(0, Math.abs(WombReach.dzOf(p) + 0.5 - mid.z) - 0.5 - half);
                    double gap = Math.sqrt(gx * gx + gz * gz);
                    // The 1.0e-6 tolerance lets gaps equal in all but rounding fall to the smaller
                    // drop; otherwise the first cell found keeps the place.
                    if (gap < ontoGap - 1.0e-6 || (Math.abs(gap - ontoGap) < 1.0e-6 && drop < ontoDrop)) {
                        ontoGap = gap;
                        ontoDrop = drop;
                        onto = p;
                    }
                }
            }
            // Gaps up to 0.3 are a step, up to 1 a jump, up to LEAP a running jump; anything
            // wider, or no place found, leaves leap null.
            String leap = onto >= 0 && ontoGap <= LEAP
                    ? (ontoGap <= 0.3 ? "a step off" : ontoGap <= 1 ? "a jump" : "a running jump") : null;
            // Climb is her crown's height above bileTop plus 0.8888888888888888, the level the
            // printed line calls the bile's surface.
            double climb = top - (bileTop + 0.8888888888888888);
            // Eyes are 1.62 above her crown. Beside the heart the eye is 2.8 out on x, 0.3 past
            // the box's face at 2.5 and inside its height, so the reach is 0.3. From her edge, 4.7
            // out, it is 2.2.
            double beside = reachTo(heart, new Vec3(mid.x + half / 2 + 0.3, top + 1.62, mid.z));
            double edge = reachTo(heart, new Vec3(mid.x + half - 0.3, top + 1.62, mid.z));
            int bow = WombReach.hitFrom(bileGrid, bileWalk, heart, 0, true, false);
            out.add(String.format(
                    "  fallen, the bile at %d: her middle at y %.1f, her crown at %.1f (%.2f over the bile's surface, to climb back onto her); onto her: %s; on her, her heart is %s from beside it and %s from her edge; a bow's line to it %s",
                    bileTop, mid.y, top, climb,
                    leap != null ? String.format("%s of %.1f (dropping %.1f) from %s", leap, ontoGap, ontoDrop, cell(onto)) : "NO WAY ONTO HER",
                    beside <= LEAP ? String.format("in reach (%.2f)", beside) : "OUT OF REACH",
                    edge <= LEAP ? String.format("in reach (%.2f)", edge) : String.format("out of reach (%.2f)", edge),
                    bow >= 0 ? "from " + cell(bow) : "NONE"));
        }
        // The sacs: where they may swell, which of those are open and in a blade's reach, and
        // the light there.
        WombTemplate template = WombTemplate.ready();
        // Sacs are surveyed only when a template is ready; with none, the section is left out of
        // the report.
        if (template != null) {
            int spots = 0;
            int open = 0;
            int cut = 0;
            List<Integer> sacLight = new ArrayList<>();
            // Scans dx -40 to 40, dy -26 to 31 and dz -34 to 34, with all six ways at each cell.
            for (int dx = -40; dx < 41; dx++) {
                for (int dy = -26; dy < 32; dy++) {
                    for (int dz = -34; dz < 35; dz++) {
                        for (int way = 0; way < 6; way++) {
                            if (!template.sacSpot(dx, dy, dz, way)) {
                                continue;
                            }
                            spots++;
                            // A spot counts as open only when its cell reads as air (code 0); only
                            // open spots are tested for reach and light.
                            if (grid.at(dx, dy, dz) == 0) {
                                open++;
                                int[] d = WombReach.SIX[way];
                                // The sac box is built from the cell and the reverse of its way.
                                if (WombReach.hitFrom(grid, walk,
                                        WombReach.sacBox(dx, dy, dz, -d[0], -d[1], -d[2]), LEAP, false, false) >= 0) {
                                    cut++;
                                }
                                sacLight.add(blockLight(level, c, dx, dy, dz));
                            }
                        }
                    }
                }
            }
            out.add(String.format("  sacs: %d places they may swell; %d open now; %d of those in a blade's reach from somewhere to stand%s",
                    spots, open, cut, cut == open ? " (all)" : " - " + (open - cut) + " NOT"));
            out.add(lightLine("  light where sacs may swell", sacLight));
        }
        if (mother != null) {
            BlockPos at = BlockPos.containing(mother.centre());
            out.add(String.format("  her middle at %s: block light %d (she glows at 9+ herself)",
                    at.subtract(c).toShortString(), level.getBrightness(LightLayer.BLOCK, at)));
            // Fallen: the light where one would stand on her back.
            if (mother.fallen()) {
                // Only a fallen Old One gets the light on her back measured.
                out.add(lightLine("  light where you stand on her, fallen (at your feet and your eyes, the darker)",
                        onHer(level, mother)));
            }
        }
        out.add(String.format("  (%d of %d knots can be cut with a blade; surveyed in %d ms)",
                knotsCut, knots.size(), (System.nanoTime() - t0) / 1_000_000));
        return out;
    }

    /** The grid with bile raised to [top] (or left at [now], if higher), cached with its walk. */
    private static WombReach.Grid gridAt(Map<Integer, WombReach.Grid> grids, Map<Integer, WombReach.Walk> walks,
                                         int top, int now) {
        // Bile is never lowered below the current level, so any top at or below now resolves to
        // the base grid already cached under now.
        int at = Math.max(top, now);
        WombReach.Grid g = grids.get(at);
        if (g == null) {
            // Requires the grid for now to be in the map already; survey stores it before any
            // call.
            WombReach.Grid base = grids.get(now);
            g = new WombReach.Grid(new WombReach.Cells() {
                @Override
                public byte at(int dx, int dy, int dz) {
                    byte k = base.at(dx, dy, dz);
                    // Only air cells inside the chamber, above -18 and no higher than the new top,
                    // become bile; every other cell keeps the base code.
                    if (k == 0 && dy > -18 && dy <= at && WombShape.inChamber(dx, dy, dz)) {
                        return 1;
                    }
                    return k;
                }

                @Override
                public boolean hers(int dx, int dy, int dz) {
                    return base.hers(dx, dy, dz);
                }
            });
            grids.put(at, g);
            // The walk is cached under the same key as its grid, so walks.get(Math.max(top, now))
            // finds it afterwards.
            walks.put(at, WombReach.walk(g, at));
        }
        return g;
    }

    /** Block light where someone would stand on her back: over each cell of her top, the
        darker of the light at his feet and at his eyes. */
    private static List<Integer> onHer(ServerLevel level, MotherEntity mother) {
        List<Integer> out = new ArrayList<>();
        // Part 0 gives her top and part 3 her heart, whose footprint is left out.
        AABB top = mother.getParts()[0].getBoundingBox();
        AABB heart = mother.getParts()[3].getBoundingBox();
        // Feet sit just over her top surface, found by flooring maxY plus 0.01; the eyes are 1.62
        // higher.
        int feet = (int) Math.floor(top.maxY + 0.01);
        int eyes = (int) Math.floor(top.maxY + 1.62);
        for (int x = (int) Math.floor(top.minX); x <= (int) Math.floor(top.maxX); x++) {
            for (int z = (int) Math.floor(top.minZ); z <= (int) Math.floor(top.maxZ); z++) {
                double px = x + 0.5;
                double pz = z + 0.5;
                // A 0.6-wide standing square centred on the cell must overlap her top.
                if (px + 0.3 <= top.minX || px - 0.3 >= top.maxX || pz + 0.3 <= top.minZ || pz - 0.3 >= top.maxZ) {
                    continue; // the cell is off her top
                }
                if (px + 0.3 > heart.minX && px - 0.3 < heart.maxX && pz + 0.3 > heart.minZ && pz - 0.3 < heart.maxZ) {
                    continue; // the cell lies over her heart
                }
                // The darker of the two readings is the one recorded.
                out.add(Math.min(level.getBrightness(LightLayer.BLOCK, new BlockPos(x, feet, z)),
                        level.getBrightness(LightLayer.BLOCK, new BlockPos(x, eyes, z))));
            }
        }
        return out;
    }

    /** Places reached by [w] from which [a], or [b] if given, is in a blade's reach. */
    private static int countFrom(WombReach.Cells g, WombReach.Walk w, double[] a, @Nullable double[] b) {
        int n = 0;
        // Ceil of LEAP plus 2 gives 5, the margin scanned around the union of the two boxes, with
        // 2 more below.
        int r = (int) Math.ceil(LEAP + 2);
        double[] u = b == null ? a
                : new double[]{Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2]),
                Math.max(a[3], b[3]), Math.max(a[4], b[4]), Math.max(a[5], b[5])};
        for (int dx = (int) Math.floor(u[0]) - r; dx <= (int) Math.floor(u[3]) + r; dx++) {
            for (int dy = (int) Math.floor(u[1]) - r - 2; dy <= (int) Math.floor(u[4]) + r; dy++) {
                for (int dz = (int) Math.floor(u[2]) - r; dz <= (int) Math.floor(u[5]) + r; dz++) {
                    if (!WombReach.inGrid(dx, dy, dz)) {
                        continue;
                    }
                    int p = WombReach.index(dx, dy, dz);
                    // Each scanned place counts once even if it reaches both boxes, because the or
                    // stops at the first hit.
                    if (w.reached.get(p) && (WombReach.hits(g, w, p, a, LEAP, false) >= 0
                            || b != null && WombReach.hits(g, w, p, b, LEAP, false) >= 0)) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    /** A copy of [w] whose reached places are only the places to stand. */
    private static WombReach.Walk standing(WombReach.Walk w) {
        // Fills a fresh walk by or-ing in every set, then cuts reached down to places that are
        // also places to stand.
        WombReach.Walk out = new WombReach.Walk(w.bileTop, w.start);
        out.stand.or(w.stand);
        out.swim.or(w.swim);
        out.home.or(w.home);
        out.reached.or(w.reached);
        out.reached.and(w.stand);
        return out;
    }

    private static String where(WombReach.Walk w, int p) {
        // Marks the place as swimming when the walk reached it that way.
        return cell(p) + (w.swim.get(p) ? " (swimming)" : "");
    }

    /** Distance from [eye] to the nearest point of [b]. */
    private static double reachTo(double[] b, Vec3 eye) {
        // Clamps the eye into the box on each axis to find its nearest point; an eye inside the
        // box gives 0.
        double x = Math.max(b[0], Math.min(eye.x, b[3]));
        double y = Math.max(b[1], Math.min(eye.y, b[4]));
        double z = Math.max(b[2], Math.min(eye.z, b[5]));
        return eye.distanceTo(new Vec3(x, y, z));
    }

    private static String lightLine(String what, List<Integer> light) {
        if (light.isEmpty()) {
            return what + ": none";
        }
        // Starts least at 15, the top block light level; hist holds one slot for each level 0 to
        // 15.
        int least = 15;
        int lit = 0;
        long sum = 0;
        int[] hist = new int[16];
        for (int v : light) {
            least = Math.min(least, v);
            sum += v;
            if (v >= 10) {
                lit++;
            }
            hist[v]++;
        }
        StringBuilder sb = new StringBuilder();
        for (int v = 0; v < 16; v++) {
            if (hist[v] > 0) {
                sb.append(' ').append(v).append(':').append(hist[v]);
            }
        }
        // Example: light 8, 12 and 12 gives least 8, mean 10.67, 2 of 3 at 10 or more, and by
        // level 8:1 12:2.
        return String.format("%s: least %d, mean %.2f, %d of %d at %d or more; by level%s",
                what, least, (double) sum / light.size(), lit, light.size(), 10, sb);
    }

    private static int blockLight(ServerLevel level, BlockPos c, int dx, int dy, int dz) {
        // Offsets are taken from the chamber centre c, as all grid cells are.
        return level.getBrightness(LightLayer.BLOCK, c.offset(dx, dy, dz));
    }

    /** The reached place to stand on firm ground closest in blade reach to [k], or -1. */
    private static int firmFrom(ServerLevel level, BlockPos c, WombReach.Cells g, WombReach.Walk w, double[] k) {
        int best = -1;
        double bestD = Double.MAX_VALUE;
        // Scans 5 out on each side of the knot, 7 below and 3 above, as far as the grid goes.
        for (int dx = (int) Math.floor(k[0]) - 5; dx <= (int) Math.floor(k[3]) + 5; dx++) {
            for (int dy = (int) Math.floor(k[1]) - 7; dy <= (int) Math.floor(k[4]) + 3; dy++) {
                for (int dz = (int) Math.floor(k[2]) - 5; dz <= (int) Math.floor(k[5]) + 5; dz++) {
                    if (!WombReach.inGrid(dx, dy, dz) || !w.reached(dx, dy, dz) || !w.stands(dx, dy, dz)) {
                        continue;
                    }
                    // The block under the feet must pass Absorption.firm, checked on the live
                    // block rather than on the grid code.
                    if (!Absorption.firm(level.getBlockState(c.offset(dx, dy - 1, dz)))) {
                        continue;
                    }
                    double d = WombReach.hits(g, w, WombReach.index(dx, dy, dz), k, LEAP, false);
                    // The strict comparison keeps the first place found among equal distances.
                    if (d >= 0 && d < bestD) {
                        bestD = d;
                        best = WombReach.index(dx, dy, dz);
                    }
                }
            }
        }
        return best;
    }

    private static double[] box(Vec3 m, double w, double h) {
        // A box w across on both x and z and h high, centred on m.
        return new double[]{m.x - w / 2, m.y - h / 2, m.z - w / 2, m.x + w / 2, m.y + h / 2, m.z + w / 2};
    }

    private static double[] rel(AABB b, BlockPos c) {
        // Converts a world box into offsets from the chamber centre, matching grid cells.
        return new double[]{b.minX - c.getX(), b.minY - c.getY(), b.minZ - c.getZ(),
                b.maxX - c.getX(), b.maxY - c.getY(), b.maxZ - c.getZ()};
    }

    private static String cell(int p) {
        // Prints a cell index as its dx, dy and dz offsets.
        return WombReach.dxOf(p) + " " + WombReach.dyOf(p) + " " + WombReach.dzOf(p);
    }

}
