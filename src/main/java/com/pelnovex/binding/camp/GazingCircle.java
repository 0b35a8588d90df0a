package com.pelnovex.binding.camp;

import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.cult.Cult;
import com.pelnovex.binding.registry.ModBlocks;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BannerPatterns;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * The Gazing Circle - the Watchful cult's camp. A ring of obsidian pillars around a
 * blackstone dais and gate, with tents set on the ring's outside.
 */
final class GazingCircle extends CampDesign {
    static final GazingCircle INSTANCE = new GazingCircle();

    private static final int LEVEL = 11;   // radius of the flattened clearing
    private static final int BLEND = LEVEL + 6;
    private static final int PILLARS = 9; // radius of the pillar ring
    private static final int TENTS = 12;
    /**
     * Lies over the dais pad (dz -7 to -4), so the gate posts stand on paving.
     */
    private static final int GATE = -6;     // local z of the gate

    private GazingCircle() {
        super(Cult.WATCHFUL);
    }

    @Override
    Binding[] rings() {
        return new Binding[]{Bindings.SHROUD, Bindings.MARKED, Bindings.LIGHTBANE};
    }

    @Override
    int radius() {
        return 15;
    }

    @Override
    @Nullable
    Placement find(CampGround g, int chunkX, int chunkZ, RandomSource random) {
        // Offsets of 2 over a radius-16 disc give at most 197 samples, so 400 is ample.
        int[] heights = new int[400];
        Placement best = null;
        double bestScore = Double.MAX_VALUE;
        // 81 candidate centres, every 2 blocks within 8 of the given position.
        for (int ox = -8; ox <= 8; ox += 2) {
            for (int oz = -8; oz <= 8; oz += 2) {
                int x = chunkX + ox;
                int z = chunkZ + oz;
                // Sample the site's ground; any water rules it out.
                int n = 0;
                boolean dry = true;
                // The outer condition stops the scan once water is seen; the inner break alone
                // would end only one row.
                for (int dx = -16; dx <= 16 && dry; dx += 2) {
                    for (int dz = -16; dz <= 16; dz += 2) {
                        if (dx * dx + dz * dz > 256 || !g.contains(x + dx, z + dz)) continue;
                        if (g.water(x + dx, z + dz) > 0) {
                            dry = false;
                            break;
                        }
                        heights[n++] = g.ground(x + dx, z + dz);
                    }
                }
                // Fewer than 40 in-area samples leaves too little of the site inside the ground
                // area to judge.
                if (!dry || n < 40) continue;
                // Score how far the ground strays from the median level.
                int level = median(heights, n);
                int innerRough = 0;
                int outerRough = 0;
                double rough = 0;
                for (int dx = -16; dx <= 16; dx += 2) {
                    for (int dz = -16; dz <= 16; dz += 2) {
                        int d2 = dx * dx + dz * dz;
                        if (d2 > 256 || !g.contains(x + dx, z + dz)) continue;
                        int dev = Math.abs(g.ground(x + dx, z + dz) - level);
                        rough += dev;
                        if (d2 <= LEVEL * LEVEL) innerRough = Math.max(innerRough, dev);
                        else outerRough = Math.max(outerRough, dev);
                    }
                }
                // The clearing must be near flat; the blend zone may be a little rougher.
                if (innerRough <= 4 && outerRough <= 5) {
                    // Mean deviation plus a quarter of the worst inner deviation. A total of 300
                    // over 200 samples with inner worst 2 scores 1.5 + 0.5 = 2.0. The lowest wins,
                    // and ties keep the earlier candidate.
                    double score = rough / n + 0.25 * innerRough;
                    if (score < bestScore) {
                        bestScore = score;
                        best = new Placement(new BlockPos(x, level, z), facing(Direction.Plane.HORIZONTAL.getRandomDirection(random)), 0);
                    }
                }
            }
        }
        return best;
    }

