package com.pelnovex.binding.camp;

import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.cult.Cult;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BaseCoralWallFanBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.KelpBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SeaPickleBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * A flooded prismarine shrine on the coast: a stone quay on dry land, an altar hall standing in the
 * water behind it, a prismarine idol with sea lanterns at the back of the hall, and a spruce jetty
 * running out beside it.
 */
final class DrownedShrine extends CampDesign {

    static final DrownedShrine INSTANCE = new DrownedShrine();

    private DrownedShrine() {
        super(Cult.DROWNED);
    }

    @Override
    Binding[] rings() {
        return new Binding[]{
            Bindings.SLUGGISH, Bindings.DEEP_CALLS, Bindings.GRASP, Bindings.ANCHOR, Bindings.LEADEN
        };
    }

    @Override
    int radius() {
        return SEARCH;
    }

    private static final int QUAY = 5;
    private static final int HALL = 4;
    private static final int FRONT = HALL;
    private static final int BACK = HALL * 3;
    private static final int JETTY = 6;
    /**
     * Marks a placement with no water; build compares against it, so no real water height may
     * equal this value.
     */
    private static final int DRY = Integer.MIN_VALUE;
    private static final int SEARCH = JETTY + 8;
    /** Distance over which dry ground around the site blends back to its own height. */
    private static final double BLEND = JETTY;

    /** A candidate shoreline: where dry land meets the sea, sampled around it. */
    private record Shore(double land, double sea, int landLevel, int landWorst, int water) {
    }

    /**
     * Scans the shore around (x,z) facing {@code rot}: of the landward cells, how much is dry ground,
     * and of the seaward cells how much sits under water no deeper than eight. Null if any of it is
     * off the grid, or if too few dry or wet cells were found.
     */
    @Nullable
    private static Shore shore(final CampGround g, final int x, final int z, final Rotation rot) {
        // The outer corners of the footprint in local coordinates (the quay's front corners, and
        // the hall's back corners widened to the jetty's outer column) are checked first. Sites
        // hanging off the grid are rejected before any sampling.
        for (final int[] c : new int[][]{{-QUAY, -QUAY - 4}, {QUAY, -QUAY - 4}, {-HALL, BACK + 1}, {QUAY + 2, BACK + 1}}) {
            final BlockPos p = new BlockPos(c[0], 0, c[1]).rotate(rot).offset(x, 0, z);
            if (!g.contains(p.getX(), p.getZ())) {
                return null;
            }
        }
        // The landward grid is 7 by 6 = 42 cells (every second block from x -6 to 6 and z -9 to 1)
        // and the seaward one is 5 by 5 = 25. The arrays only need to hold that many.
        final int[] land = new int[80];
        final int[] surface = new int[60];
        int nl = 0;
        int nd = 0;
        int ns = 0;
        int nw = 0;
        for (int lx = -QUAY - 1; lx <= QUAY + 1; lx += 2) {
            for (int lz = -QUAY - 4; lz <= 1; lz += 2) {
                final BlockPos p = new BlockPos(lx, 0, lz).rotate(rot).offset(x, 0, z);
                if (!g.contains(p.getX(), p.getZ())) {
                    return null;
                }
                nl++;
                // Only dry cells supply heights; nl counts every cell, so land() is the dry
                // fraction.
                if (g.water(p.getX(), p.getZ()) == 0) {
                    land[nd++] = g.ground(p.getX(), p.getZ());
                }
            }
        }
        for (int lx = -HALL; lx <= HALL; lx += 2) {
            for (int lz = FRONT; lz <= BACK + 1; lz += 2) {
                final BlockPos p = new BlockPos(lx, 0, lz).rotate(rot).offset(x, 0, z);
                if (!g.contains(p.getX(), p.getZ())) {
                    return null;
                }
                ns++;
                final int d = g.water(p.getX(), p.getZ());
                // Water from 1 to 8 deep counts. Ground plus depth is the height of the water
                // surface there.
                if (d > 0 && d <= 8) {
                    surface[nw++] = g.ground(p.getX(), p.getZ()) + d;
                }
            }
        }
        // With fewer than four samples on either side, no medians are taken.
        if (nd < 4 || nw < 4) {
            return null;
        }
        final int level = median(land, nd);
        final int water = median(surface, nw);
        // The largest distance of any dry sample from the median, used to reject bumpy ground.
        int worst = 0;
        for (int i = 0; i < nd; i++) {
            worst = Math.max(worst, Math.abs(land[i] - level));
        }
        // Example: 35 of 42 landward cells dry and 20 of 25 seaward cells wet give land 0.83 and
        // sea 0.8.
        return new Shore((double) nd / nl, (double) nw / ns, level, worst, water);
    }

