/*
 * Holds the fixed geometry of a circular structure centred on the world origin and answers height
 * and position queries against it. Positions are polar, in degrees with 0 towards -z, and x, z,
 * theta and unwrap convert between polar angles and block coordinates. Stair runs map an angle to
 * a floor height, and stairStand does the same for the tower's spiral. DRIFT, PIPES, WAYLIGHTS and
 * ARENAS are tables computed once during class initialisation from earlier fields, so their
 * declaration order matters. Only the gust methods vary with time, cycling through PIPES by game
 * tick.
 */
package com.pelnovex.binding.backofsky;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WhorlShape {

    private WhorlShape() {}

    public static final int FOOT = 64;
    /**
     * BRIM works out to 212 and TOP, eight above it, to 220; the brim stair's first step at 211
     * sits one block below BRIM.
     */
    public static final int BRIM = FOOT + 148;

    public static final int REACH = 118;

    public static final int BOTTOM = 56;

    public static final int TOP = BRIM + 8;

    public static final double SHELL = 2.0;

    public static final double BRIM_IN = 100.0;

    /**
     * Gives a band from 100 to 115, and ARRIVE_R of 107 falls inside it.
     */
    public static final double BRIM_OUT = BRIM_IN + 15.0;

    public static final double ARRIVE_THETA = 0.0;

    public static final double ARRIVE_R = 107.0;

    /**
     * Radius of the wall at height y, widening by 0.3 per block above FOOT: wall(64) is 56 and
     * wall(124) is 56 + 0.3 * 60 = 74.
     */
    public static double wall(double y) {
        return BOTTOM + 0.3 * (y - FOOT);
    }

    public static double sin(double degrees) { return Math.sin(Math.toRadians(degrees)); }

    public static double cos(double degrees) { return Math.cos(Math.toRadians(degrees)); }

    // Angles are in degrees, 0 pointing to -z and growing towards +x.
    public static double x(double theta, double r) { return r * sin(theta); }

    public static double z(double theta, double r) { return -r * cos(theta); }

    /**
     * Inverse of x and z, folded into [0, 360): atan2(x, -z) gives 0 on the -z axis and 90 on +x,
     * and a negative result such as -90 (on -x) becomes 270.
     */
    public static double theta(double x, double z) {
        double t = Math.toDegrees(Math.atan2(x, -z));
        return t < 0.0 ? t + 360.0 : t;
    }

    /**
     * Shifts theta by whole turns into [from, from + 360), so unwrap(10, 112) is 370; the loops
     * handle an angle any number of turns away.
     */
    public static double unwrap(double theta, double from) {
        double t = theta;
        while (t < from) t += 360.0;
        while (t >= from + 360.0) t -= 360.0;
        return t;
    }

    public enum Section {
        BRIM("brim"), BRIM_STAIR("brim_stair"), NAVE("nave"), STAIR("stair"), DRIFT("drift"), WALL("wall"),
        LOFT("loft"), LAST("last"), RING("ring"), FORECOURT("forecourt"), ROUND("round"), FOLD("fold");

        public final String word;

        Section(String word) { this.word = word; }
    }

    public static final double BRIM_ARCH = 8.0;

    /**
     * A stair over the half-open arc [from, to): ys[i] is the floor height beginning at angle
     * starts[i], so both arrays have the same length, and starts must rise for standAt to pick the
     * right step.
     */
    public record Run(Section section, double from, double to, int width, int[] ys, double[] starts) {

        /**
         * Scans every step and keeps the last whose start is at or below theta; angles before
         * starts[0] fall back to ys[0], and angles past to still get the final height, because the
         * range test is left to covers.
         */
        public int standAt(double theta) {
            int y = ys[0];
            for (int i = 0; i < starts.length; i++) if (theta >= starts[i]) y = ys[i];
            return y;
        }

        public boolean covers(double theta) { return theta >= from && theta < to; }
    }

    // Spreads the drops from top to bottom evenly over the arc; each (theta, length) landing pair adds a flat stretch.
    private static Run run(Section section, double from, double to, int width, int top, int bottom, double... landings) {
        // drops counts one-block descents, so ys and starts get drops + 1 entries each.
        int drops = top - bottom;
        double flat = 0.0;
        for (int i = 1; i < landings.length; i += 2) flat += landings[i];
        // The landings' total length is taken off the arc before the rest is shared out. WALL, 300
        // to 400 over 14 drops, gets about 7.14 degrees a step; LAST gets (120 - 11) / 46, about
        // 2.37. With no drops, per is 0 and the run stays flat instead of dividing by zero.
        double per = drops == 0 ? 0.0 : (to - from - flat) / drops;
        int[] ys = new int[drops + 1];
        double[] starts = new double[drops + 1];
        ys[0] = top; starts[0] = from;
        double at = from; int y = top;
        for (int k = 1; k <= drops; k++) {
            at += per;
            for (int i = 0; i + 1 < landings.length; i += 2)
                if (landings[i] >= at - per && landings[i] < at) at += landings[i + 1];
            y--;
            ys[k] = y; starts[k] = at;
        }
        return new Run(section, from, to, width, ys, starts);
    }

    /**
     * One step per 2 degrees from 14 to 26, then a level stretch from 26 to 46.5 (FOLD_LANDING
     * plus FOLD_SPAN), then steps about 1.7 degrees apart down to 196 at 60.
     */
    public static final Run BRIM_STAIR = new Run(Section.BRIM_STAIR, 5.0, 60.0, 6,
            new int[] {211, 210, 209, 208, 207, 206, 205, 204, 203, 202, 201, 200, 199, 198, 197, 196},
            new double[] {5.0, 14.0, 16.0, 18.0, 20.0, 22.0, 24.0, 26.0, 46.5, 48.2, 49.9, 51.6, 53.3, 55.0, 56.7, 60.0});

    public static final Run NAVE = nave();

    public static final Run WALL = run(Section.WALL, 300, 400, 10, 124, 110);

    public static final Run LAST = run(Section.LAST, 400, 520, 8, 110, FOOT,
        440.0, 4.0, 476.0, 4.0, 508.0, 3.0);

    /**
     * Starts at 196 from 60 degrees. Every 16 degrees the floor drops one block, then another one
     * degree later, so 76 gives 195, 77 gives 194, and 125 onward gives 188 until the run ends at
     * 140.
     */
    private static Run nave() {
        int[] ys = new int[9];
        double[] starts = new double[ys.length];
        ys[0] = 196;
        starts[0] = 60.0;
        int k = 1;
        for (int f = 1; f <= 4; f++) {
            double at = 60.0 + 16.0 * f;
            ys[k] = ys[0] - 2 * f + 1; starts[k++] = at;
            ys[k] = ys[0] - 2 * f; starts[k++] = at + 1.0;
        }
        return new Run(Section.NAVE, 60.0, 140.0, 10, ys, starts);
    }

    public static final List<Run> RUNS = List.of(BRIM_STAIR, NAVE, WALL, LAST);

    public static final double ALTAR_FROM = 131.0;

    public static final int VAULT = 10;

    public static final int TOWER_X = 45;

    public static final int TOWER_Z = 65;

    public static final double CORE = 3.0;

    public static final double STEPS_OUT = 5.0;

    public static final double TOWER_OUT = 7.0;

    public static final int TOWER_TOP = 190;
    public static final int TOWER_BOTTOM = 146;
    public static final int TOWER_ROOF = 196;

    public static final int LOOP = 16;
    public static final int LOOP_LOW = TOWER_BOTTOM + 8;
    public static final int LOOP_HIGH = 186;
    public static final int LOOP_AT = 170;

    public static final double TOWER_DOOR = 90.0;
    public static final double STAIR_FROM = 112.0;
    public static final double TOWER_EXIT = 279.0;
    public static final double STEP_TURN = 22.5;

    /**
     * Angle and distance measured about the tower's centre (TOWER_X, TOWER_Z) rather than the
     * origin, with the same degree convention as theta.
     */
    public static double towerAngle(double x, double z) {
        return theta(x - TOWER_X, z - TOWER_Z);
    }

    public static double towerDistance(double x, double z) {
        double dx = x - TOWER_X, dz = z - TOWER_Z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    // Picks the winding of the spiral stair whose step at this angle lies closest to the given height.
    public static int stairStand(double angle, double near) {
        // Sixteen steps of 22.5 degrees make one turn, each a block lower, so the angle picks step
        // 1 to 16 and a height from 189 down to 174 on the first winding. Rounding (first - near)
        // / 16 then moves by whole windings of 16 blocks. For angle 112 and near 160, first is
        // 189, 29 / 16 rounds to 2, and the result is 157.
        double a = unwrap(angle, STAIR_FROM);
        int step = (int) Math.floor((a - STAIR_FROM) / STEP_TURN) + 1;
        int first = TOWER_TOP - step;
        int turns = (int) Math.round((first - near) / 16.0);
        return first - turns * 16;
    }

    /**
     * Counts steps down from TOWER_TOP, so stepIndex(157) is 33 and the first step of stairStand
     * gives 1.
     */
    public static int stepIndex(int stand) { return TOWER_TOP - stand; }

    public enum Piece { SLAB, SHARD, MEADOW, GLOBE, PEARL, HEART, STARS, BRIDGE }

    /**
     * A straight piece of the drift centred at (x, z), reaching radius either way along heading,
     * and stepping down from enter to leave across its length.
     */
    public record Fragment(Piece piece, double x, double z, double radius, int enter, int leave, double heading) {

        public int standAt(double along) {
            // Maps along from -radius..radius onto 0..0.999 and splits that into enter - leave + 1
            // equal bands, the cap keeping the far end in the last band; MEADOW (144 to 142)
            // stands at 144 over its first third, and a fragment whose enter equals leave is flat.
            double k = Math.max(0.0, Math.min(0.999, (along + radius) / (2.0 * radius)));
            return Math.max(leave, enter - (int) Math.floor(k * (enter - leave + 1)));
        }
    }

    /**
     * A parabola in angle: radius 33 at 228 degrees, rising to 71 at 152 and 304, where u is minus
     * or plus one.
     */
    public static double driftR(double theta) {
        double u = (theta - 228.0) / 76.0;
        return 33.0 + 38.0 * u * u;
    }

    /**
     * Sums chord lengths in 0.05 degree steps from 147 degrees; the loop may step just past to,
     * and the total never falls as to grows, which lets driftAt bisect on it.
     */
    private static double driftLength(double to) {
        double len = 0.0;
        double px = x(147.0, driftR(147.0)), pz = z(147.0, driftR(147.0));
        for (double t = 147.0; t < to; t += 0.05) {
            double r = driftR(t + 0.05);
            double nx = x(t + 0.05, r), nz = z(t + 0.05, r);
            len += Math.hypot(nx - px, nz - pz);
            px = nx; pz = nz;
        }
        return len;
    }

    // Finds by bisection the angle at which the drift path reaches the given length.
    private static double driftAt(double along) {
        // Sixty halvings of 147 to 330 pin the angle far finer than the sampling step; a length
        // beyond the path's end returns an angle near 330, and every probe repeats the full
        // summation.
        double lo = 147.0, hi = 330.0;
        for (int i = 0; i < 60; i++) {
            double mid = (lo + hi) * 0.5;
            if (driftLength(mid) < along) lo = mid; else hi = mid;
        }
        return (lo + hi) * 0.5;
    }

    private static List<Fragment> drift() {
        // Each row holds piece, length along the path, gap after it, enter height and leave
        // height, read back by index and cast below.
        Object[][] seq = {
            {Piece.SLAB, 9.0, 3.0, 146, 146}, {Piece.SHARD, 4.0, 2.0, 145, 145},
            {Piece.MEADOW, 13.0, 3.0, 144, 142}, {Piece.SHARD, 4.0, 2.0, 141, 141},
            {Piece.GLOBE, 12.0, 3.0, 140, 138}, {Piece.SHARD, 4.0, 2.0, 137, 137},
            {Piece.PEARL, 13.0, 4.0, 135, 132}, {Piece.HEART, 12.0, 2.0, 140, 139},
            {Piece.SHARD, 4.0, 2.0, 138, 138}, {Piece.SHARD, 4.0, 2.0, 136, 136},
            {Piece.STARS, 12.0, 0.0, 134, 130}};
        List<Fragment> out = new ArrayList<>();
        // Fragments are laid end to end from 1.5 along the path; each centre sits half its length
        // ahead, and after each one along advances by its length plus its gap.
        double along = 1.5;
        for (Object[] s : seq) {
            double len = (double) s[1];
            double mid = driftAt(along + len * 0.5);
            double ahead = driftAt(along + len * 0.5 + 1.0);
            double r = driftR(mid);
            double x = x(mid, r), z = z(mid, r);
            // The heading aims at the point one unit further along; atan2 of the x step and the
            // negated z step matches theta, so heading 0 points towards -z, and negative degrees
            // are folded into [0, 360).
            double heading = Math.atan2(x(ahead, driftR(ahead)) - x, z - z(ahead, driftR(ahead)));
            out.add(new Fragment((Piece) s[0], x, z, len * 0.5, (int) s[3], (int) s[4],
                Math.toDegrees(heading) < 0 ? Math.toDegrees(heading) + 360 : Math.toDegrees(heading)));
            along += len + (double) s[2];
        }
        // The bridge runs from the far end of the last fragment, STARS, to a point 1.5 degrees
        // into WALL at radius wall(124) - 10 + 1 = 65, descending from STARS' leave height of 130
        // to WALL's first floor, 124.
        Fragment stars = out.get(out.size() - 1);
        double sx = stars.x() + sin(stars.heading()) * stars.radius(), sz = stars.z() - cos(stars.heading()) * stars.radius();
        double ex = x(WALL.from() + 1.5, wall(WALL.standAt(WALL.from())) - WALL.width() + 1.0);
        double ez = z(WALL.from() + 1.5, wall(WALL.standAt(WALL.from())) - WALL.width() + 1.0);
        double len = Math.hypot(ex - sx, ez - sz);
        out.add(new Fragment(Piece.BRIDGE, (sx + ex) * 0.5, (sz + ez) * 0.5, len * 0.5, stars.leave(), WALL.standAt(WALL.from()),
            theta(ex - sx, ez - sz)));
        return Collections.unmodifiableList(out);
    }

    /**
     * Must stay below WALL: drift reads it during static initialisation, and a field declared
     * earlier would see WALL still null.
     */
    public static final List<Fragment> DRIFT = drift();

    public static final int VENT_X, VENT_Z, VENT_Y;
    static {
        // Takes the last PEARL in DRIFT and places the vent 2 short of its far end along its
        // heading, one below its leave height, so VENT_Y is 131.
        Fragment pearl = null;
        for (Fragment f : DRIFT) if (f.piece() == Piece.PEARL) pearl = f;
        double h = pearl.heading();
        VENT_X = (int) Math.round(pearl.x() + WhorlShape.sin(h) * (pearl.radius() - 2.0));
        VENT_Z = (int) Math.round(pearl.z() - WhorlShape.cos(h) * (pearl.radius() - 2.0));
        VENT_Y = pearl.leave() - 1;
    }

    public static final int UPDRAFT = 12;

    /**
     * A square of width by width blocks whose low corner is (x0, z0), height tall, standing on
     * floor base at angle theta.
     */
    public record Pipe(int index, double theta, int width, int height, int x0, int z0, int base) {

        /**
         * Middle of the pipe's side that faces the origin: the square's centre pushed half a width
         * along face().
         */
        public double[] hole() {
            double cx = x0 + (width - 1) * 0.5, cz = z0 + (width - 1) * 0.5;
            double[] f = face();
            return new double[] {cx + f[0] * width * 0.5, cz + f[1] * width * 0.5};
        }

        /**
         * Unit step towards the origin along whichever axis the centre lies farther out on, with
         * ties going to z; a centre exactly on an axis gets a zero component from signum.
         */
        public double[] face() {
            double cx = x0 + (width - 1) * 0.5, cz = z0 + (width - 1) * 0.5;
            return Math.abs(cx) > Math.abs(cz) ? new double[] {-Math.signum(cx), 0.0} : new double[] {0.0, -Math.signum(cz)};
        }
    }

    private static List<Pipe> pipes() {
        int[] widths = {4, 5, 6, 5, 4, 6, 6, 4, 5, 6, 5, 4};
        int[] heights = {22, 27, 33, 38, 44, 48, 46, 41, 35, 30, 25, 20};
        List<Pipe> out = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // Each pipe sits at the middle of one of twelve equal slices of the WALL arc, so pipe
            // 0 is at 300 + 100 * 0.5 / 12, about 304.2 degrees, on that angle's floor.
            double t = WALL.from() + (WALL.to() - WALL.from()) * (i + 0.5) / 12.0;
            int base = WALL.standAt(t);
            int w = widths[i];
            // Keeps the square just inside the wall: its centre is half a width plus 0.2 in from
            // wall(base), and the corner is that centre less (w - 1) / 2, rounded.
            double r = wall(base) - w * 0.5 - 0.2;
            int cx = (int) Math.round(x(t, r) - (w - 1) * 0.5), cz = (int) Math.round(z(t, r) - (w - 1) * 0.5);
            out.add(new Pipe(i, t, w, heights[i], cx, cz, base));
        }
        return Collections.unmodifiableList(out);
    }

    public static final List<Pipe> PIPES = pipes();

    public static final int[] BALCONY_PIPES = {3, 8};
    public static final int[] BALCONY_CHANTERS = {1, 2};
    public static final int BALCONY_UP = 9;

    public static final double LOFT_THETA = 352.0;

    public static final double LOFT_OUT = 11.0;

    public static final double LOFT_R = 12.0;

    public static final double LOFT_WAS = 350.0;

    public static final double LOFT_WAS_OUT = 4.0;

    public static final int GUST_EVERY = 60;

    public static final int GUST_TELL = 30;

    public static final double GUST_REACH = 5.5;

    public static final double GUST_PUSH = 1.2;

    /**
     * The gusting pipe changes every 60 ticks, cycling through all twelve, and floorMod keeps
     * negative times in range. At tick 725, 725 / 60 is 12, so pipe 0 gusts, and gustPhase gives 5
     * ticks into the period.
     */
    public static int gustPipe(long gameTime) {
        return Math.floorMod(gameTime / GUST_EVERY, PIPES.size());
    }

    public static int gustPhase(long gameTime) {
        return Math.floorMod(gameTime, GUST_EVERY);
    }

    public static final double WALL_WAYLIGHT = 391.0;

    public static final double RING_IN = 48.0;

    public static final double RING_OUT = 56.0;

    public static final double DRUM_OUT = 48.0;

    public static final int DOME_Y = 80;

    public static final int DOME_R = 46;

    public static final double DRUM_IN = DRUM_OUT - 2.0;

    public static final int BAY_HALF = 12;

    public static final int BAY_OUT = 66;

    public static final int DOOR_Y = 71;

    public static final int DOOR_R = 7;

    public static final int DOOR_FACE = 47;

    public static final double[] SPOKES = {240.0, 0.0, 120.0};

    public static final int[][] SOCKETS = {{-4, 52}, {0, 53}, {4, 52}};

    public record Waylight(int bx, int by, int bz, double sx, double sz, int sy, float yaw) {}

    /**
     * The light block is at (theta, r) and the standing point at (standTheta, standR), shifted to
     * block centre, both at height y, with the yaw turned from the stand towards the block's
     * centre.
     */
    private static Waylight atRoad(double theta, double r, int y, double standTheta, double standR) {
        int bx = (int) Math.round(WhorlShape.x(theta, r)), bz = (int) Math.round(WhorlShape.z(theta, r));
        double sx = WhorlShape.x(standTheta, standR) + 0.5, sz = WhorlShape.z(standTheta, standR) + 0.5;
        return new Waylight(bx, y, bz, sx, sz, y, yaw(bx + 0.5 - sx, bz + 0.5 - sz));
    }

    private static List<Waylight> waylights() {
        // Five lights in a fixed order: arrival on the brim, the altar end of the nave at its
        // floor of 188, behind the STARS fragment, on the wall at 391 degrees, and at the foot.
        List<Waylight> out = new ArrayList<>();
        out.add(atRoad(4.5, 110.5, BRIM, ARRIVE_THETA, ARRIVE_R));
        int altar = NAVE.standAt(138.0);
        out.add(atRoad(138.5, wall(altar) - 1.5, altar, 136.0, wall(altar) - 4.0));
        Fragment stars = null;
        for (Fragment f : DRIFT) if (f.piece() == Piece.STARS) stars = f;
        // The STARS light stands 2.4 back from that fragment's centre, against its heading. There
        // (6 - 2.4) / 12 is 0.3, in the second of five bands, so the height is 133. The block is
        // offset 2.5 at right angles to the heading, and the yaw faces along it.
        double back = 2.4;
        int sy = stars.standAt(-back);
        int bx = (int) Math.round(stars.x() - WhorlShape.sin(stars.heading()) * back + WhorlShape.cos(stars.heading()) * 2.5);
        int bz = (int) Math.round(stars.z() + WhorlShape.cos(stars.heading()) * back + WhorlShape.sin(stars.heading()) * 2.5);
        out.add(new Waylight(bx, sy, bz,
            stars.x() - WhorlShape.sin(stars.heading()) * back + 0.5,
            stars.z() + WhorlShape.cos(stars.heading()) * back + 0.5, sy,
            yaw(WhorlShape.sin(stars.heading()), -WhorlShape.cos(stars.heading()))));
        int wy = WALL.standAt(WALL_WAYLIGHT);
        out.add(atRoad(WALL_WAYLIGHT, wall(wy) - 1.5, wy, WALL_WAYLIGHT, wall(wy) - 4.5));
        int fz = 58;
        out.add(new Waylight(0, FOOT, fz + 2, 0.5, fz + 0.5, FOOT, 0.0f));
        return Collections.unmodifiableList(out);
    }

    /**
     * Minecraft yaw of a direction: atan2(-dx, dz) gives 0 for +z and 90 for -x.
     */
    public static float yaw(double dx, double dz) {
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    public static final List<Waylight> WAYLIGHTS = waylights();

    public static final double WAYLIGHT_CATCH = 3.0;

    public record Arena(double x, double z, int y, double reach, int below, int above) {

        /**
         * An upright cylinder test: horizontal distance within reach, and height from y - below to
         * y + above inclusive.
         */
        public boolean holds(double px, double py, double pz) {
            double dx = px - x, dz = pz - z;
            return dx * dx + dz * dz <= reach * reach && py >= y - below && py <= y + above;
        }
    }

    public static final double FOLD_LANDING = 26.0;
    public static final double FOLD_SPAN = 20.5;
    public static final double FOLD_THETA = 35.5;
    public static final double FOLD_R = 83.5;
    public static final double FOLD_RADIUS = 12.0;
    /**
     * Resolves to 204, the height of the step starting at 26 degrees, since 35.5 lies on the brim
     * stair's level stretch.
     */
    public static final int FOLD_Y = BRIM_STAIR.standAt(FOLD_THETA);

    public static final int FOLD_VEIL_X = 65;
    public static final int LOFT_VEIL_X = 7;
    public static final int VEIL_UP = 6;
    public static final double DOOR_VEIL_R = 7.8;
    public static final int DOOR_VEIL_Z = DOOR_FACE;
    public static final int DOOR_VEIL_UP = 8;

    public static final int FOLD_GUARDIAN = 0, LOFT_GUARDIAN = 1, DOOR_GUARDIAN = 2, GUARDIANS = 3;

    /**
     * Tells whether a position in section sec lies past guardian g's veil. Some sections always
     * count as past, the section holding the veil is split by a coordinate, and every other
     * section or an unknown g gives false.
     */
    public static boolean beyond(int g, Section sec, double x, double z) {
        return switch (g) {
            case FOLD_GUARDIAN -> switch (sec) {
                case BRIM_STAIR -> x > FOLD_VEIL_X + 0.5;
                case NAVE, STAIR, DRIFT, WALL, LOFT, LAST, RING, FORECOURT, ROUND -> true;
                default -> false;
            };
            case LOFT_GUARDIAN -> switch (sec) {
                case WALL -> x > LOFT_VEIL_X + 0.5;
                case LAST, RING, FORECOURT, ROUND -> true;
                default -> false;
            };
            case DOOR_GUARDIAN ->
                (sec == Section.RING || sec == Section.FORECOURT) && z >= DOOR_FACE - 0.5
                    && Math.hypot(x, z - DOOR_VEIL_Z) < 7.3 || sec == Section.ROUND;
            default -> false;
        };
    }

    /**
     * Listed in the same order as the guardian indices. The loft arena sits at 352 degrees, where
     * WALL stands at 117, at radius wall(117) - 10 - 11 = 50.9; the door arena is centred 10
     * beyond DOOR_FACE at the foot.
     */
    public static final List<Arena> ARENAS = List.of(
        new Arena(x(FOLD_THETA, FOLD_R), z(FOLD_THETA, FOLD_R), FOLD_Y, FOLD_RADIUS + 8.0, 4, 6),
        new Arena(x(LOFT_THETA, wall(WALL.standAt(LOFT_THETA)) - WALL.width() - LOFT_OUT),
            z(LOFT_THETA, wall(WALL.standAt(LOFT_THETA)) - WALL.width() - LOFT_OUT), WALL.standAt(LOFT_THETA), 22.0, 4, 6),
        new Arena(0.0, DOOR_FACE + 10.0, FOOT, 24.0, 2, 9));

    /**
     * Five entries, as many as WAYLIGHTS.
     */
    public static final int[] WAYLIGHT_WAITS = {
        -1,
         0,
         0,
         1,
         2};
}
