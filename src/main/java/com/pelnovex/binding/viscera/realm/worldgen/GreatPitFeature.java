package com.pelnovex.binding.viscera.realm.worldgen;

import com.mojang.serialization.Codec;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.viscera.flesh.VisceraBlocks;
import com.pelnovex.binding.viscera.realm.RealmBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * A great pit of flesh: a lipped mouth set into the ground at y=63, ringed with
 * teeth, opening onto a throat that runs down to a gullet floor.
 *
 * One pit is placed per cell of {@link #CELL} by {@link #CELL} chunks, in a chunk
 * chosen deterministically from the world seed. The whole layout is derived from
 * the random source and a handful of phases, so the rim, the walls and the
 * decoration all read the same shape.
 */
public class GreatPitFeature extends Feature<NoneFeatureConfiguration> {
    /** Cell size in chunks. */
    public static final int CELL = 9;
    /** Horizontal reach of the pit in blocks around its centre; nothing outside it is edited. */
    public static final int REACH = 23;
    /**
     * XORed with the seed in pitChunk; changing it moves every pit in existing worlds.
     */
    private static final long SALT = 0x6E7AB175L;

    public GreatPitFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /** The chunk hosting the pit in the given cell, deterministic per seed. */
    public static ChunkPos pitChunk(long seed, int cellX, int cellZ) {
        long h = VisceraNoise.hash(cellX, 20759, cellZ, seed ^ SALT);
        // Margins run 1 to 7 and never fall on the cell's edge chunks, so the pit centre lies at
        // least 24 blocks inside its cell. With a reach of 23, pits from neighbouring cells cannot
        // touch.
        int marginX = 1 + Math.floorMod(h, CELL - 2);
        // X and Z take different bits of one hash, so both margins come from a single lookup.
        int marginZ = 1 + Math.floorMod(h >>> 20, CELL - 2);
        return new ChunkPos(cellX * CELL + marginX, cellZ * CELL + marginZ);
    }

    /**
     * The centre of the nearest pit to the given point, searched across the 3x3
     * cells around it, at y=63; null if none lies within {@code range}.
     */
    public static BlockPos nearest(long seed, int x, int z, double range) {
        // The arithmetic shift and floorDiv keep negative coordinates in the right cell: block -1
        // is chunk -1, cell -1.
        int cellX = Math.floorDiv(x >> 4, CELL);
        int cellZ = Math.floorDiv(z >> 4, CELL);
        BlockPos best = null;
        double bestDist = range * range;
        // Only the 3x3 cells are searched, so a range wider than one cell (144 blocks) can miss a
        // pit further out.
        for (int i = -1; i <= 1; i++) {
            for (int k = -1; k <= 1; k++) {
                ChunkPos chunk = pitChunk(seed, cellX + i, cellZ + k);
                double dx = chunk.getMiddleBlockX() + 0.5 - x;
                double dz = chunk.getMiddleBlockZ() + 0.5 - z;
                // Squared distances are compared strictly, so a pit exactly at range is not
                // returned.
                if (dx * dx + dz * dz < bestDist) {
                    bestDist = dx * dx + dz * dz;
                    best = new BlockPos(chunk.getMiddleBlockX(), 63, chunk.getMiddleBlockZ());
                }
            }
        }
        return best;
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        // Only the chunk chosen for this cell hosts the pit.
        ChunkPos chunk = new ChunkPos(context.origin());
        // The feature runs for every chunk; all but the chosen one return false without edits.
        if (!chunk.equals(pitChunk(level.getSeed(), Math.floorDiv(chunk.x, CELL), Math.floorDiv(chunk.z, CELL)))) {
            return false;
        }
        // The mouth sits at a fixed altitude, centred on the chunk.
        BlockPos middle = new BlockPos(chunk.getMiddleBlockX(), 63, chunk.getMiddleBlockZ());
        // With a minimum build height of -64 this asks for -63, but build clamps the floor to at
        // most 62 below y=63, so it lands at y=1.
        build(level, middle, context.random(), level.getMinBuildHeight() + 1);
        return true;
    }

    /** Raises the pit whose mouth is at {@code middle}; the floor is at most 62 blocks below it. */
    public static void build(WorldGenLevel level, BlockPos middle, RandomSource random, int bottom) {
        // The higher of the two wins; a mouth at 63 gives a floor no lower than 1.
        new Pit(level, middle, random, Math.max(bottom, middle.getY() - 62)).build();
    }

    /** One pit under construction: all the functions below read this layout. */
    private static final class Pit {
        private final WorldGenLevel level;
        private final RandomSource random;
        private final int cx, cz, top, bottom;
        private final double mouth;
        /**
         * Phases 0 to 3 shape the jaw line, 4 the throat's waver and 5 the lip height. Phases 2
         * and 3 are reused by eaten and the wall thickness, so those bulges follow the jaw's own
         * lobes.
         */
        private final double[] phase = new double[6];
        /**
         * Every read and write overwrites this, so never hold it across calls.
         */
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        private final BlockState air = Blocks.AIR.defaultBlockState();
        private final BlockState flesh = VisceraBlocks.FLESH.get().defaultBlockState();
        private final BlockState gum = VisceraBlocks.GUM.get().defaultBlockState();
        private final BlockState fat = VisceraBlocks.FATTY_TISSUE.get().defaultBlockState();
        private final BlockState enamel = VisceraBlocks.ENAMEL.get().defaultBlockState();
        private final BlockState gullet = RealmBlocks.GULLET.get().defaultBlockState();
        private final BlockState eye = ModBlocks.WATCHING_EYE.get().defaultBlockState();
        private final BlockState deepstone = ModBlocks.DEEPSTONE.get().defaultBlockState();

        Pit(WorldGenLevel level, BlockPos middle, RandomSource random, int bottom) {
            this.level = level;
            this.random = random;
            this.cx = middle.getX();
            this.cz = middle.getZ();
            this.top = middle.getY();
            this.bottom = bottom;
            // Fixed before any block is laid, so the rim column and the walls
            // agree to the block about where the mouth is.
            this.mouth = 12.3 + random.nextDouble() * 2.0;
            // The pit depends on the exact sequence of random draws, so adding, removing or
            // reordering any draw changes every pit from the same stream.
            for (int i = 0; i < phase.length; i++) {
                phase[i] = random.nextDouble() * Mth.TWO_PI;
            }
        }

        // --- the layout -------------------------------------------------

        /** The jaw line: the mouth's radius as a function of angle. */
        private double mouth(double a) {
            // The base runs 12.3 to 14.3 and the harmonics add at most ±2.05, so the jaw radius
            // stays within about 10.25 to 16.35 blocks.
            return mouth
                    + 0.9 * Math.sin(a + phase[0])
                    + 0.55 * Math.sin(a * 2.0 + phase[1])
                    + 0.35 * Math.sin(a * 3.0 + phase[2])
                    + 0.25 * Math.sin(a * 5.0 + phase[3]);
        }

        /**
         * The open radius of the throat at height {@code y}: the mouth itself at
         * the top, a few fixed steps just below it, and below six blocks a wider
         * throat that wavers slowly with angle and height.
         */
        private double radius(double m, double a, int y) {
            int depth = top - y;
            if (depth <= 0) {
                return m;
            }
            if (depth <= 3) {
                return m + 1.5;
            }
            if (depth == 4) {
                return m + 0.9;
            }
            if (depth <= 6) {
                return m + 1.5;
            }
            // Below depth 6 the opening is m + 2.5 to m + 3.3.
            return m + 2.5 + 0.4 + 0.4 * Math.sin(a * 2.0 + 0.35 * y + phase[4]);
        }

        /** The height of the raised lip at radius {@code r}: a parabola peaking two blocks past the mouth. */
        private double lip(double r, double a) {
            double m = mouth(a);
            // t is -1 at m - 0.6, 0 at m + 2 and +1 at m + 4.6, the same band column tests. The
            // lip therefore starts and ends at zero height and peaks at 2.1 to 3.1 blocks.
            double t = (r - (m + 2.0)) / 2.6;
            return (2.6 + 0.5 * Math.sin(a * 4.0 + phase[5])) * (1.0 - t * t);
        }

        /** How far the pit has eaten into the surrounding ground, capped inside the reach. */
        private double eaten(double a) {
            // Without the cap a wide mouth would reach 16.35 + 8.5 + 1.2 = 26.05, beyond the 23.5
            // circle that build visits.
            return Math.min(22.5, mouth(a) + 8.5 + 1.2 * Math.sin(a * 3.0 + phase[2]));
        }

        // --- the build --------------------------------------------------

        void build() {
            for (int dx = -REACH; dx <= REACH; dx++) {
                for (int dz = -REACH; dz <= REACH; dz++) {
                    // Only columns within 23.5 blocks are visited; the square's corners are
                    // skipped here, though set still accepts them.
                    double r = Math.sqrt(dx * dx + dz * dz);
                    if (r > REACH + 0.5) {
                        continue;
                    }
                    // atan2(dz, dx) gives bearing 0 along +x and π/2 along +z, matching the
                    // r·cos(a), r·sin(a) placement used everywhere else.
                    column(cx + dx, cz + dz, r, Math.atan2(dz, dx));
                }
            }
            // These run after every column is carved because they probe the finished terrain;
            // their order also decides which block wins where two overlap.
            jaws();
            throat();
            sinew();
            eyes();
            veins();
        }

        private void column(int x, int z, double r, double a) {
            double m = mouth(a);
            // The raised lip around the mouth, capped with gum.
            if (r >= m - 0.6 && r <= m + 4.6) {
                // h is 0 near the band's ends, so nothing is raised there.
                int h = (int) Math.round(lip(r, a));
                for (int y = top + 1; y <= top + h; y++) {
                    set(x, y, z, y == top + h ? gum : flesh);
                }
            }
            // Inside the mouth, clear whatever stands above the surface.
            if (r < m - 0.6) {
                for (int y = top + 1; y <= top + 4; y++) {
                    clear(x, y, z);
                }
            }
            double eaten = eaten(a);
            for (int y = bottom; y <= top; y++) {
                double open = radius(m, a, y);
                // Branch order is the priority: open throat, then the floor's skirt, then wall,
                // then ground. At y == top the opening is exactly the jaw line, and anything past
                // these branches is left as found.
                if (r < open) {
                    // The open throat, floored with gullet.
                    set(x, y, z, y == bottom ? gullet : air);
                } else if (y == bottom && r < open + 1.0) {
                    // The gullet floor runs one block under the wall's foot.
                    set(x, y, z, gullet);
                } else if (r < open + 2.4 + 0.8 * Math.sin(a * 3.0 + 0.2 * y + phase[3])
                        || (top - y <= 6 && r <= m + 4.6)) {
                    set(x, y, z, wall(r - open, y));
                } else if (y == top && r <= eaten) {
                    set(x, y, z, eatenGround(r, m, eaten));
                } else if (y == top - 1 && r <= m + 6.0) {
                    // A layer of flesh just under the ground near the rim.
                    set(x, y, z, flesh);
                }
            }
        }

        /** The wall block at distance {@code d} behind the open face. */
        private BlockState wall(double d, int y) {
            // Gum goes only on the first block behind the face, in the lowest six layers and the
            // top seven (depth 0 to 6).
            if (d < 1.0 && (y <= bottom + 5 || top - y <= 6)) {
                // The face near the floor and near the mouth is gum.
                return gum;
            }
            // This draws from the random stream for every wall block; about 5% come out fat.
            return random.nextFloat() < 0.05F ? fat : flesh;
        }

        /** The ground around the pit: mostly flesh near the rim, giving way to deepstone further out. */
        private BlockState eatenGround(double r, double m, double eaten) {
            // t is 0 at the lip's outer edge and 1 at the eaten edge; the divisor is held to at
            // least 1.
            double t = (r - (m + 4.6)) / Math.max(1.0, eaten - (m + 4.6));
            float roll = random.nextFloat();
            // Flesh or gum wins while the roll beats 1.1t. At t = 0.5 that is 45% of blocks, and
            // past t ≈ 0.91 it never happens.
            if (roll > t * 1.1) {
                return roll < 0.2F ? gum : flesh;
            }
            return random.nextFloat() < 0.12F ? flesh : deepstone;
        }

        /** Fangs along the lip, and rows of short teeth just below the mouth. */
        private void jaws() {
            // One fang per 2.3 blocks of circumference: a mouth of 13 gives 35.
            int fangs = (int) (Mth.TWO_PI * mouth / 2.3);
            for (int i = 0; i < fangs; i++) {
                double a = i * Mth.TWO_PI / fangs + (random.nextDouble() - 0.5) * 0.12;
                double r = mouth(a) + 0.9;
                int x = cx + (int) Math.round(r * Math.cos(a));
                int z = cz + (int) Math.round(r * Math.sin(a));
                int y = surface(x, z);
                // Alternating fangs so the ring doesn't read stamped.
                Direction in = inward(a);
                // Even slots always get the leaning enamel fang; odd slots get it only one time in
                // five.
                if (i % 2 == 0 || random.nextFloat() < 0.2F) {
                    // An enamel base leaning inward, tipped with a tooth.
                    set(x, y + 1, z, enamel);
                    int tx = x + in.getStepX();
                    int tz = z + in.getStepZ();
                    set(tx, y + 2, tz, enamel);
                    if (random.nextBoolean()) {
                        set(tx, y + 3, tz, tooth(Direction.UP));
                    } else {
                        set(tx + in.getStepX(), y + 2, tz + in.getStepZ(), tooth(in));
                    }
                } else {
                    set(x, y + 1, z, tooth(Direction.UP));
                }
            }
            // Short teeth hanging just under the mouth and standing a little lower.
            int steps = (int) (Mth.TWO_PI * mouth / 1.6);
            for (int i = 0; i < steps; i++) {
                double a = i * Mth.TWO_PI / steps;
                double m = mouth(a);
                if (random.nextFloat() < 0.8F) {
                    // These radii, m + 0.3 to m + 1.2, are open at top - 1 (open to m + 1.5) but
                    // solid at top, where the opening is just m, so a downward tooth has a ceiling
                    // to hang from.
                    toothAt(a, m + 0.3 + random.nextDouble() * 0.9, top - 1, Direction.DOWN);
                }
                if (random.nextFloat() < 0.8F) {
                    // This works because of the narrower step at depth 4: at top - 4 the opening
                    // is m + 0.9, so a radius of m + 1.0 to m + 1.4 stands on solid ground there,
                    // while top - 3, open to m + 1.5, is air.
                    toothAt(a, m + 1.0 + random.nextDouble() * 0.4, top - 3, Direction.UP);
                }
            }
        }

        /**
         * The throat: rings of bone mass every eight blocks down the wall, set with
         * teeth, rows of wall teeth between the rings, and scattered wall teeth
         * throughout. Wall teeth point inward, toward the axis.
         */
        private void throat() {
            int steps = (int) (Mth.TWO_PI * (mouth + 2.5) / 1.0);
            // Rings start 12 below the mouth and repeat every 8 blocks while above bottom + 6: for
            // top 63 and bottom 1, at 51, 43, 35, 27, 19 and 11.
            for (int ring = top - 12; ring > bottom + 6; ring -= 8) {
                for (int i = 0; i < steps; i++) {
                    double a = i * Mth.TWO_PI / steps;
                    // Half a block inside the open radius, so the ring stands proud of the wall.
                    double r = radius(mouth(a), a, ring) - 0.5;
                    int x = cx + (int) Math.floor(r * Math.cos(a) + 0.5);
                    int z = cz + (int) Math.floor(r * Math.sin(a) + 0.5);
                    // The pillar axis follows the tangent: on the ±z sides the wall runs along X.
                    Direction.Axis along = Math.abs(Math.sin(a)) > Math.abs(Math.cos(a))
                            ? Direction.Axis.X : Direction.Axis.Z;
                    set(x, ring, z,
                            VisceraBlocks.BONE_MASS.get().defaultBlockState()
                                    .setValue(RotatedPillarBlock.AXIS, along));
                    // These teeth are set without an air check, replacing whatever is above or
                    // below the ring.
                    if (i % 2 == 0 && random.nextFloat() < 0.55F) {
                        set(x, ring + 1, z, tooth(Direction.UP));
                    } else if (i % 2 == 1 && random.nextFloat() < 0.35F) {
                        set(x, ring - 1, z, tooth(Direction.DOWN));
                    }
                }
                // A row of wall teeth between the rings.
                int row = ring - 4;
                if (row > bottom + 3) {
                    for (int i = 0; i < steps; i += 2) {
                        double a = (i + random.nextDouble()) * Mth.TWO_PI / steps;
                        if (random.nextFloat() < 0.75F) {
                            wallTooth(a, row, inward(a));
                        }
                    }
                }
            }
            // Scattered teeth in the spaces the rings leave.
            for (int i = 0; i < 70; i++) {
                double a = random.nextDouble() * Mth.TWO_PI;
                // Heights run from bottom + 3 to top - 8; max(1, ...) keeps nextInt's bound
                // positive in a shallow pit.
                int y = bottom + 3 + random.nextInt(Math.max(1, top - bottom - 10));
                wallTooth(a, y, inward(a));
            }
        }

        /**
         * Sinew: a few strands slung across the throat below the mouth, more
         * strands along the wall further down, and strands hanging from under the
         * lip.
         */
        private void sinew() {
            int across = 2 + random.nextInt(2);
            for (int i = 0; i < across; i++) {
                double a = random.nextDouble() * Mth.TWO_PI;
                int y = top - 8 - random.nextInt(3);
                strand(a, a + Math.PI + (random.nextDouble() - 0.5) * 1.0,
                        y, 1.0 + random.nextDouble() * 2.0);
            }
            int along = 4 + random.nextInt(3);
            for (int i = 0; i < along; i++) {
                double a = random.nextDouble() * Mth.TWO_PI;
                // For top 63 and bottom 1 this gives y 9 to 46.
                int y = bottom + 8 + random.nextInt(Math.max(1, top - bottom - 24));
                strand(a, a + (random.nextBoolean() ? 1 : -1) * (0.55 + random.nextDouble() * 0.25), y,
                        0.5 + random.nextDouble());
            }
            BlockState hanging = VisceraBlocks.SINEW_BLOCK.get().defaultBlockState()
                    .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
            int drool = 5 + random.nextInt(4);
            for (int i = 0; i < drool; i++) {
                double a = random.nextDouble() * Mth.TWO_PI;
                double r = mouth(a) + 1.1;
                int x = cx + (int) Math.round(r * Math.cos(a));
                int z = cz + (int) Math.round(r * Math.sin(a));
                int length = 3 + random.nextInt(7);
                // Hangs down until it meets something solid below its start.
                for (int y = top - 5; y >= top - 5 - length; y--) {
                    // A solid block at the starting height is stepped over; below it, the first
                    // solid block ends the strand.
                    if (!isAir(x, y, z)) {
                        if (y < top - 5) {
                            break;
                        }
                    } else {
                        set(x, y, z, hanging);
                    }
                }
            }
        }

        /** A strand of sinew from one bearing on the wall to another at the given height, sagging in the middle. */
        private void strand(double a1, double a2, int y, double sag) {
            // Anchored just inside the wall at both ends.
            double r1 = radius(mouth(a1), a1, y) + 0.8;
            double r2 = radius(mouth(a2), a2, y) + 0.8;
            double x1 = cx + r1 * Math.cos(a1);
            double z1 = cz + r1 * Math.sin(a1);
            double x2 = cx + r2 * Math.cos(a2);
            double z2 = cz + r2 * Math.sin(a2);
            Direction.Axis axis = Math.abs(x2 - x1) > Math.abs(z2 - z1) ? Direction.Axis.X : Direction.Axis.Z;
            BlockState link = VisceraBlocks.SINEW_BLOCK.get().defaultBlockState()
                    .setValue(RotatedPillarBlock.AXIS, axis);
            // Three samples per block of chord, plus two, so no step skips a cell.
            int n = (int) (Math.sqrt((x2 - x1) * (x2 - x1) + (z2 - z1) * (z2 - z1)) * 3.0) + 2;
            int px = (int) Math.floor(x1);
            int py = y;
            int pz = (int) Math.floor(z1);
            set(px, py, pz, link);
            for (int i = 1; i <= n; i++) {
                double t = (double) i / n;
                int x = (int) Math.floor(x1 + (x2 - x1) * t);
                int z = (int) Math.floor(z1 + (z2 - z1) * t);
                // 4t(1 - t) is 1 at the midpoint, so the middle drops by sag: a sag of 2.5 puts it
                // at y - 2.
                int yy = (int) Math.floor(y + 0.5 - sag * 4.0 * t * (1.0 - t));
                // Step one axis at a time so the strand stays connected face to face.
                if (x != px) {
                    px = x;
                    set(x, py, pz, link);
                }
                if (z != pz) {
                    pz = z;
                    set(px, py, z, link);
                }
                if (yy != py) {
                    py = yy;
                    set(px, yy, pz, link);
                }
            }
        }

        /** Watching eyes set into the wall, more of them near the mouth. */
        private void eyes() {
            for (int i = 0; i < 56; i++) {
                double a = random.nextDouble() * Mth.TWO_PI;
                // Raising to 1.6 biases toward 0, so eyes cluster near the mouth; for top 63 and
                // bottom 1 the deepest is y 8.
                int y = top - 1 - (int) (Math.pow(random.nextDouble(), 1.6) * (top - bottom - 8));
                BlockPos wall = wallAt(a, y);
                if (wall != null) {
                    set(wall.getX(), wall.getY(), wall.getZ(), eye);
                }
            }
        }

        /** A handful of artery runs wandering outward across the ground from the rim. */
        private void veins() {
            int count = 6 + random.nextInt(4);
            BlockState artery = VisceraBlocks.ARTERY.get().defaultBlockState();
            for (int i = 0; i < count; i++) {
                // Jittered so the runs aren't evenly spaced.
                double a = (i + random.nextDouble() * 0.6) * Mth.TWO_PI / count;
                double r = mouth(a) + 3.5;
                double x = cx + r * Math.cos(a);
                double z = cz + r * Math.sin(a);
                double heading = a;
                int length = 7 + random.nextInt(8);
                for (int s = 0; s < length; s++) {
                    double stepX = Math.cos(heading);
                    double stepZ = Math.sin(heading);
                    x += stepX;
                    z += stepZ;
                    heading += (random.nextDouble() - 0.5) * 0.7;
                    int bx = (int) Math.floor(x);
                    int bz = (int) Math.floor(z);
                    // Axis follows the step direction.
                    Direction.Axis axis = Math.abs(stepX) > Math.abs(stepZ) ? Direction.Axis.X : Direction.Axis.Z;
                    // This is top - 2 over an open column and top + 4 outside the reach; either
                    // fails the check below and ends the run.
                    int y = surface(bx, bz);
                    // Stop where the ground leaves the surface level.
                    if (y >= top && y <= top + 1) {
                        set(bx, y, bz, artery.setValue(RotatedPillarBlock.AXIS, axis));
                    } else {
                        break;
                    }
                    if (random.nextFloat() < 0.12F) {
                        heading += (random.nextBoolean() ? 1 : -1) * 0.8; // a sharper turn
                    }
                }
            }
        }

        // --- placement helpers ------------------------------------------

        private BlockState tooth(Direction facing) {
            return VisceraBlocks.TOOTH_SPIKE.get().defaultBlockState()
                    .setValue(BlockStateProperties.FACING, facing);
        }

        /** A tooth at the given bearing and radius, only into air and only with something solid behind it. */
        private void toothAt(double a, double r, int y, Direction facing) {
            int x = cx + (int) Math.round(r * Math.cos(a));
            int z = cz + (int) Math.round(r * Math.sin(a));
            // The block behind is the one opposite the facing, so a downward tooth needs solid
            // above.
            if (isAir(x, y, z)
                    && !isAir(x - facing.getStepX(), y - facing.getStepY(), z - facing.getStepZ())) {
                set(x, y, z, tooth(facing));
            }
        }

        private void wallTooth(double a, int y, Direction in) {
            BlockPos wall = wallAt(a, y);
            if (wall == null) {
                return;
            }
            int x = wall.getX() + in.getStepX();
            int z = wall.getZ() + in.getStepZ();
            // Only into air, so a wall tooth never overwrites another decoration; the gum stud
            // replaces the wall block itself.
            if (isAir(x, y, z)) {
                // A stud of gum behind the point.
                set(wall.getX(), y, wall.getZ(), gum);
                set(x, y, z, tooth(in));
            }
        }

        /** The solid wall block facing the throat on this bearing and height, or null if none is found. */
        private BlockPos wallAt(double a, int y) {
            // inward is axis-aligned, so the walk goes along x or z, not along the bearing.
            Direction in = inward(a);
            // Start just behind the open face and walk inward to find it.
            double r = radius(mouth(a), a, y) + 1.5;
            int x = cx + (int) Math.round(r * Math.cos(a));
            int z = cz + (int) Math.round(r * Math.sin(a));
            for (int step = 0; step < 4; step++) {
                int nx = x + in.getStepX();
                int nz = z + in.getStepZ();
                if (isAir(nx, y, nz)) {
                    // Returns the last solid block before the air, and only inside the reach, so
                    // callers never edit outside it.
                    return !isAir(x, y, z) && inReach(x, z) ? new BlockPos(x, y, z) : null;
                }
                x = nx;
                z = nz;
            }
            return null;
        }

        /** The highest non-air block near the surface level, scanning down from four above it. */
        private int surface(int x, int z) {
            // The loop stops at top - 2 without testing it, so that is the lowest value returned.
            int y = top + 4;
            while (y > top - 2 && isAir(x, y, z)) {
                y--;
            }
            return y;
        }

        /** The axis-aligned direction from a point on the given bearing toward the centre. */
        private static Direction inward(double a) {
            double c = Math.cos(a);
            double s = Math.sin(a);
            // Exact diagonals go to north or south.
            if (Math.abs(c) > Math.abs(s)) {
                // A positive cosine puts the point east of centre, so the centre lies west.
                return c > 0 ? Direction.WEST : Direction.EAST;
            }
            return s > 0 ? Direction.NORTH : Direction.SOUTH;
        }

        private boolean inReach(int x, int z) {
            // This is a square bound, looser than the 23.5 circle build walks.
            return Math.abs(x - cx) <= REACH && Math.abs(z - cz) <= REACH;
        }

        private boolean isAir(int x, int y, int z) {
            // Outside the reach this reports not air, so every probe treats that ground as solid.
            return inReach(x, z) && level.getBlockState(pos.set(x, y, z)).isAir();
        }

        private void set(int x, int y, int z, BlockState state) {
            // Nothing is written below the floor or more than 8 above the mouth.
            if (inReach(x, z) && y >= bottom && y <= top + 8) {
                // UPDATE_CLIENTS sends the change without neighbour updates.
                level.setBlock(pos.set(x, y, z), state, Block.UPDATE_CLIENTS);
            }
        }

        private void clear(int x, int y, int z) {
            if (inReach(x, z) && !level.getBlockState(pos.set(x, y, z)).isAir()) {
                // Reuses pos as set by the check above; reordering these calls would write to the
                // wrong block.
                level.setBlock(pos, air, Block.UPDATE_CLIENTS);
            }
        }
    }
}