    @Override
    Placement force(CampGround g, int chunkX, int chunkZ, Direction facing, RandomSource random) {
        // The floor is the median ground level over the clearing.
        int[] heights = new int[(2 * LEVEL + 1) * (2 * LEVEL + 1)];
        int n = 0;
        for (int dx = -LEVEL; dx <= LEVEL; dx++) {
            for (int dz = -LEVEL; dz <= LEVEL; dz++) {
                if (dx * dx + dz * dz > LEVEL * LEVEL || !g.contains(chunkX + dx, chunkZ + dz)) continue;
                heights[n++] = g.ground(chunkX + dx, chunkZ + dz);
            }
        }
        // With no sample inside the area, the floor falls back to the ground at the centre.
        int level = n > 0 ? median(heights, n) : g.ground(chunkX, chunkZ);
        return new Placement(new BlockPos(chunkX, level, chunkZ), facing(facing), 0);
    }

    @Override
    void build(CampGround g, CampBuilder b, Placement at) {
        RandomSource random = b.random;
        BlockPos floor = at.floor();
        earthworks(g, floor);

        // Tent sites are picked first so the fallen pillars can keep clear of them.
        double[] homes = tentAngles(g, b, 2 + (random.nextFloat() < 0.5f ? 1 : 0));
        int tents = homes.length;
        // Order matters: pillars lays spokes, and spokes pave only ground this step has already
        // worn.
        wornGround(b);
        dais(b);
        gate(b);
        pillars(b, homes, tents);
        int chests = 0;
        for (int i = 0; i < tents; i++) {
            // The first tent always gets a chest, and no more than two are placed. When i == 0 the
            // roll is skipped.
            boolean chest = (i == 0 || random.nextFloat() < 0.4f) && chests < 2;
            if (chest) {
                chests++;
            }
            pavilion(g, b, homes[i], chest);
        }

        // Two to four acolytes at some of the posts, each facing the altar.
        BlockPos altar = b.pos(0, 2, 0); // the capstone at the centre
        altar(b, 0, 2, 0, Direction.SOUTH, 0, 4, GATE);
        int acolytes = 2 + random.nextInt(3);
        double[][] posts = {{-3.5, 2, 3.5}, {4.5, 2, 3.5}, {-7, 1, 1}, {7.5, 1, -1.5}};
        for (int i : pick(random, posts.length, acolytes)) {
            double[] p = posts[i];
            // The yaw is atan2(x, -z) in degrees; the post at (-3.5, 3.5) gives -135.
            acolyte(b, p[0], p[1], p[2], (float) Math.toDegrees(Math.atan2(p[0], -p[2])), altar);
        }

        // Leaves are pruned 9 blocks beyond the blend zone on every side, from 3 below the floor
        // to 36 above.
        g.pruneLeaves(new BoundingBox(floor.getX() - BLEND - 9, floor.getY() - 3, floor.getZ() - BLEND - 9,
                floor.getX() + BLEND + 9, floor.getY() + 36, floor.getZ() + BLEND + 9));
    }

    /**
     * Flatten the clearing to the site's level and blend the ground around it back
     * into the surrounding terrain.
     */
    private static void earthworks(CampGround g, BlockPos floor) {
        int mx = floor.getX();
        int my = floor.getY();
        int mz = floor.getZ();
        for (int dx = -BLEND; dx <= BLEND; dx++) {
            for (int dz = -BLEND; dz <= BLEND; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                int x = mx + dx;
                int z = mz + dz;
                if (d > BLEND + 0.5 || !g.contains(x, z)) {
                    continue;
                }
                if (d <= LEVEL + 0.5) {
                    g.shape(x, z, my);
                    g.clear(x, z);
                } else {
                    // The fraction runs from 0 at the clearing's edge (d = 11.5) to 1 at d = 17.5;
                    // d = 14.5 gives 0.5 before smoothing.
                    double t = CampGround.smooth((d - LEVEL - 0.5) / (BLEND - LEVEL));
                    g.shape(x, z, (int) Math.round(my + (g.ground(x, z) - my) * t));
                    // In the blend zone, clear runs only where hasTrunk reports one.
                    if (g.hasTrunk(x, z)) {
                        g.clear(x, z);
                    }
                }
            }
        }
    }