    @Override
    @Nullable
    Placement find(final CampGround g, final int x, final int z, final RandomSource random) {
        Placement best = null;
        double bestScore = Double.MAX_VALUE;
        // Every second block from -14 to 14 on both axes gives 225 centres, each tried with all
        // four facings.
        for (int dx = -SEARCH; dx <= SEARCH; dx += 2) {
            for (int dz = -SEARCH; dz <= SEARCH; dz += 2) {
                for (final Direction side : Direction.Plane.HORIZONTAL) {
                    final Rotation rot = facing(side);
                    final Shore s = shore(g, x + dx, z + dz, rot);
                    // Requires at least 70% dry land, at least half the sea cells wet, and no dry
                    // sample more than three from the median.
                    if (s == null || s.land() < 0.70 || s.sea() < 0.5 || s.landWorst() > 3) {
                        continue;
                    }
                    // the land must lie between the water line and four blocks above it
                    if (s.landLevel() < s.water() || s.landLevel() > s.water() + 4) {
                        continue;
                    }
                    // Lower is better, and land one above the water is ideal. Example: land 0.9,
                    // sea 0.8, land two above the water and worst 1 give 0.3 + 0.6 + 0.4 + 0.2 =
                    // 1.5.
                    final double score = 3.0 * (1 - s.land()) + 3.0 * (1 - s.sea())
                        + 0.4 * Math.abs(s.landLevel() - (s.water() + 1)) + 0.2 * s.landWorst();
                    // Strictly lower, so among equal scores the first one found in scan order
                    // wins.
                    if (score < bestScore) {
                        bestScore = score;
                        // The floor sits one above the median water surface, and the placement
                        // keeps that surface height.
                        best = new Placement(new BlockPos(x + dx, s.water() + 1, z + dz), rot, s.water());
                    }
                }
            }
        }
        return best;
    }

    @Override
    boolean inCountry(final WorldGenLevel level, final Placement at) {
        // The cult's biome out in the water, in front of the idol, counts as well.
        final BlockPos heart = at.floor().offset(new BlockPos(0, -1, BACK - HALL).rotate(at.rotation()));
        // BACK - HALL puts the sample 8 blocks in from the quay, inside the hall, one block below
        // the floor.
        return super.inCountry(level, at) || level.getBiome(heart).is(CampFeature.country(cult));
    }

    @Override
    Placement force(final CampGround g, final int x, final int z, final Direction facing,
                    final RandomSource random) {
        final Placement shore = find(g, x, z, random);
        if (shore != null) {
            return shore;
        }
        final Rotation rot = facing(facing);
        final Shore s = shore(g, x, z, rot);
        // The fallback needs only 30% wet cells, less than the search does. Off the grid the floor
        // height defaults to 64.
        if (s == null || s.sea() < 0.3) {                  // no usable shore: build it dry
            return new Placement(new BlockPos(x, g.contains(x, z) ? g.ground(x, z) : 64, z), rot, DRY);
        }
        // This skips the search's level checks, so the floor rises to the land if the land is
        // higher than one above the water.
        return new Placement(new BlockPos(x, Math.max(s.water() + 1, s.landLevel()), z), rot, s.water());
    }

