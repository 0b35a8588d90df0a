package com.pelnovex.binding.oldone.yog;

import com.pelnovex.binding.endoftimes.EyeSocketBlock;
import com.pelnovex.binding.endoftimes.VoidCurrentBlock;
import com.pelnovex.binding.endoftimes.VoidTerrain;
import com.pelnovex.binding.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Positions around the Yog-Sothoth arena: the eye, the gate, where the figure holds, where it throws from and
 * where a body can stand.
 */
public final class YogArena {

    /** How far above the heart the figure holds. */
    public static final double HOME_UP = 14.0;
    private static final double DRIFT = 2.6;
    public static final double SWOOP_AT = 10.01;

    /** The horizontal band a throw spot is picked from. */
    public static final double THROW_NEAR = 10.0, THROW_FAR = 26.0;

    private YogArena() {}

    // ---------------------------------------------------------------------------------------------------------------
    // The eye and the way off it.
    // ---------------------------------------------------------------------------------------------------------------

    /** The eyeball's centre. */
    public static Vec3 eye(VoidTerrain.Eyeball e) { return new Vec3(e.cx() + 0.5, e.cy() + 0.5, e.cz() + 0.5); }

    /** The eyeball's horizontal heading. */
    public static Vec3 dir(VoidTerrain.Eyeball e) {
        // A heading with zero x and z normalises to the zero vector, which leaves the gate on the
        // eye itself.
        return new Vec3(e.px(), 0.0, e.pz()).normalize();
    }

    /** The gate: seventeen and a half blocks from the eye along its heading. */
    public static Vec3 gate(VoidTerrain.Eyeball e) {
        // The heading has no y part, so the gate is 17.5 blocks out horizontally at the eye's
        // height.
        return eye(e).add(dir(e).scale(17.5));
    }

    /** The spire that stands over the eye. */
    public static VoidTerrain.Spire spire(ServerLevel level, VoidTerrain.Eyeball e) { return VoidTerrain.spire(e.ai(), e.aj(), seed(level)); }

    /** The terrain seed for this world. */
    public static int seed(ServerLevel level) { return VoidTerrain.seed(level.getSeed()); }

    // ---------------------------------------------------------------------------------------------------------------
    // Where he holds.
    // ---------------------------------------------------------------------------------------------------------------

    /** Where it holds: above the heart, lifted until the space around it is clear. */
    public static Vec3 home(ServerLevel level, VoidTerrain.Eyeball e) {
        Vec3 at = ThresholdLayout.heartOf(e, seed(level)).add(0.0, HOME_UP, 0.0);
        // With 18 tries, heights 0 to 18 above heart plus 14 are checked. If all are blocked, the
        // position 19 up is returned.
        return rise(level, at, 13.01, 18);
    }

    /** Lifts the position one block at a time until the sphere of the given radius is clear, at most {@code tries}
     *  times; returns the last position tried if none was clear. */
    public static Vec3 rise(Level level, Vec3 at, double radius, int tries) {
        Vec3 p = at;
        // Runs tries + 1 checks, starting at the given height.
        for (int k = 0; k <= tries; k++) {
            if (clear(level, p, radius)) return p;
            p = p.add(0.0, 1.0, 0.0);
        }
        // Reached only when every check failed; this is one block above the last height checked.
        return p;
    }

    /** Whether the sphere has anything solid in it. Only loaded columns are checked; air, void current and
     *  watching eyes count as clear. */
    public static boolean clear(Level level, Vec3 centre, double radius) {
        // Example: radius 13.01 gives r = 14, so 29 by 29 columns and 29 heights are scanned
        // around the centre block.
        int r = (int) Math.ceil(radius);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int bx = (int) Math.floor(centre.x), by = (int) Math.floor(centre.y), bz = (int) Math.floor(centre.z);
        // A block counts when its centre lies within radius + 0.5 of the sphere's centre. For
        // 13.01 that is 13.51 squared, about 182.5.
        double r2 = (radius + 0.5) * (radius + 0.5);
        for (int x = bx - r; x <= bx + r; x++) {
            for (int z = bz - r; z <= bz + r; z++) {
                pos.set(x, by, z);
                // Unloaded columns are skipped so the check never loads chunks; space there counts
                // as clear.
                if (!level.isLoaded(pos)) continue;
                // Heights outside the build range are skipped and count as clear.
                for (int y = Math.max(by - r, level.getMinBuildHeight()); y <= Math.min(by + r, level.getMaxBuildHeight() - 1); y++) {
                    double dx = x + 0.5 - centre.x, dy = y + 0.5 - centre.y, dz = z + 0.5 - centre.z;
                    if (dx * dx + dy * dy + dz * dz > r2) continue;
                    BlockState state = level.getBlockState(pos.set(x, y, z));
                    if (state.isAir()) continue;
                    if (state.getBlock() instanceof VoidCurrentBlock) continue;
                    if (state.is(ModBlocks.WATCHING_EYE.get())) continue;
                    return false;
                }
            }
        }
        return true;
    }