    /**
     * The worn ground: dirt inside the circle and along the paths becomes path, packed
     * mud or gravel; grass outside gets some tufts and alliums.
     */
    private static void wornGround(CampBuilder b) {
        RandomSource random = b.random;
        double phase = random.nextDouble() * 10;
        for (int dx = -LEVEL; dx <= LEVEL; dx++) {
            for (int dz = -LEVEL; dz <= LEVEL; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                // The threshold varies per block between 10.3 and 11.1, so the circle's edge comes
                // out ragged.
                boolean circle = d < LEVEL - 0.7 + random.nextDouble() * 0.8;
                // && binds tighter than ||, so this reads (dx == 0 && dz > 0) || dz == 0. Paths
                // run out both x directions and toward +z, never toward the gate at -z.
                boolean path = d > 5.5 && (dx == 0 && dz > 0 || dz == 0);
                BlockState at = b.get(dx, 0, dz);
                if (!circle && !path) {
                    if (at.is(Blocks.GRASS_BLOCK)) {
                        float roll = random.nextFloat();
                        if (roll < 0.18f) {
                            b.soft(dx, 1, dz, Blocks.SHORT_GRASS.defaultBlockState());
                        } else if (roll < 0.21f) {
                            b.soft(dx, 1, dz, Blocks.ALLIUM.defaultBlockState());
                        }
                    }
                    continue;
                }
                if (!at.is(BlockTags.DIRT)) continue;
                // Paths subtract 0.4, pushing them toward dirt path: patches at 0.4 with no jitter
                // gives packed mud in the circle but dirt path on a path.
                double v = patches(dx, dz, phase) + (random.nextDouble() - 0.5) * 0.4 - (path ? 0.4 : 0);
                b.set(dx, 0, dz, (v < 0.15 ? Blocks.DIRT_PATH : v < 0.62 ? Blocks.PACKED_MUD : Blocks.GRAVEL).defaultBlockState());
                if (b.get(dx, 1, dz).canBeReplaced()) {
                    b.air(dx, 1, dz);
                }
            }
        }
    }

    /**
     * A broken paved way out toward a pillar, laid over the worn ground with gaps and
     * cracked stones.
     */
    private static void spoke(CampBuilder b, double angle) {
        RandomSource random = b.random;
        double dx0 = Math.sin(angle);
        double dz0 = Math.cos(angle);
        for (double r = PILLARS - 4 + 0.5; r <= PILLARS - 1; r += 0.5) {
            int x = (int) Math.round(dx0 * r);
            int z = (int) Math.round(dz0 * r);
            double d = Math.sqrt(x * x + z * z);
            // Keeps the way between the dais rim slabs (out to 5.7) and the plinth stairs one
            // block inside the ring at 9.
            if (d < 5.9 || d > 7.8) continue;
            // Only pave over worn ground.
            BlockState at = b.get(x, 0, z);
            // Paving lands only on blocks wornGround turned to path, mud or gravel, so wornGround
            // must run before pillars, which calls this.
            if (!at.is(Blocks.DIRT_PATH) && !at.is(Blocks.PACKED_MUD) && !at.is(Blocks.GRAVEL)) continue;
            float broken = random.nextFloat();
            if (broken < 0.15f) continue; // a gap - the way is gone here
            b.set(x, 0, z, (broken < 0.3f ? Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS : Blocks.POLISHED_BLACKSTONE).defaultBlockState());
            if (b.get(x, 1, z).canBeReplaced()) {
                b.air(x, 1, z);
            }
        }
    }