    @Override
    void build(final CampGround g, final CampBuilder b, final Placement at) {
        final RandomSource random = b.random;
        final boolean wet = at.water() != DRY;
        // Example: a found placement puts the floor at water + 1, so sea is -1. A forced one with
        // water at 62 and land at 65 gets floor 65 and sea -3. Dry placements also use -1.
        final int sea = wet ? at.water() - at.floor().getY() : -1;        // water line relative to the floor
        // Order matters: the hall fills its interior with water and air up to sea + 6, so the idol
        // must come after it or its dais and body would be wiped. The weeds come last so their
        // seagrass check sees the finished blocks.
        earthworks(g, b);
        quay(g, b, sea, wet);
        hall(g, b, sea, wet);
        idol(b, sea, wet);
        jetty(g, b, sea);
        weeds(g, b, sea, wet);

        // The altar on the quay, and a few acolytes at some of the posts around it.
        final BlockPos altar = b.pos(0, 1, -3);
        altar(b, 0, 1, -3, Direction.NORTH, 0, 4, 10);
        // Two to four acolytes, placed at the four posts below.
        final int acolytes = 2 + random.nextInt(3);
        final double[][] posts = {{-4.5, 1.0, -1.5},
            {4.5, 1.0, -6.5}, {6.5, 1.0, 9.5},
            {0.5, sea, 7.5}};
        for (final int i : pick(random, posts.length, acolytes)) {
            final double[] p = posts[i];
            acolyte(b, p[0], p[1], p[2], (float) Math.toDegrees(Math.atan2(p[0], 3.0 - p[2])),
                altar);
        }
        final BlockPos site = at.floor();
        // Prunes leaves within 24 blocks of the site horizontally, from 6 below to 34 above the
        // floor.
        g.pruneLeaves(new BoundingBox(site.getX() - 24, site.getY() - 6, site.getZ() - 24,
            site.getX() + 24, site.getY() + 34, site.getZ() + 24));
    }

    /**
     * Clears the site and, on dry ground, blends the terrain around the footprint toward the floor
     * level, fading out over {@link #BLEND} blocks.
     */
    private static void earthworks(final CampGround g, final CampBuilder b) {
        final int floorY = b.floor().getY();
        final int west = -JETTY;
        // 7 reaches the jetty's outer column at JETTY + 1.
        final int east = Math.max(JETTY, JETTY + 1);            // the jetty deck meets it
        // Covers x from -12 to 13 and z from -15 to 16. The core the blend fades from is x -6 to 7
        // and z -9 to 13.
        for (int x = west - (int) BLEND; x <= east + (int) BLEND; x++) {
            for (int z = -QUAY - 4 - (int) BLEND; z <= BACK + 4; z++) {
                final BlockPos c = b.pos(x, 0, z);
                if (!g.contains(c.getX(), c.getZ())) {
                    continue;
                }
                g.clear(c.getX(), c.getZ());
                // Every cell is cleared, but only dry ones are reshaped.
                if (g.water(c.getX(), c.getZ()) > 0) {
                    continue;                                 // standing water stands
                }
                // ox and oz are how far the cell lies outside the core, and both are 0 inside it.
                // Where t is 0 the ground is set to the floor height; where t is 1 it keeps its
                // own. Example: 3 blocks out gives 3 / 6 = 0.5 before smoothing.
                final double ox = Math.max(Math.max(west - x, x - east), 0);
                final double oz = Math.max(Math.max(-QUAY - 4 - z, z - BACK - 1), 0);
                final double t = CampGround.smooth(Math.sqrt(ox * ox + oz * oz) / BLEND);
                g.shape(c.getX(), c.getZ(),
                    (int) Math.round(floorY + (g.ground(c.getX(), c.getZ()) - floorY) * t));
            }
        }
    }

