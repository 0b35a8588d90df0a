package com.pelnovex.binding.viscera.heart;

/**
 * The vessels that run from a Great Heart into the blocks around it, as geometry.
 *
 * <p>Everything here is pure and built only from block coordinates, so the same spot
 * gives the same vessels every time.</p>
 */
public final class HeartVessels {

    /**
     * Geometry helpers only.
     */
    private HeartVessels() {}

    /** How far a vessel is traced before giving up. */
    public static final float MAX_REACH = 14F;

    /** How far a vessel is sunk into a block it sockets into. */
    public static final float SOCKET_DEPTH = 0.35F;

    public static final float ROOT_DEPTH = 0.50F;

    /**
     * The directions the heart's vessels run, in the heart's own frame; {@link #toWorld}
     * turns them by the heart's yaw.
     */
    public static final float[][] RUNS = {
            unit(-0.35F, -1.0F, -0.75F),
            unit(-1.00F,  0.3F, -0.10F),
            unit( 1.00F,  0.4F, -0.35F),
            unit( 0.25F,  1.0F, -0.15F),
            unit( 0.35F, -1.0F, -0.45F),
            unit(-0.60F,  0.15F,-1.00F),
            unit( 0.20F, -0.20F,-1.00F),
            unit(-0.80F, -0.45F, 0.60F),
            unit( 0.75F, -0.35F, 0.90F),
            unit( 0.15F, -1.00F, 0.50F),
            unit( 0.35F,  1.00F, 0.25F),
            unit( 0.00F,  1.00F,  0.00F),
            unit(-0.30F,  1.00F, -0.20F),
    };

    /** The six faces of a block, in the order used everywhere below. */
    public static final int DOWN = 0, UP = 1, NORTH = 2, SOUTH = 3, WEST = 4, EAST = 5;

    /** What lies in a block, as seen by a tracing vessel. */
    public interface Cells {

        static final int PASS = 0;

        /**
         * Only STOP ends a trace, so HEART and PASS both let a vessel run on.
         */
        static final int HEART = 1;

        /** A block that stops a vessel. */
        static final int STOP = 2;

        /** What is at the block being visited, one of the states above. */
        int at(int x, int y, int z);
    }

    /** A block a vessel runs into, the face it entered through, and the distance along the ray. */
    public record Hit(int x, int y, int z, int face, float t) {

        /** The axis of the face that was hit: 1 for y, 2 for z, 0 for x. */
        public int axis() {
            // This relies on faces coming in axis pairs. Faces 0–1 map to y, 2–3 to z and 4–5 to
            // x.
            return face / 2 == DOWN / 2 ? 1 : face / 2 == NORTH / 2 ? 2 : 0;
        }
    }

    /**
     * Told of each block a vessel passes through, in order along the ray; the walk stops
     * when this returns false.
     */
    public interface Visitor { boolean visit(int x, int y, int z, int face, float t); }

    /** Whether a vessel may socket into the block at the given position along an axis. */
    public interface Sockets { boolean socket(int x, int y, int z, int axis); }

    /** A yaw derived from the block position, the same on every side. */
    public static float yawOf(int x, int y, int z) {
        // x * 3129871 is int arithmetic and wraps before widening to long. Any change to operand
        // types or constants changes every heart's yaw.
        long i = x * 3129871 ^ z * 116129781L ^ y;
        i = i * i * 42317861L + i * 11L;
        // Takes bits 16–31 as a fraction of 65536, so the yaw lies in [0, 360). 0xFFFF gives about
        // 359.99.
        return (i >> 16 & 0xFFFFL) / 65536.0F * 360.0F;
    }

    /** The yaw that turns a heart toward a horizontal direction. */
    public static float yawFacing(double dx, double dz) {
        // Zero faces +z. yawFacing(1, 0) is 90, and toWorld at yaw 90 turns heart-frame +z to
        // world +x.
        return (float) StrictMath.toDegrees(StrictMath.atan2(dx, dz));
    }

    /** Turns a heart-frame vector into world space by the given yaw. */
    public static float[] toWorld(float[] v, float yaw) {
        // StrictMath gives bit-identical results on every JVM, so both sides compute the same
        // vessels.
        double r = StrictMath.toRadians(yaw);
        float c = (float) StrictMath.cos(r);
        float s = (float) StrictMath.sin(r);
        // A rotation about the y axis. Length is kept, so unit runs stay unit and t stays in
        // blocks.
        return new float[]{v[0] * c + v[2] * s, v[1], -v[0] * s + v[2] * c};
    }

    /** Turns a world-space vector back into the heart's frame; the inverse of {@link #toWorld}. */
    public static float[] toHeart(float x, float y, float z, float yaw) {
        double r = StrictMath.toRadians(yaw);
        float c = (float) StrictMath.cos(r);
        float s = (float) StrictMath.sin(r);
        // The transpose of the toWorld rotation.
        return new float[]{x * c - z * s, y, x * s + z * c};
    }