    /** Three stations around home: one above it and one to either side, each lifted until clear. */
    public static Vec3[] slots(Level level, Vec3 home, Vec3 dir) {
        // side has dir's length, so with a unit heading the side stations sit 19 blocks out.
        Vec3 side = new Vec3(-dir.z, 0, dir.x); // 90° to the heading
        // Above by 5; to each side by 19, back by 3 and down by 1.
        Vec3[] slots = {
            home.add(0, 5, 0),
            home.add(side.scale(19)).add(dir.scale(-3)).add(0, -1, 0),
            home.add(side.scale(-19)).add(dir.scale(-3)).add(0, -1, 0)
        };
        // Fewer tries than home: each station is checked at its own height and up to 12 blocks
        // higher.
        for (int k = 0; k < slots.length; k++) slots[k] = rise(level, slots[k], 13.01, 12);
        return slots;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Where he throws.
    // ---------------------------------------------------------------------------------------------------------------

    /** A stand within the throw band from {@code from} and outside {@code avoidR} of {@code avoid}, preferring ones
     *  at least seven blocks from any taken spot. With none in the band, the farthest stand beyond four blocks, or
     *  {@code null}. */
    @Nullable
    public static Vec3 throwSpot(List<Vec3> stands, Vec3 from, Vec3 avoid, double avoidR, List<Vec3> taken, RandomSource random) {
        List<Vec3> spots = new ArrayList<>();
        for (Vec3 s : stands) {
            // Only horizontal distance matters here; a stand far above or below still qualifies.
            double d = Math.hypot(s.x - from.x, s.z - from.z);
            if (d < THROW_NEAR || d > THROW_FAR) continue;
            // Also horizontal, and strict: a stand exactly avoidR away is kept.
            if (Math.hypot(s.x - avoid.x, s.z - avoid.z) < avoidR) continue;
            spots.add(s);
        }
        if (spots.isEmpty()) {
            // Nothing in the band: take the farthest spot there is.
            Vec3 best = null;
            // Starting at 4 means only stands more than four blocks out can win. This fallback
            // ignores avoid and taken; ties keep the earlier stand.
            double bestD = 4.0;
            for (Vec3 s : stands) {
                double d = Math.hypot(s.x - from.x, s.z - from.z);
                if (d > bestD) { bestD = d; best = s; }
            }
            return best;
        }
        // Spread them out: skip spots within seven blocks of one already taken, if any are left.
        List<Vec3> free = spots.stream().filter(s -> taken.stream().noneMatch(t -> t.distanceToSqr(s) < 49)).toList();
        // When every band spot is near a taken one, the whole band stays in play.
        if (!free.isEmpty()) spots = new ArrayList<>(free);
        return spots.get(random.nextInt(spots.size()));
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Standing somewhere safe.
    // ---------------------------------------------------------------------------------------------------------------

    /** The feet position to stand on, searched from {@code up} blocks above down to {@code up} below.
     *  {@code null} when the position is not loaded or nothing in that range is standable. */
    public static @Nullable BlockPos standOn(Level level, BlockPos near, int up) {
        // Only near's own chunk is checked for loading. The 2 * up + 1 heights are then read top
        // down, so the highest standable one wins.
        if (!level.isLoaded(near)) return null;
        for (int dy = up; dy >= -up; dy--) {
            BlockPos feet = near.above(dy);
            if (standable(level, feet)) return feet;
        }
        return null;
    }

    /** Feet and head free of collision, no void current or fluid at the feet, and a sturdy top face below. */
    public static boolean standable(Level level, BlockPos feet) {
        BlockState at = level.getBlockState(feet), head = level.getBlockState(feet.above());
        return at.getCollisionShape(level, feet).isEmpty()
            && !(at.getBlock() instanceof VoidCurrentBlock)
            && at.getFluidState().isEmpty()
            && head.getCollisionShape(level, feet.above()).isEmpty()
            && level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP);
    }

    /** Loads the chunks of every socket, then regrows the eyeball's sockets. */
    public static void regrow(ServerLevel level, VoidTerrain.Eyeball e) {
        for (BlockPos socket : e.sockets()) {
            // Each socket's chunk is loaded first, so the regrow that follows finds every socket
            // in place.
            level.getChunkAt(socket);
        }
        EyeSocketBlock.regrow(level, e);
    }

    /** The nearest standable spot around the spire's summit, searched in square rings out to eight; the summit
     *  itself if there is none. */
    public static BlockPos summitStand(ServerLevel level, VoidTerrain.Eyeball e) {
        VoidTerrain.Spire s = spire(level, e);
        BlockPos middle = s.summit();
        // Ring 0 is the summit column. Rings grow outward and the first hit wins, so the nearest
        // ring is preferred.
        for (int r = 0; r <= 8; r++)
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    // Keeps only cells on the ring's border; inner cells were covered by smaller
                    // rings.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    BlockPos cap = standOn(level, middle.offset(dx, 0, dz), 3);
                    if (cap != null) return cap;
                }
        // Returned even though it is not standable.
        return middle;
    }
}