    /** The sacred dais at the circle's centre, with a pad reaching to the gate side. */
    private static void dais(CampBuilder b) {
        RandomSource random = b.random;
        BlockState brick = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        BlockState cracked = Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        BlockState slab = Blocks.POLISHED_BLACKSTONE_BRICK_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM);
        // A round dais with a rectangular pad toward the gate, both rimmed with slabs.
        for (int dx = -6; dx <= 6; dx++) {
            for (int dz = -PILLARS; dz <= 6; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                boolean pad = Math.abs(dx) <= 3 && dz <= -4 && dz >= -7;
                // stepPad is a one-block border round the pad: the columns at |dx| = 4 beside it
                // and the row dz = -8 beyond it.
                boolean stepPad = !pad && (Math.abs(dx) == 4 && dz <= -4 && dz >= -7 || dz == -8 && Math.abs(dx) <= 4);
                if (d <= 4.6 || pad) {
                    BlockState s;
                    if (dx == 0 && dz == 0) {
                        s = Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState();
                    } else if (d >= 3.9 && d <= 4.6 && ((dx + dz) & 1) == 0) {
                        s = Blocks.GILDED_BLACKSTONE.defaultBlockState();
                    } else {
                        s = random.nextFloat() < 0.12f ? cracked : brick;
                    }
                    b.set(dx, 1, dz, s);
                } else if (d <= 5.7 || stepPad) {
                    // Slabs around the rim, with steps up at the south and the sides.
                    Direction facing = dz == 5 && Math.abs(dx) <= 1 ? Direction.NORTH
                            : Math.abs(dx) == 5 && Math.abs(dz) <= 1 ? (dx < 0 ? Direction.EAST : Direction.WEST) : null;
                    b.set(dx, 1, dz, facing != null ? stair(Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS, facing, Half.BOTTOM) : slab);
                }
            }
        }
        // Candles in coloured groups about the dais.
        Block[] colours = {Blocks.PURPLE_CANDLE, Blocks.BLACK_CANDLE, Blocks.WHITE_CANDLE};
        int[][] spots = {{3, 3}, {-3, 3}, {3, -3}, {-3, -3}, {3, -5}, {-3, -5}};
        for (int[] spot : spots) {
            b.candles(spot[0], 2, spot[1], colours[random.nextInt(colours.length)], 1 + random.nextInt(4));
        }
    }

    /**
     * The gate at {@link #GATE}: two obsidian posts under a lintel crowned with a
     * watching eye. The opening between the posts is left clear.
     */
    private static void gate(CampBuilder b) {
        for (int side = -2; side <= 2; side += 4) {
            for (int y = 2; y <= 6; y++) {
                b.set(side, y, GATE,
                        (y == 4 ? Blocks.CRYING_OBSIDIAN : y == 6 ? Blocks.GILDED_BLACKSTONE : Blocks.OBSIDIAN).defaultBlockState());
            }
            // A step against the outer side of each post, and a slab above it.
            b.set(side * 3 / 2, 2, GATE, stair(Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS, side < 0 ? Direction.EAST : Direction.WEST, Half.BOTTOM));
            b.set(side * 3 / 2, 7, GATE, Blocks.POLISHED_BLACKSTONE_BRICK_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM));
        }
        for (int x = -2; x <= 2; x++) {
            b.set(x, 7, GATE, (Math.abs(x) == 2 ? Blocks.CHISELED_POLISHED_BLACKSTONE : Blocks.POLISHED_BLACKSTONE_BRICKS).defaultBlockState());
        }
        b.set(-1, 8, GATE, Blocks.GILDED_BLACKSTONE.defaultBlockState());
        b.set(1, 8, GATE, Blocks.GILDED_BLACKSTONE.defaultBlockState());
        b.set(0, 8, GATE, ModBlocks.WATCHING_EYE.get().defaultBlockState());
        b.set(0, 9, GATE, Blocks.POLISHED_BLACKSTONE_BRICK_WALL.defaultBlockState());
        // The opening between the posts, cleared 3 wide and 5 high.
        for (int x = -1; x <= 1; x++) {
            for (int y = 2; y <= 6; y++) {
                b.air(x, y, GATE);
            }
        }
    }

    /**
     * The ring of pillars: obsidian columns with a pane of void glass, crowned with
     * watching eyes. One or two may lie fallen, away from the tents and the gate side,
     * and some carry a chart banner.
     */
    private static void pillars(CampBuilder b, double[] homes, int tents) {
        RandomSource random = b.random;
        int count = 8;
        // Starting 22.5 degrees off puts the eight stones between the axes the worn paths follow.
        // The jitter shifts the whole ring by up to 4 degrees, and each stone moves up to 3 more.
        // Angles use x = sin and z = cos, so 0 is +z and 90 is +x, as in tentAngles.
        double phase = 22.5 + (random.nextDouble() - 0.5) * 8;
        // One stone falls, sometimes two.
        int fallen = 1 + (random.nextFloat() < 0.4f ? 1 : 0);
        int charts = 3;
        for (int i = 0; i < count; i++) {
            double deg = phase + i * 360.0 / count + (random.nextDouble() - 0.5) * 6;
            double a = Math.toRadians(deg);
            int px = (int) Math.round(Math.sin(a) * PILLARS);
            int pz = (int) Math.round(Math.cos(a) * PILLARS);
            Direction out = cardinal(Math.sin(a), Math.cos(a));
            spoke(b, a); // a cracked way out to this stone
            boolean clear = true;
            for (int t = 0; t < tents; t++) {
                // Mth.wrapDegrees folds the difference into -180 to 180. A stone at 338 degrees
                // and a tent at -50 differ by 388, which wraps to 28, so that stone is not clear.
                clear &= Math.abs(Mth.wrapDegrees(deg - homes[t])) > 35;
            }
            // Only stones away from the gate side and off the path axis may fall.
            boolean canFall = pz > -3 && Math.abs(px) > 2;
            // Each eligible stone falls only on a coin flip, so no stone may fall even with budget
            // left.
            boolean falls = fallen > 0 && clear && canFall && random.nextFloat() < 0.5f;
            plinth(b, px, pz);
            if (falls) {
                fallen--;
                int stub = 2 + random.nextInt(2);
                for (int y = 2; y <= stub; y++) {
                    b.set(px, y, pz, (y == stub ? Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS : Blocks.OBSIDIAN).defaultBlockState());
                }
                // The stone itself, tipped over and broken along the way.
                int length = 3 + random.nextInt(2);
                // The toppled stone starts at k = 2 because the plinth stair fills k = 1. With
                // length 3 it covers k = 2 to 4, and the eye lands at k = 5.
                for (int k = 2; k <= length + 1; k++) {
                    if (k == 3 && random.nextFloat() < 0.4f) {
                        continue;
                    }
                    b.set(px + out.getStepX() * k, 1, pz + out.getStepZ() * k,
                            (random.nextFloat() < 0.3f ? Blocks.CRYING_OBSIDIAN : Blocks.OBSIDIAN).defaultBlockState());
                }
                b.set(px + out.getStepX() * (length + 2), 1, pz + out.getStepZ() * (length + 2), ModBlocks.WATCHING_EYE.get().defaultBlockState());
                continue;
            }
            // h is 6 to 8, plus one where pz < -3.
            int h = 6 + random.nextInt(3) + (pz < GATE + 3 ? 1 : 0); // taller on the gate side
            // The window always sits below the cap. h = 6 gives nextInt(1), so the window is at 3;
            // h = 9 gives 3 to 6.
            int window = 3 + random.nextInt(Math.max(1, h - 5));
            for (int y = 2; y < h; y++) {
                Block block = y == window ? ModBlocks.VOID_GLASS.get()
                        : (y + i) % 3 == 0 ? Blocks.CRYING_OBSIDIAN : Blocks.OBSIDIAN;
                b.set(px, y, pz, block.defaultBlockState());
            }
            b.set(px, h, pz, Blocks.GILDED_BLACKSTONE.defaultBlockState());
            b.set(px, h + 1, pz, ModBlocks.WATCHING_EYE.get().defaultBlockState());
            // Up to three standing pillars carry a chart banner on their inner face.
            if (charts > 0 && random.nextFloat() < 0.6f) {
                charts--;
                Direction in = out.getOpposite();
                b.wallBanner(px + in.getStepX(), h - 1, pz + in.getStepZ(), in,
                        DyeColor.BLACK, BannerPatterns.GRADIENT_UP,
                        DyeColor.PURPLE, BannerPatterns.GLOBE,
                        DyeColor.YELLOW, BannerPatterns.CIRCLE_MIDDLE,
                        DyeColor.BLACK, BannerPatterns.FLOWER,
                        DyeColor.WHITE, BannerPatterns.BORDER,
                        DyeColor.PURPLE);
            }
        }
    }

    /** A pillar's footing: a block with stairs on each side, sometimes candles at a corner. */
    private static void plinth(CampBuilder b, int px, int pz) {
        b.set(px, 1, pz, Blocks.POLISHED_BLACKSTONE.defaultBlockState());
        // Each stair faces back toward the block it surrounds.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            b.set(px + d.getStepX(), 1, pz + d.getStepZ(), stair(Blocks.POLISHED_BLACKSTONE_STAIRS, d.getOpposite(), Half.BOTTOM));
        }
        if (b.random.nextFloat() < 0.5f) {
            Direction d = Direction.Plane.HORIZONTAL.getRandomDirection(b.random);
            // d plus its clockwise neighbour is a diagonal corner, the one kind of cell around the
            // footing that the stairs leave empty.
            Direction side = d.getClockWise();
            b.candles(px + d.getStepX() + side.getStepX(), 1, pz + d.getStepZ() + side.getStepZ(), Blocks.PURPLE_CANDLE, 1 + b.random.nextInt(3));
        }
    }

    /**
     * Tent sites as local angles (south is 0 and 90 is east, like the stones'), the
     * cheapest first and at least 70 degrees apart. A site is scored over a span of
     * ring: uneven ground, water and ground outside the area all count against it.
     */
    private static double[] tentAngles(CampGround g, CampBuilder b, int count) {
        double[] candidates = {50, -50, 130, -130, 90, -90};
        double[] cost = new double[candidates.length];
        for (int i = 0; i < candidates.length; i++) {
            double a = Math.toRadians(candidates[i]);
            int n = 0;
            for (int k = -3; k <= 3; k++) {
                // Seven angular offsets of 0.07 radians (about 12 degrees either way) times radii
                // 11 to 17 give 49 samples per candidate.
                for (int r = PILLARS + 2; r <= TENTS + 5; r++) {
                    double aa = a + k * 0.07;
                    BlockPos p = b.pos((int) Math.round(Math.sin(aa) * r), 0, (int) Math.round(Math.cos(aa) * r));
                    if (!g.contains(p.getX(), p.getZ())) {
                        cost[i] += 10.0;
                        continue;
                    }
                    cost[i] += Math.abs(g.ground(p.getX(), p.getZ()) - p.getY()) + (g.water(p.getX(), p.getZ()) > 0 ? 5 : 0);
                    n++;
                }
            }
            // Samples outside the area add 10 each but are not counted in n, so they weigh more
            // than in-area samples. max(1, n) keeps a site with no sample inside from dividing by
            // zero. The small random term breaks near ties.
            cost[i] = cost[i] / Math.max(1, n) + b.random.nextDouble() * 0.3;
        }
        double[] chosen = new double[count];
        int found = 0;
        boolean[] used = new boolean[candidates.length];
        // Greedy pick: each round takes the cheapest unused angle at least 70 degrees from every
        // angle chosen so far. The loop can stop early, so fewer than count may come back.
        // Choosing 90 and then -90 leaves nothing, because 50, 130, -50 and -130 each lie 40
        // degrees from one of them.
        while (found < count) {
            int best = -1;
            for (int i = 0; i < candidates.length; i++) {
                if (used[i]) continue;
                boolean apart = true;
                for (int j = 0; j < found; j++) {
                    apart &= Math.abs(Mth.wrapDegrees(candidates[i] - chosen[j])) >= 70;
                }
                if (apart && (best < 0 || cost[i] < cost[best])) best = i;
            }
            if (best < 0) break;
            used[best] = true;
            chosen[found++] = candidates[best];
        }
        return Arrays.copyOf(chosen, found);
    }

    /** A tent at {@code angle} on the ring around the circle, with a map corner and maybe a chest. */
    private static void pavilion(CampGround g, CampBuilder b, double angle, boolean chest) {
        double a = Math.toRadians(angle);
        // For example, angle 50 puts the tent at (9, 8) facing east, since sin 50 (0.77) beats cos
        // 50 (0.64).
        int tx = (int) Math.round(Math.sin(a) * TENTS);
        int tz = (int) Math.round(Math.cos(a) * TENTS);
        Direction out = cardinal(Math.sin(a), Math.cos(a));
        CampBuilder t = b.part(tx, 0, tz, out);
        int floorY = b.floor().getY();
        // Level the tent's ground to the floor, blending out toward its edges.
        for (int u = -5; u <= 5; u++) {
            for (int f = -3; f <= 7; f++) {
                BlockPos p = t.pos(u, 0, f);
                if (!g.contains(p.getX(), p.getZ())) {
                    continue;
                }
                // edge counts how far a cell lies outside the inner footprint (|u| <= 3, f from -1
                // to 5). At 0 or less the cell is levelled; at 1 to 3 it blends by edge / 3. With
                // floor 64 and ground 70, edge 1 gives 66, and edge 3 leaves the ground unchanged.
                int edge = Math.max(Math.max(Math.abs(u) - 3, -1 - f), f - 5);
                if (edge <= 0) {
                    g.shape(p.getX(), p.getZ(), floorY);
                    g.clear(p.getX(), p.getZ());
                } else {
                    g.shape(p.getX(), p.getZ(), (int) Math.round(floorY + (g.ground(p.getX(), p.getZ()) - floorY) * edge / 3.0));
                }
            }
        }

        BlockState post = Blocks.DARK_OAK_FENCE.defaultBlockState();
        BlockState violet = Blocks.PURPLE_WOOL.defaultBlockState();
        // Floor, posts, roof.
        for (int u = -2; u <= 2; u++) {
            for (int f = 0; f <= 4; f++) {
                t.set(u, 1, f, Blocks.PURPLE_CARPET.defaultBlockState());
            }
        }
        for (int u = -2; u <= 2; u += 4) {
            for (int f = 0; f <= 4; f += 4) {
                for (int y = 1; y <= 3; y++) {
                    t.set(u, y, f, post);
                }
            }
            for (int f = 1; f <= 3; f++) {
                t.set(u, 3, f, post);
            }
        }
        for (int u = -1; u <= 1; u++) {
            t.set(u, 3, 0, post); // rails between the end posts
            t.set(u, 3, 4, post);
        }
        for (int f = 0; f <= 4; f++) {
            for (int u = -2; u <= 2; u++) {
                t.set(u, 4, f, violet);
            }
            for (int u = -1; u <= 1; u++) {
                t.set(u, 5, f, violet);
            }
            t.set(0, 6, f, Blocks.BLACK_WOOL.defaultBlockState());
        }
        // Fence finials at both gable ends.
        t.set(0, 7, 0, post);
        t.set(0, 7, 4, post);

        // Banners along both sides and the back.
        for (int f = 0; f <= 4; f++) {
            hanging(t, -3, f, Direction.WEST);
            hanging(t, 3, f, Direction.EAST);
        }
        for (int u = -2; u <= 2; u++) {
            hanging(t, u, 5, Direction.SOUTH);
        }
        // Banners across the front, leaving the middle open as a doorway.
        for (int u = -2; u <= 2; u++) {
            // u = 0 is left bare as the doorway.
            if (u != 0) {
                hanging(t, u, -1, Direction.NORTH);
            }
        }
        // Hangs at y 3, just under the wool roof at y 4.
        t.set(0, 3, 2, Blocks.SOUL_LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));

        // The back of the tent: a black wool wall, a cartography table, a lectern,
        // candles and framed maps.
        for (int u = -1; u <= 1; u++) {
            for (int y = 1; y <= 2; y++) {
                t.set(u, y, 4, Blocks.BLACK_WOOL.defaultBlockState());
            }
        }
        t.set(-1, 1, 3, Blocks.CARTOGRAPHY_TABLE.defaultBlockState());
        t.candles(-1, 2, 3, Blocks.PURPLE_CANDLE, 2 + b.random.nextInt(2));
        t.set(1, 1, 3, Blocks.LECTERN.defaultBlockState().setValue(LecternBlock.FACING, Direction.NORTH));
        t.itemFrame(0, 2, 3, Direction.NORTH, new ItemStack(Items.FILLED_MAP), false);
        t.itemFrame(1, 2, 3, Direction.NORTH, new ItemStack(Items.FILLED_MAP), false);
        if (chest) {
            t.chest(-2, 1, 2, Direction.EAST, loot("chests/camp_watchful"), false);
        } else {
            t.candles(-2, 1, 2, Blocks.BLACK_CANDLE, 1 + b.random.nextInt(3));
        }
    }

    private static void hanging(CampBuilder t, int u, int f, Direction facing) {
        t.wallBanner(u, 3, f, facing, DyeColor.PURPLE, BannerPatterns.RHOMBUS_MIDDLE,
                DyeColor.YELLOW, BannerPatterns.CIRCLE_MIDDLE,
                DyeColor.BLACK, BannerPatterns.TRIANGLES_BOTTOM,
                DyeColor.BLACK, BannerPatterns.STRIPE_TOP,
                DyeColor.BLACK);
    }

    private static Direction cardinal(double dx, double dz) {
        // When |dx| equals |dz|, the z axis wins.
        return Math.abs(dx) > Math.abs(dz) ? (dx > 0 ? Direction.EAST : Direction.WEST) : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
    }

    private static BlockState stair(Block block, Direction facing, Half half) {
        return block.defaultBlockState().setValue(StairBlock.FACING, facing).setValue(StairBlock.HALF, half);
    }

}