    /**
     * The quay: a platform of weathered stone on the shore with steps down toward the water, fence
     * posts, barrels, two lantern posts and dead coral along its edges.
     */
    private static void quay(final CampGround g, final CampBuilder b, final int sea, final boolean wet) {
        final RandomSource random = b.random;
        for (int x = -QUAY; x <= QUAY; x++) {
            for (int z = -QUAY - 3; z <= 1; z++) {
                final boolean edge = Math.abs(x) == QUAY || z == -QUAY - 3 || z == 1;
                // Corners are always dropped, and other edge cells one time in five.
                if ((Math.abs(x) == QUAY && (z == -QUAY - 3 || z == 1))
                    || (edge && random.nextFloat() < 0.2F)) {
                    continue;                             // the shore edge crumbles; corners are shed
                }
                b.set(x, 0, z, quayStone(random));
                footing(g, b, x, z, -1);
            }
        }
        // Solid paving in the middle of the quay.
        for (int x = -HALL + 1; x <= HALL - 1; x++) {
            for (int z = -QUAY - 1; z <= 0; z++) {
                b.set(x, 0, z, quayStone(random));
            }
        }
        // Steps down toward the water.
        for (int x = -1; x <= 1; x++) {
            // With the usual sea of -1, the lower step at y -1 is waterlogged and the upper one at
            // y 0 is not.
            b.set(x, 0, 2, wetIf(stair(Blocks.MOSSY_STONE_BRICK_STAIRS, Direction.NORTH), 0 <= sea));
            footing(g, b, x, 2, -1);
            b.set(x, -1, 3, wetIf(stair(Blocks.MOSSY_STONE_BRICK_STAIRS, Direction.NORTH), -1 <= sea));
            footing(g, b, x, 3, -2);
        }
        // Two fence posts with cobweb strung between them.
        for (int y = 1; y <= 2; y++) {
            b.set(-HALL, y, 1, Blocks.SPRUCE_FENCE.defaultBlockState());
            b.set(-2, y, 1, Blocks.SPRUCE_FENCE.defaultBlockState());
            b.set(-HALL + 1, y, 1, Blocks.COBWEB.defaultBlockState());
        }
        barrels(b);
        lanternPost(b, HALL, 1);
        lanternPost(b, HALL, -QUAY - 3);
        // Dead coral scattered along the quay's edges.
        final Block[] dead = {Blocks.DEAD_BRAIN_CORAL_BLOCK, Blocks.DEAD_TUBE_CORAL_BLOCK,
            Blocks.DEAD_HORN_CORAL_BLOCK};
        final Block[] fans = {Blocks.DEAD_BRAIN_CORAL_FAN, Blocks.DEAD_TUBE_CORAL, Blocks.DEAD_HORN_CORAL_FAN,
            Blocks.DEAD_FIRE_CORAL};
        for (int i = 0; i < 7; i++) {
            // x is -5 or -4 on one side and always 4 on the other; z runs from -7 to 0.
            final int x = random.nextBoolean() ? -QUAY + random.nextInt(2) : HALL - random.nextInt(1);
            final int z = -QUAY - 2 + random.nextInt(8);
            if (Math.abs(x) <= HALL - 1 && z >= -QUAY - 1 && z <= 0) {
                continue;                            // not on the paved middle
            }
            if (random.nextFloat() < 0.35F) {
                b.soft(x, 1, z, dead[random.nextInt(dead.length)].defaultBlockState());
            } else {
                b.soft(x, 1, z, fans[random.nextInt(fans.length)].defaultBlockState()
                    .setValue(BlockStateProperties.WATERLOGGED, false));
            }
        }
        if (!wet) {
            return;                                 // no tide to hold a pickle
        }
        b.soft(-HALL, 1, -3,
            Blocks.SEA_PICKLE.defaultBlockState().setValue(SeaPickleBlock.PICKLES, 2)
                .setValue(SeaPickleBlock.WATERLOGGED, false));
    }

    private static BlockState quayStone(final RandomSource random) {
        final float roll = random.nextFloat();
        // Roughly 42% mossy bricks, 20% plain, 14% cracked, 16% prismarine bricks and 8% mossy
        // cobblestone.
        return (roll < 0.42F ? Blocks.MOSSY_STONE_BRICKS
            : roll < 0.62F ? Blocks.STONE_BRICKS
            : roll < 0.76F ? Blocks.CRACKED_STONE_BRICKS
            : roll < 0.92F ? Blocks.PRISMARINE_BRICKS
            : Blocks.MOSSY_COBBLESTONE).defaultBlockState();
    }

    /** A cobblestone footing column from {@code top} down to the ground, stopping at the first
     *  solid block in the way. */
    private static void footing(final CampGround g, final CampBuilder b, final int x, final int z,
                                final int top) {
        final BlockPos c = b.pos(x, top, z);
        if (!g.contains(c.getX(), c.getZ())) {
            return;
        }
        final int bed = g.ground(c.getX(), c.getZ());
        // This works in floor-relative y and stops one above the bed. Water and replaceable blocks
        // are overwritten; anything else solid ends the column. Example: floor 63, ground 60 and
        // top -1 fill y -1 and -2.
        for (int y = top; y > bed - b.floor().getY(); y--) {
            final BlockState was = b.get(x, y, z);
            if (!was.isAir() && was.getFluidState().isEmpty() && !was.canBeReplaced()) {
                break;
            }
            b.set(x, y, z, (b.random.nextFloat() < 0.6F ? Blocks.COBBLESTONE
                : Blocks.MOSSY_COBBLESTONE).defaultBlockState());
        }
    }