    /**
     * Walks the blocks a ray from the centre of block ({@code cx}, {@code cy}, {@code cz})
     * crosses along {@code d}, until {@code maxT} is passed or the visitor says stop.
     */
    public static void walk(int cx, int cy, int cz, float[] d, float maxT, Visitor visitor) {
        int x = cx;
        int y = cy;
        int z = cz;
        // A zero component never steps: its crossing time is MAX_VALUE. An all-zero d stops at
        // once without visiting anything.
        int sx = d[0] > 0.0F ? 1 : d[0] < 0.0F ? -1 : 0;
        int sy = d[1] > 0.0F ? 1 : d[1] < 0.0F ? -1 : 0;
        int sz = d[2] > 0.0F ? 1 : d[2] < 0.0F ? -1 : 0;
        double tdx = sx != 0 ? 1.0 / Math.abs(d[0]) : Double.MAX_VALUE;
        double tdy = sy != 0 ? 1.0 / Math.abs(d[1]) : Double.MAX_VALUE;
        double tdz = sz != 0 ? 1.0 / Math.abs(d[2]) : Double.MAX_VALUE;
        // Starting at the block centre puts the first boundary half a step away.
        double tx = sx != 0 ? 0.5 * tdx : Double.MAX_VALUE;
        double ty = sy != 0 ? 0.5 * tdy : Double.MAX_VALUE;
        double tz = sz != 0 ? 0.5 * tdz : Double.MAX_VALUE;
        double t;
        int face;
        do {
            // Ties go x, then y, then z. The starting block itself is never visited.
            if (tx <= ty && tx <= tz) {
                x += sx;
                t = tx;
                tx += tdx;
                // Moving toward +x enters the next block through its west face. The same holds for
                // the other axes.
                face = sx > 0 ? WEST : EAST;
            } else if (ty <= tz) {
                y += sy;
                t = ty;
                ty += tdy;
                face = sy > 0 ? DOWN : UP;
            } else {
                z += sz;
                t = tz;
                tz += tdz;
                face = sz > 0 ? NORTH : SOUTH;
            }
        } while (!(t > maxT) && visitor.visit(x, y, z, face, (float) t));
    }

    /** The first stopping block along {@code d}, or null if none is within reach. */
    public static Hit trace(Cells cells, int cx, int cy, int cz, float[] d) {
        // A one-slot array, so the lambda can hand back its result.
        Hit[] hit = new Hit[1];
        walk(cx, cy, cz, d, MAX_REACH, (x, y, z, face, t) -> {
            if (cells.at(x, y, z) != Cells.STOP) {
                return true;
            }
            hit[0] = new Hit(x, y, z, face, t);
            return false;
        });
        return hit[0];
    }

    /**
     * The end of every vessel in {@link #RUNS}, in the heart's frame: end position,
     * end direction, and 1 if the vessel is socketed, else 0.
     */
    public static float[][] ends(Cells cells, Sockets sockets, int cx, int cy, int cz, float yaw) {
        float[][] out = new float[RUNS.length][];
        for (int i = 0; i < RUNS.length; i++) {
            float[] d = toWorld(RUNS[i], yaw);
            Hit hit = trace(cells, cx, cy, cz, d);
            boolean plugged = false;
            float[] e;
            if (hit == null) {
                // A vessel that hits nothing gets a fixed length, shorter than MAX_REACH.
                float t = 9.8F;
                e = new float[]{d[0] * t, d[1] * t, d[2] * t, d[0], d[1], d[2]};
            } else {
                plugged = sockets.socket(hit.x(), hit.y(), hit.z(), hit.axis());
                e = end(hit, cx, cy, cz, d, plugged);
            }
            // Results go back into the heart's frame, so yaw only affects which blocks are hit.
            float[] p = toHeart(e[0], e[1], e[2], yaw);
            float[] h = toHeart(e[3], e[4], e[5], yaw);
            out[i] = new float[]{p[0], p[1], p[2], h[0], h[1], h[2], plugged ? 1.0F : 0.0F};
        }
        return out;
    }

    /** The outward normal of a block face. */
    public static int[] normal(int face) {
        return switch (face) {
            case DOWN -> new int[]{0, -1, 0};
            case UP -> new int[]{0, 1, 0};
            case NORTH -> new int[]{0, 0, -1};
            case SOUTH -> new int[]{0, 0, 1};
            case WEST -> new int[]{-1, 0, 0};
            default -> new int[]{1, 0, 0};
        };
    }

    /**
     * Where a vessel ends for a hit, relative to the heart's block: sunk into the hit face
     * when socketed, otherwise half a block past the hit along its direction.
     */
    public static float[] end(Hit hit, int cx, int cy, int cz, float[] d, boolean socket) {
        if (socket) {
            int[] n = normal(hit.face());
            // The centre of the entered face. For a heart at (0, 64, 0) and a hit at x = 3 through
            // WEST, fx = 2.5 before sinking.
            float fx = hit.x() + 0.5F + n[0] * 0.5F - (cx + 0.5F);
            float fy = hit.y() + 0.5F + n[1] * 0.5F - (cy + 0.5F);
            float fz = hit.z() + 0.5F + n[2] * 0.5F - (cz + 0.5F);
            // Sunk SOCKET_DEPTH into the block and pointing inward. In the example, the end is at
            // 2.85 with direction (1, 0, 0).
            return new float[]{fx - n[0] * SOCKET_DEPTH, fy - n[1] * SOCKET_DEPTH,
                    fz - n[2] * SOCKET_DEPTH, -n[0], -n[1], -n[2]};
        }

        // Half a block past the entry point along the ray.
        float t = hit.t() + 0.5F;
        return new float[]{d[0] * t, d[1] * t, d[2] * t, d[0], d[1], d[2]};
    }

    private static float[] unit(float x, float y, float z) {
        // A zero vector would divide by zero. Every entry in RUNS is non-zero.
        float l = (float) StrictMath.sqrt(x * x + y * y + z * z);
        return new float[]{x / l, y / l, z / l};
    }
}