    /** Four barrels stacked in the quay's corner and, half the time, a chest beside them. */
    private static void barrels(final CampBuilder b) {
        b.barrel(-HALL, 1, -QUAY - 2, Direction.UP, loot("chests/camp_drowned_barrel"));
        b.barrel(-HALL + 1, 1, -QUAY - 2, Direction.UP, loot("chests/camp_drowned_barrel"));
        b.barrel(-HALL, 1, -QUAY - 1, Direction.EAST, loot("chests/camp_drowned_barrel"));
        b.barrel(-HALL, 2, -QUAY - 2, Direction.UP, loot("chests/camp_drowned_barrel"));
        if (b.random.nextFloat() < 0.5F) {
            b.chest(-2, 1, -QUAY - 2, Direction.SOUTH, loot("chests/camp_drowned"), false);
        }
    }

    /** A soul lantern standing on a two-high spruce fence post. */
    private static void lanternPost(final CampBuilder b, final int x, final int z) {
        b.set(x, 1, z, Blocks.SPRUCE_FENCE.defaultBlockState());
        b.set(x, 2, z, Blocks.SPRUCE_FENCE.defaultBlockState());
        b.set(x, 3, z, Blocks.SOUL_LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, false));
    }

    /**
     * The altar hall: stone walls around a floor one below the water line, lower at the back where
     * the wall tops crumble, with a doorway, a window in each side wall, a patchy slab ceiling over
     * the front, and coral, pickles, seagrass and a chest when flooded.
     */
    private static void hall(final CampGround g, final CampBuilder b, final int sea, final boolean wet) {
        final RandomSource random = b.random;
        // The floor lies one below the water line, so the water stands one block deep inside.
        final int floor = sea - 1;
        final BlockState water = Blocks.WATER.defaultBlockState();
        for (int x = -HALL; x <= HALL; x++) {
            for (int z = FRONT; z <= BACK; z++) {
                final boolean wall = Math.abs(x) == HALL || z == FRONT || z == BACK;
                final boolean corner = Math.abs(x) == HALL && (z == FRONT || z == BACK);
                final boolean deep = z > BACK - 4;
                // Front walls rise four above the water and back walls (z 9 to 12) two, with each
                // corner one higher.
                final int top = corner ? (deep ? sea + 3 : sea + 5) : (deep ? sea + 2 : sea + 4);
                footing(g, b, x, z, floor - 1);
                b.set(x, floor, z, wall ? hallStone(random, true) : floorStone(random));
                if (wall) {
                    for (int y = floor + 1; y <= top; y++) {
                        if (deep && y == top && random.nextFloat() < 0.35F) {
                            continue;                // the back walls' tops crumble
                        }
                        // Corners are always dark prismarine. Wall blocks at or below the water
                        // line use the underwater palette.
                        b.set(x, y, z, corner ? Blocks.DARK_PRISMARINE.defaultBlockState()
                            : hallStone(random, y <= sea));
                    }
                } else {
                    // Air up to sea + 6 clears the interior above the ceiling slabs at sea + 5.
                    b.set(x, sea, z, wet ? water : Blocks.AIR.defaultBlockState());
                    for (int y = sea + 1; y <= sea + 6; y++) {
                        b.air(x, y, z);
                    }
                }
            }
        }
        // The doorway, under a chiseled lintel.
        for (int x = -1; x <= 1; x++) {
            b.set(x, sea, FRONT, wet ? water : Blocks.AIR.defaultBlockState());
            for (int y = sea + 1; y <= sea + 3; y++) {
                b.air(x, y, FRONT);
            }
            // The lintel at sea + 4 matches the top of the front wall.
            b.set(x, sea + 4, FRONT, Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
        }
        // A window in each side wall.
        for (int side = -1; side <= 1; side += 2) {
            b.air(side * HALL, sea + 2, FRONT + 2);
        }
        // A patchy slab ceiling over the front of the hall.
        for (int x = -HALL + 1; x <= HALL - 1; x++) {
            for (int z = FRONT + 1; z <= FRONT + 3; z++) {
                if (random.nextFloat() < 0.35F) {
                    continue;
                }
                b.set(x, sea + 5, z, Blocks.DARK_PRISMARINE_SLAB.defaultBlockState()
                    .setValue(SlabBlock.TYPE, SlabType.BOTTOM));
            }
        }
        for (int side = -1; side <= 1; side += 2) {
            b.soft(side * (HALL - 1), sea + 4, FRONT + 1, Blocks.COBWEB.defaultBlockState());
            if (random.nextBoolean()) {
                b.soft(side * (HALL - 1), sea + 3, FRONT + 1, Blocks.COBWEB.defaultBlockState());
            }
        }
        if (!wet) {
            b.chest(HALL - 1, sea, BACK - 1, Direction.WEST, loot("chests/camp_drowned"), false);
            return;
        }
        // Coral fans along the side walls, pickles and seagrass in the water.
        final Block[] fans = {Blocks.BRAIN_CORAL_WALL_FAN, Blocks.TUBE_CORAL_WALL_FAN,
            Blocks.HORN_CORAL_WALL_FAN, Blocks.BUBBLE_CORAL_WALL_FAN};
        for (int i = 0; i < 7; i++) {
            // z runs from 5 to 11, the interior rows. side * (HALL - 1) puts the fan just inside
            // the wall at x ±4, facing away from it.
            final int z = FRONT + 1 + random.nextInt(BACK - FRONT - 1);
            final int side = random.nextBoolean() ? -1 : 1;
            b.set(side * (HALL - 1), sea, z, fans[random.nextInt(fans.length)].defaultBlockState()
                .setValue(BaseCoralWallFanBlock.FACING, side < 0 ? Direction.EAST : Direction.WEST)
                .setValue(BlockStateProperties.WATERLOGGED, true));
        }
        for (int i = 0; i < 3; i++) {
            b.set(random.nextInt(5) - 2, sea, FRONT + 1 + random.nextInt(4),
                Blocks.SEA_PICKLE.defaultBlockState()
                    .setValue(SeaPickleBlock.PICKLES, 1 + random.nextInt(3))
                    .setValue(SeaPickleBlock.WATERLOGGED, true));
        }
        for (int i = 0; i < 5; i++) {
            final int x = random.nextInt(2 * HALL - 1) - HALL + 1;
            final int z = FRONT + 1 + random.nextInt(BACK - FRONT - 1);
            // Seagrass only replaces plain water, so fans and pickles already placed are kept.
            if (b.get(x, sea, z).is(Blocks.WATER)) {
                b.set(x, sea, z, Blocks.SEAGRASS.defaultBlockState());
            }
        }
        // A waterlogged chest beside the idol.
        b.chest(HALL - 1, sea, BACK - 1, Direction.WEST, loot("chests/camp_drowned"), true);
    }

    /** Wall stone, with more prismarine below the water line. */
    private static BlockState hallStone(final RandomSource random, final boolean underwater) {
        final float roll = random.nextFloat();
        // Underwater: 45% prismarine bricks, 30% mossy, 15% prismarine, 10% dark. Above water: 45%
        // mossy, 25% prismarine bricks, 15% cracked, 15% plain.
        if (underwater) {
            return (roll < 0.45F ? Blocks.PRISMARINE_BRICKS
                : roll < 0.75F ? Blocks.MOSSY_STONE_BRICKS
                : roll < 0.9F ? Blocks.PRISMARINE
                : Blocks.DARK_PRISMARINE).defaultBlockState();
        }
        return (roll < 0.45F ? Blocks.MOSSY_STONE_BRICKS
            : roll < 0.7F ? Blocks.PRISMARINE_BRICKS
            : roll < 0.85F ? Blocks.CRACKED_STONE_BRICKS
            : Blocks.STONE_BRICKS).defaultBlockState();
    }

    private static BlockState floorStone(final RandomSource random) {
        final float roll = random.nextFloat();
        // 40% prismarine bricks, 25% mossy bricks, 15% gravel and 20% sand.
        return (roll < 0.4F ? Blocks.PRISMARINE_BRICKS
            : roll < 0.65F ? Blocks.MOSSY_STONE_BRICKS
            : roll < 0.8F ? Blocks.GRAVEL : Blocks.SAND).defaultBlockState();
    }

    /**
     * The idol: a 5-wide dark prismarine dais at the back of the hall with steps in front, a
     * prismarine body with sea lanterns for eyes, an overhanging brow and prismarine-wall tentacles
     * hanging from it and rising at its sides.
     */
    private static void idol(final CampBuilder b, final int sea, final boolean wet) {
        // The dais covers x -2 to 2 and z 9 to 11 at the water line, one above the hall floor.
        final int z2 = BACK - 1;                    // the back row
        final BlockState dark = Blocks.DARK_PRISMARINE.defaultBlockState();
        final BlockState bricks = Blocks.PRISMARINE_BRICKS.defaultBlockState();
        final BlockState rough = Blocks.PRISMARINE.defaultBlockState();
        final BlockState tentacle = Blocks.PRISMARINE_WALL.defaultBlockState();
        for (int x = -2; x <= 2; x++) {
            for (int z = BACK - 3; z <= z2; z++) {
                b.set(x, sea, z, dark);
            }
        }
        // The dais steps down toward the worshippers.
        for (int x = -1; x <= 1; x++) {
            // The step at z 8 sits at the water line, so it is waterlogged when flooded.
            b.set(x, sea, BACK - 4, wetIf(stair(Blocks.DARK_PRISMARINE_STAIRS, Direction.SOUTH), wet));
        }
        // The idol's body, dark at the front and the top.
        for (int x = -1; x <= 1; x++) {
            for (int z = BACK - 3; z <= z2; z++) {
                for (int y = sea + 1; y <= sea + 3; y++) {
                    b.set(x, y, z, z == BACK - 3 ? dark : bricks);
                }
                for (int y = sea + 4; y <= sea + 6; y++) {
                    b.set(x, y, z, dark);
                }
            }
        }
        for (int side = -1; side <= 1; side += 2) {
            b.set(side * 2, sea + 1, BACK - 2, rough);
            b.set(side * 2, sea + 2, BACK - 2, rough);
            b.set(side * 2, sea + 1, BACK - 3, stair(Blocks.PRISMARINE_STAIRS, Direction.SOUTH));
        }
        // The eyes replace dark prismarine in the front row at sea + 5.
        b.set(-1, sea + 5, BACK - 3, Blocks.SEA_LANTERN.defaultBlockState());
        b.set(1, sea + 5, BACK - 3, Blocks.SEA_LANTERN.defaultBlockState());
        b.set(0, sea + 5, BACK - 3, bricks);
        // The overhanging brow, and the tentacles hanging beneath it.
        for (int x = -1; x <= 1; x++) {
            b.set(x, sea + 6, BACK - 4, Blocks.DARK_PRISMARINE_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, Direction.SOUTH).setValue(StairBlock.HALF, Half.TOP));
        }
        for (int x = -1; x <= 1; x++) {
            b.set(x, sea + 4, BACK - 4, tentacle);
            b.set(x, sea + 3, BACK - 4, tentacle);
            // The middle tentacle reaches sea + 2 half the time. The outer two always reach it,
            // and reach sea + 1 half the time.
            if (x != 0 || b.random.nextBoolean()) {
                b.set(x, sea + 2, BACK - 4, tentacle);
            }
            if (x != 0 && b.random.nextBoolean()) {
                b.set(x, sea + 1, BACK - 4, tentacle);
            }
        }
        for (int side = -1; side <= 1; side += 2) {
            for (int y = sea + 3; y <= sea + 6; y++) {
                b.set(side * 2, y, z2, tentacle);
            }
            for (int y = sea + 5; y <= sea + 7; y++) {
                b.set(side * 3, y, z2, tentacle);
            }
        }
        b.set(-1, sea + 7, BACK - 2, tentacle);
        b.set(1, sea + 7, BACK - 2, tentacle);
        b.set(0, sea + 7, z2, tentacle);
        b.set(0, sea + 8, z2, tentacle);
    }

    /** A two-wide spruce jetty beside the hall, on log posts every third block down to the bed,
     *  with a lantern near its end. */
    private static void jetty(final CampGround g, final CampBuilder b, final int sea) {
        final RandomSource random = b.random;
        for (int z = 0; z <= BACK + 1; z++) {
            // Posts stand at z 3, 6, 9 and 12, and post rows never lose a board.
            final boolean post = z % 3 == 0 && z > 1;
            for (int x = JETTY; x <= JETTY + 1; x++) {
                if (post) {
                    final BlockPos c = b.pos(x, 0, z);
                    final int bed = g.contains(c.getX(), c.getZ())
                        ? g.ground(c.getX(), c.getZ()) - b.floor().getY() : sea - 1;
                    for (int y = -1; y > bed; y--) {
                        b.set(x, y, z, Blocks.SPRUCE_LOG.defaultBlockState());
                    }
                } else if (random.nextFloat() < 0.1F) {
                    continue;                          // a rotted board, open to the tide
                }
                // A top slab keeps the board's upper face level with the planks.
                b.set(x, 0, z, random.nextFloat() < 0.2F
                    ? Blocks.SPRUCE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP)
                    : Blocks.SPRUCE_PLANKS.defaultBlockState());
            }
            if (post) {
                b.set(JETTY + 1, 1, z, Blocks.SPRUCE_FENCE.defaultBlockState());
            }
        }
        // z 12 is a post row, so the lantern stands on its fence; the cobweb at z 6 rests on one
        // the same way.
        b.set(JETTY + 1, 2, BACK, Blocks.SOUL_LANTERN.defaultBlockState()
            .setValue(LanternBlock.HANGING, false));
        b.soft(JETTY + 1, 2, JETTY, Blocks.COBWEB.defaultBlockState());
    }

    /** Kelp and seagrass in the water around the hall, keeping clear of the hall, the jetty and
     *  the steps. */
    private static void weeds(final CampGround g, final CampBuilder b, final int sea, final boolean wet) {
        if (!wet) {
            return;
        }
        final RandomSource random = b.random;
        // Covers x -10 to 11 and z 2 to 18 around the hall.
        for (int x = -HALL - 6; x <= JETTY + 5; x++) {
            for (int z = FRONT - 2; z <= BACK + 6; z++) {
                if (Math.abs(x) <= HALL && z >= FRONT && z <= BACK) {
                    continue;                          // the hall keeps its own water
                }
                if (x >= JETTY && x <= JETTY + 1) {
                    continue;                          // the jetty stands alone
                }
                // Keeps x -1 to 1 clear, from the steps at z 2 and 3 through the doorway at z 4.
                if (Math.abs(x) <= 1 && z <= FRONT) {
                    continue;                          // the steps and doorway stay clear
                }
                final BlockPos c = b.pos(x, 0, z);
                if (!g.contains(c.getX(), c.getZ())) {
                    continue;
                }
                final int depth = g.water(c.getX(), c.getZ());
                if (depth == 0) {
                    continue;
                }
                final int bed = g.ground(c.getX(), c.getZ()) - b.floor().getY();
                final float roll = random.nextFloat();
                // Kelp needs water at least 3 deep. Otherwise seagrass grows where the roll is
                // under 0.30 and the cell above the bed is water: about 16% of cells in deep water
                // and 30% in shallow water.
                if (depth >= 3 && roll < 0.14F) {
                    // Example: depth 4 gives kelp 1 to 3 tall. The top block gets age 20 to 24.
                    final int height = 1 + random.nextInt(depth - 1);   // below the surface, or it dries
                    for (int y = 1; y <= height; y++) {
                        b.set(x, bed + y, z, y == height
                            ? Blocks.KELP.defaultBlockState().setValue(KelpBlock.AGE, 20 + random.nextInt(5))
                            : Blocks.KELP_PLANT.defaultBlockState());
                    }
                } else if (roll < 0.30F && b.get(x, bed + 1, z).is(Blocks.WATER)) {
                    b.set(x, bed + 1, z, Blocks.SEAGRASS.defaultBlockState());
                }
            }
        }
    }

    private static BlockState stair(final Block block, final Direction facing) {
        return block.defaultBlockState().setValue(StairBlock.FACING, facing)
            .setValue(StairBlock.HALF, Half.BOTTOM);
    }

    private static BlockState wetIf(final BlockState state, final boolean wet) {
        return state.setValue(BlockStateProperties.WATERLOGGED, wet);
    }
}
