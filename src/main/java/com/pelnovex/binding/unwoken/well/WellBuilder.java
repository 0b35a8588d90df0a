package com.pelnovex.binding.unwoken.well;

import com.pelnovex.binding.unwoken.UnwokenEntities;
import com.pelnovex.binding.unwoken.UnwokenEntity;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BellAttachType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Writes the whole well: the terrain around it, the shaft, the cells, the stair and the surface,
 * with the residents to match. The geometry comes from {@code WellLayout}.
 *
 * <p>{@code live} separates writing into fresh chunks during generation from writing into
 * already loaded chunks.
 */
public final class WellBuilder {

    public static final int BUILT = 2;

    public static final ResourceKey<LootTable> CHEST_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("binding", "chests/well_of_the_unwoken"));

    private static final BlockState LINING = Blocks.POLISHED_DIORITE.defaultBlockState();
    private static final BlockState BAND = Blocks.BONE_BLOCK.defaultBlockState()
            .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
    private static final BlockState BONE_FLAT = Blocks.BONE_BLOCK.defaultBlockState();
    private static final BlockState TREAD = Blocks.POLISHED_DIORITE.defaultBlockState();
    private static final BlockState TREAD_SLAB = Blocks.POLISHED_DIORITE_SLAB.defaultBlockState()
            .setValue(SlabBlock.TYPE, SlabType.BOTTOM);
    private static final BlockState PIPE = Blocks.WAXED_OXIDIZED_CUT_COPPER.defaultBlockState();
    private static final BlockState BRASS = Blocks.WAXED_EXPOSED_CUT_COPPER.defaultBlockState();
    private static final BlockState BRASS_STAIRS = Blocks.WAXED_EXPOSED_CUT_COPPER_STAIRS.defaultBlockState();
    private static final BlockState BRASS_SLAB = Blocks.WAXED_EXPOSED_CUT_COPPER_SLAB.defaultBlockState()
            .setValue(SlabBlock.TYPE, SlabType.BOTTOM);

    /** The eye seen from above, annular from the perimeter to the limbus. */
    private static final BlockState SCLERA = Blocks.CALCITE.defaultBlockState();
    private static final BlockState IRIS_A = Blocks.POLISHED_ANDESITE.defaultBlockState();
    private static final BlockState IRIS_B = Blocks.SMOOTH_STONE.defaultBlockState();
    private static final BlockState LIMBUS = Blocks.POLISHED_DEEPSLATE.defaultBlockState();

    /** Dressed stone for the pillars and the broken walls. */
    private static final BlockState PILLAR_WALL = Blocks.DIORITE_WALL.defaultBlockState();
    private static final BlockState PILLAR_STAIRS = Blocks.POLISHED_DIORITE_STAIRS.defaultBlockState();
    private static final BlockState PILLAR_SLAB = Blocks.POLISHED_DIORITE_SLAB.defaultBlockState()
            .setValue(SlabBlock.TYPE, SlabType.BOTTOM);

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /** The rim of the fully levelled terrain, against the paving. */
    private static final double PAD = 15.0;
    /** The rim of the shaping: beyond it the biome keeps its own slope. */
    private static final double BLEND = 20.0;

    private static final int HEADROOM = 16;

    private final WorldGenLevel level;
    private final RandomSource random;
    private final boolean live;

    private final BlockPos mouth;
    private final int ax, ay, az;
    private final BoundingBox window;

    private final List<BlockPos> reshape = new ArrayList<>();
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    private int blocks;
    private int sleepers;

    public WellBuilder(WorldGenLevel level, RandomSource random, boolean live, BlockPos mouth, BoundingBox window) {
        this.level = level;
        this.random = random;
        this.live = live;
        // immutable() keeps a mutable position passed in from moving the well later.
        this.mouth = mouth.immutable();
        this.ax = mouth.getX();
        this.ay = mouth.getY();
        this.az = mouth.getZ();
        this.window = window;
    }

    public int blocks() {
        return blocks;
    }

    public int sleepers() {
        return sleepers;
    }

    /** Writes the whole well, terrain first and residents last. */
    public void build(WellGround ground) {
        // Later steps overwrite earlier ones where they overlap, so this order decides which block
        // stays. The paving covers the levelled ground, the cells cut into the lining, and the
        // sconces replace lining and clear the block above. Residents come last, into rooms
        // already carved.
        level(ground);
        shaft();
        lining();
        pipes();
        // Twelve cells, at quarter turns 2 to 13; residents() walks the same range.
        for (int q = 2; q <= 13; q++) {
            cell(q);
        }
        stair();
        floor();
        arch();
        paving();
        sconces();
        belfries();
        brokenWalls();
        candles();
        residents();
    }

    // --- the level ---------------------------------------------------------------------------

    /** The cut-and-fill: shape the ground into the disc, clear what stood in its way. */
    private void level(WellGround ground) {
        int pave = ay - 1;
        int reach = (int) Math.ceil(BLEND);

        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                double r = WellLayout.radius(dx, dz);
                if (r > BLEND) {
                    continue;
                }
                int x = ax + dx;
                int z = az + dz;
                if (!ground.contains(x, z) || !inWindow(x, z)) {
                    continue;
                }

                int g = ground.ground(x, z);
                // w is 1 inside the pad and eases to 0 at the blend rim. For example, at r = 17.5,
                // t = (17.5 - 15) / 5 = 0.5 and w = 0.5; ground at 70 with the paving at 63 gives
                // round(70 - 3.5) = round(66.5) = 67.
                double w = r <= PAD ? 1.0 : 1.0 - smooth((r - PAD) / (BLEND - PAD));
                int target = (int) Math.round(g + (pave - g) * w);

                BlockState top = ground.top(x, z);
                BlockState under = ground.under(x, z);
                // Snow is not taken as the biome's ground.
                if (!WellGround.isGround(top) || top.is(Blocks.SNOW_BLOCK)) {
                    top = Blocks.GRASS_BLOCK.defaultBlockState();
                }
                if (!WellGround.isGround(under)) {
                    under = Blocks.DIRT.defaultBlockState();
                }

                // The fill only runs where the target lies above the ground. When cutting, the
                // start is already the target and the loop is empty. Inside the pad the fill is
                // lining, outside it the biome's under-block.
                for (int y = Math.min(g + 1, target); y < target; y++) {
                    put(x, y, z, r <= PAD ? LINING : under);
                }
                // The top block is laid only beyond 14.5, where the paving stops. Inside that, the
                // paving takes its place at the same height, ay - 1.
                if (r > PAD - 0.5) {
                    put(x, target, z, top);
                }

                // The clearing runs past where the ground now ends, higher when live. Inside the
                // pad everything goes; outside it only ground, logs, leaves and replaceable blocks.
                int clearTop = Math.max(g, target) + (live ? 34 : 2) + (r <= PAD ? HEADROOM : 0);
                // Inside the pad the clearing starts at the mouth's level, one above target, and
                // reaches HEADROOM higher. Live, that is 34 + 16 = 50 blocks above the higher of
                // ground and target.
                for (int y = target + 1; y <= clearTop; y++) {
                    BlockState s = level.getBlockState(cursor.set(x, y, z));
                    // && binds tighter than ||. Air is always skipped, and outside the pad so is
                    // anything that isn't ground, logs, leaves or replaceable.
                    if (s.isAir() || r > PAD && !(WellGround.isGround(s)
                            || s.is(BlockTags.LOGS) || s.is(BlockTags.LEAVES) || s.canBeReplaced())) {
                        continue;
                    }
                    put(x, y, z, AIR);
                }
            }
        }
    }

    /**
     * Smoothstep, 3t^2 - 2t^3 with t clamped to [0, 1]: 0 gives 0, 0.5 gives 0.5 and 1 gives 1.
     * Its slope is zero at both ends, so the shaped ground meets the pad and the untouched slope
     * without a crease.
     */
    private static double smooth(double t) {
        t = Mth.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    // --- shaft, lining, pipes ----------------------------------------------------------------

    /** From one block above the mouth to forty below it, everything inside the shaft is carved to air. */
    private void shaft() {
        // The shaft is carved within radius 8 from ay - 40 to ay + 1. The floor is laid at -41,
        // and the lining's solid bottom at -42 below it.
        int top = ay + 1;
        int bottom = ay - 40;
        for (int dx = -8; dx <= 8; dx++) {
            for (int dz = -8; dz <= 8; dz++) {
                if (WellLayout.radius(dx, dz) >= 8.0) {
                    continue;
                }
                for (int y = bottom; y <= top; y++) {
                    set(dx, y - ay, dz, AIR);
                }
            }
        }
    }

    /**
     * A ring from radius 8 up to 10.6 around the shaft, from dy -42 to -2. Bone bands fall on the
     * inner ring (r < 9) where dy is a multiple of 5: -5, -10, ... -40. floorMod keeps that true
     * for negative dy.
     */
    private void lining() {
        int bottom = -42;
        for (int dx = -11; dx <= 11; dx++) {
            for (int dz = -11; dz <= 11; dz++) {
                double r = WellLayout.radius(dx, dz);
                if (r < 8.0 || r >= 10.6) {
                    continue;
                }
                for (int dy = bottom; dy <= -2; dy++) {
                    set(dx, dy, dz, Math.floorMod(dy, 5) == 0 && r < 9.0 ? BAND : LINING);
                }
            }
        }
        // The solid bottom under the shaft.
        for (int dx = -8; dx <= 8; dx++) {
            for (int dz = -8; dz <= 8; dz++) {
                if (WellLayout.radius(dx, dz) < 8.0) {
                    set(dx, bottom, dz, LINING);
                }
            }
        }
    }

    /** Four copper pipes down the shaft, one per quarter turn. */
    private void pipes() {
        for (int i = 0; i < 4; i++) {
            int[] at = WellLayout.turn(6, -6, i);
            for (int dy = -41; dy <= -2; dy++) {
                set(at[0], dy, at[1], PIPE);
            }
        }
    }

    // --- the cells ---------------------------------------------------------------------------

    /** A three-by-three cell, three high, cut into the lining beside the landing of quarter turn q. */
    private void cell(int q) {
        // turns = q & 3, so q and q + 4 open toward the same side at different depths.
        int floor = -WellLayout.landingDepth(q);
        int turns = q & 3;

        // Solid stone around the cell, air inside it.
        for (int u = -2; u <= 4; u++) {
            for (int v = 0; v <= 4; v++) {
                for (int y = -2; y <= 4; y++) {
                    // In the local frame before turning, u runs sideways, v goes outward into the
                    // lining from z = -8, and y rises from the cell's floor. The room is 0 to 2 on
                    // each axis. The shell reaches two blocks beyond it to each side, above, below
                    // and behind, and every shell position that isn't the room becomes lining.
                    boolean room = u >= 0 && u <= 2 && v <= 2 && y >= 0 && y <= 2;
                    int[] at = WellLayout.turn(u, -8 - v, turns);
                    if (room) {
                        set(at[0], floor + y, at[1], AIR);
                    } else if (v >= 0 && (v != 0 || y < 0 || y > 2 || u < 0 || u > 2)) {
                        set(at[0], floor + y, at[1], LINING);
                    }
                }
            }
        }
        // The cell's floor, bone along the back row.
        for (int u = 0; u <= 2; u++) {
            for (int v = 0; v <= 2; v++) {
                // Written after the shell, this replaces the shell's layer under the room. v == 2
                // is the back row.
                int[] at = WellLayout.turn(u, -8 - v, turns);
                set(at[0], floor - 1, at[1], v == 2 ? BONE_FLAT : LINING);
            }
        }

        Direction out = WellLayout.cellFacing(q).getOpposite();
        Direction along = WellLayout.cellFacing(q).getClockWise();

        // The carpet bed, and a chest or candles in the far corner.
        int[] bed0 = WellLayout.turn(0, -9, turns);
        int[] bed1 = WellLayout.turn(0, -10, turns);
        set(bed0[0], floor, bed0[1], Blocks.WHITE_CARPET.defaultBlockState());
        set(bed1[0], floor, bed1[1], Blocks.WHITE_CARPET.defaultBlockState());
        // Only cells 6 and 11 get a chest, in the back corner (u = 2, v = 2), with two candles at
        // the front of that column. The others get one to three candles in the corner instead.
        int[] corner = WellLayout.turn(2, -10, turns);
        boolean chest = q == 6 || q == 11;
        if (chest) {
            set(corner[0], floor, corner[1], Blocks.CHEST.defaultBlockState()
                    .setValue(ChestBlock.FACING, out));
            BlockPos pos = pos(corner[0], floor, corner[1]);
            // The loot table is set only when the chest itself falls inside the window. Otherwise
            // put dropped the chest and there is no block entity to take the table.
            if (window.isInside(pos)) {
                RandomizableContainer.setBlockEntityLootTable(level, random, pos, CHEST_LOOT);
            }
            int[] candle = WellLayout.turn(2, -8, turns);
            set(candle[0], floor, candle[1], candle(2));
        } else {
            set(corner[0], floor, corner[1], candle(1 + random.nextInt(3)));
        }
        // A hanging lantern over the bed and a bell at the front.
        int[] lamp = WellLayout.turn(1, -10, turns);
        set(lamp[0], floor + 2, lamp[1], Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        // Both hang at floor + 2, the top of the room, below the shell's stone at floor + 3. The
        // lantern hangs over the back middle, and the bell at the front middle faces along the
        // wall.
        int[] bell = WellLayout.turn(1, -8, turns);
        set(bell[0], floor + 2, bell[1], Blocks.BELL.defaultBlockState()
                .setValue(BellBlock.ATTACHMENT, BellAttachType.CEILING).setValue(BellBlock.FACING, along));
    }

    /**
     * Clamped to 1..4, the range of CANDLES. setValue rejects a value outside that range, so a
     * larger count cannot throw.
     */
    private static BlockState candle(int count) {
        return Blocks.WHITE_CANDLE.defaultBlockState()
                .setValue(CandleBlock.CANDLES, Mth.clamp(count, 1, 4))
                .setValue(CandleBlock.LIT, true);
    }

    // --- the stair ---------------------------------------------------------------------------

    /**
     * The spiral stair, four turns down the shaft between radius 5 and 8. The inner curb stands
     * above the treads.
     */
    private void stair() {
        // Each column between radius 5 and 8 is visited once per turn, with phi = theta + 360 *
        // turn, so one column can carry up to four steps at different depths. Outer columns get a
        // tread with a block under it: a bottom slab on a half step, a full block on a whole one,
        // bone on landings. On either kind of step the curb's top stands 1.5 above the tread's
        // surface.
        for (int dx = -8; dx <= 8; dx++) {
            for (int dz = -8; dz <= 8; dz++) {
                double r = WellLayout.radius(dx, dz);
                if (r < 5.0 || r >= 8.0) {
                    continue;
                }
                boolean curb = r < 6.0;
                double theta = WellLayout.angleOf(dx, dz);
                for (int turn = 0; turn < 4; turn++) {
                    double phi = theta + 360.0 * turn;
                    // 1440 is four full turns, the end of the stair.
                    if (phi > 1440) {
                        continue;
                    }
                    double d = WellLayout.depthAt(phi);
                    boolean half = d != Math.floor(d);
                    int k = (int) Math.floor(d);
                    // The first quarter of every quarter turn is a landing.
                    boolean landing = phi / 90.0 - Math.floor(phi / 90.0) <= 0.25;
                    if (curb) {
                        // raiseCurb uses the same 38.5 limit and the same curb shape, so the two
                        // must change together.
                        if (d <= 38.5) {
                            set(dx, -k - 1, dz, TREAD);
                            set(dx, -k, dz, TREAD);
                            if (half) {
                                set(dx, -k - 2, dz, TREAD);
                            } else {
                                set(dx, -k + 1, dz, TREAD_SLAB);
                            }
                        }
                    } else if (half) {
                        set(dx, -k - 1, dz, TREAD_SLAB);
                        set(dx, -k - 2, dz, TREAD);
                    } else {
                        set(dx, -k - 1, dz, landing ? BONE_FLAT : TREAD);
                        set(dx, -k - 2, dz, TREAD);
                    }
                }
            }
        }
    }

    /**
     * Brings the curb of an already built well up to the current shape: half-step slabs become
     * full blocks, whole steps get a slab on top. Returns how many blocks changed.
     */
    public static int raiseCurb(Level level, BlockPos mouth) {
        // Walks the same columns and depths as stair(), curb only. Each change is made only where
        // the older shape is found, so a second run changes nothing: a converted slab is no longer
        // a slab, and a placed slab is not replaceable. Writes use UPDATE_CLIENTS only, without
        // neighbour updates.
        int n = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -8; dx <= 8; dx++) {
            for (int dz = -8; dz <= 8; dz++) {
                double r = WellLayout.radius(dx, dz);
                // Only the curb.
                if (r < 5.0 || r >= 6.0) {
                    continue;
                }
                double theta = WellLayout.angleOf(dx, dz);
                for (int turn = 0; turn < 4; turn++) {
                    double phi = theta + 360.0 * turn;
                    if (phi > 1440 || WellLayout.depthAt(phi) > 38.5) {
                        continue;
                    }
                    double d = WellLayout.depthAt(phi);
                    int k = (int) Math.floor(d);
                    if (d != Math.floor(d)) {
                        // A bottom slab on stone becomes a full block.
                        p.set(mouth.getX() + dx, mouth.getY() - k, mouth.getZ() + dz);
                        BlockState s = level.getBlockState(p);
                        if (s.is(Blocks.POLISHED_DIORITE_SLAB) && s.getValue(SlabBlock.TYPE) == SlabType.BOTTOM
                                && level.getBlockState(p.below()).is(Blocks.POLISHED_DIORITE)) {
                            level.setBlock(p, TREAD, Block.UPDATE_CLIENTS);
                            n++;
                        }
                    } else {
                        // A slab goes onto the stone where the space above it is free.
                        p.set(mouth.getX() + dx, mouth.getY() - k + 1, mouth.getZ() + dz);
                        if (level.getBlockState(p).canBeReplaced()
                                && level.getBlockState(p.below()).is(Blocks.POLISHED_DIORITE)) {
                            level.setBlock(p, TREAD_SLAB, Block.UPDATE_CLIENTS);
                            n++;
                        }
                    }
                }
            }
        }
        return n;
    }

    // --- the landing --------------------------------------------------------------------------

    /** Lanterns along the stair, three per quarter turn, and two on the mouth ring. */
    private void sconces() {
        // Sixteen quarter turns cover the stair's four turns. Only the 10 degree lantern passes
        // off / 90 < 0.2 (0.11; 30 gives 0.33). So where a cell opens, only that one moves, to 7
        // degrees before the quarter turn starts.
        for (int q = 0; q < 16; q++) {
            for (double off : SCONCES) {
                double phi = 90.0 * q + off;
                if (WellLayout.hasCell(q) && off / 90.0 < 0.2) {
                    // Moved off the landing where a cell opens.
                    phi = 90.0 * q - 7;
                }
                sconce(phi);
            }
        }
        for (double a : new double[]{30.0, 346.0}) {
            double t = Math.toRadians(a);
            set((int) Math.round(8.5 * Math.sin(t)), 1,
                    (int) Math.round(-8.5 * Math.cos(t)),
                    Blocks.LANTERN.defaultBlockState());
        }
    }

    /** Angles of the lanterns within each quarter turn. */
    private static final double[] SCONCES = {10.0, 30.0, 60.0};

    private void sconce(double phi) {
        // y is one above the negated depth rounded up: depth 3.0 gives -2, depth 3.5 gives -3. The
        // 0.01 keeps a depth a hair above a whole number from rounding a block deeper. Depths up
        // to 1.01 give y >= 0 and count as the surface.
        int y = -(int) Math.ceil(WellLayout.depthAt(phi) - 0.01) + 1;
        double theta = Math.toRadians(phi);
        if (y >= 0) {
            // At the surface the lantern stands on the rim, except near the north.
            double a = Mth.positiveModulo(phi, 360);
            if (a >= 345 || a <= 26) {
                return;
            }
            set((int) Math.round(9.2 * Math.sin(theta)), 0,
                    (int) Math.round(-9.2 * Math.cos(theta)),
                    Blocks.LANTERN.defaultBlockState());
            return;
        }
        // Below the surface the lantern goes on the lining cell at the shaft's edge nearest the angle.
        int bx = 0;
        int bz = 0;
        double best = Double.MAX_VALUE;
        for (int dx = -9; dx <= 9; dx++) {
            for (int dz = -9; dz <= 9; dz++) {
                double r = WellLayout.radius(dx, dz);
                if (r < 8.0 || r >= 9.2) {
                    continue;
                }
                // Only cells next to the open shaft.
                if (!(WellLayout.radius(dx + 1, dz) < 8.0 || WellLayout.radius(dx - 1, dz) < 8.0
                        || WellLayout.radius(dx, dz + 1) < 8.0 || WellLayout.radius(dx, dz - 1) < 8.0)) {
                    continue;
                }
                // wrapDegrees folds the difference into -180..180, so 359 and 1 count as 2 degrees
                // apart. Because the test is strict, a tie keeps the first cell scanned.
                double d = Math.abs(Mth.wrapDegrees(WellLayout.angleOf(dx, dz) - phi));
                if (d < best) {
                    best = d;
                    bx = dx;
                    bz = dz;
                }
            }
        }
        set(bx, y, bz, Blocks.LANTERN.defaultBlockState());
        // Keep the block above it clear.
        set(bx, y + 1, bz, AIR);
    }

    private void floor() {
        int y = -41;
        for (int dx = -8; dx <= 8; dx++) {
            for (int dz = -8; dz <= 8; dz++) {
                double r = WellLayout.radius(dx, dz);
                if (r >= 8.0) {
                    continue;
                }
                // Bone at the centre, an andesite ring around it, and a spoked ring further out.
                double a = WellLayout.angleOf(dx, dz);
                // For non-negative angles, this is the distance to the nearest multiple of 45
                // degrees. Spokes are the parts of the 5 to 5.9 ring within 4.5 degrees of one,
                // eight in all.
                boolean spoke = Math.abs((a + 22.5) % 45.0 - 22.5) < 4.5;
                BlockState block = r < 1.6 ? BONE_FLAT
                        : r < 2.6 ? IRIS_A
                        : r >= 5.0 && r < 5.9 ? (spoke ? BONE_FLAT : IRIS_A)
                        : LINING;
                set(dx, y, dz, block);
            }
        }
        // Eight lanterns around the floor.
        for (int i = 0; i < 8; i++) {
            // The lanterns at 22.5 + 45 * i degrees fall midway between the spokes, at radius 6.6
            // on the layer above the floor.
            double a = Math.toRadians(22.5 + 45 * i);
            set((int) Math.round(6.6 * Math.sin(a)), -40,
                    (int) Math.round(-6.6 * Math.cos(a)),
                    Blocks.LANTERN.defaultBlockState());
        }
        // Four more close to the centre.
        for (int i = 0; i < 4; i++) {
            int[] at = WellLayout.turn(2, -2, i);
            set(at[0], -40, at[1], Blocks.LANTERN.defaultBlockState());
        }
    }

    // --- the arch ----------------------------------------------------------------------------

    /** A copper arch across the bottom of the shaft, with the great bell hanging in its middle. */
    private void arch() {
        // The legs stand at x = ±5 from -40 to -36. The arch steps in to x = ±3 at -33, the lintel
        // spans -2..2 at -33 and the cap sits at -32. The bell's three parts fill -36 to -34 at
        // the centre, directly under the lintel.
        int f = -40; // just above the floor
        for (int side = -1; side <= 1; side += 2) {
            Direction toLeg = side > 0 ? Direction.EAST : Direction.WEST;
            for (int y = 0; y <= 4; y++) {
                set(5 * side, f + y, 0, BRASS);
            }
            // The arch stepping inward from each leg.
            set(4 * side, f + 5, 0, BRASS_STAIRS.setValue(StairBlock.FACING, toLeg).setValue(StairBlock.HALF, Half.TOP));
            set(5 * side, f + 5, 0, BRASS);
            set(4 * side, f + 6, 0, BRASS);
            set(3 * side, f + 6, 0, BRASS_STAIRS.setValue(StairBlock.FACING, toLeg).setValue(StairBlock.HALF, Half.TOP));
            set(3 * side, f + 7, 0, BRASS);
            set(5 * side, f + 6, 0, BRASS_STAIRS.setValue(StairBlock.FACING, toLeg.getOpposite()).setValue(StairBlock.HALF, Half.BOTTOM));
            set(4 * side, f + 7, 0, BRASS_STAIRS.setValue(StairBlock.FACING, toLeg.getOpposite()).setValue(StairBlock.HALF, Half.BOTTOM));
            // Slabs at the foot of each leg.
            set(5 * side, f, 1, BRASS_SLAB);
            set(5 * side, f, -1, BRASS_SLAB);
        }
        // The lintel and the cap.
        for (int x = -2; x <= 2; x++) {
            set(x, f + 7, 0, BRASS);
        }
        for (int x = -3; x <= 3; x++) {
            set(x, f + 8, 0, x == 0 ? BRASS : BRASS_SLAB);
        }
        // The great bell, its three parts stacked.
        BlockState bell = WellBlocks.GREAT_BELL.get().defaultBlockState();
        for (int part = 0; part < 3; part++) {
            set(0, f + 4 + part, 0, bell.setValue(GreatBellBlock.PART, part));
        }
    }

    // --- the paving and the walls ------------------------------------------------------------

    private void paving() {
        // Laid at y = -1, the paving height from level(), for 8 <= r <= 14.5. Outward come the
        // lining to 9, the iris to 11, the limbus to 11.9, then sclera with about one tile in five
        // lining. The iris stripes alternate every 7.5 degrees, 48 around.
        int y = -1;
        for (int dx = -15; dx <= 15; dx++) {
            for (int dz = -15; dz <= 15; dz++) {
                double r = WellLayout.radius(dx, dz);
                if (r < 8.0 || r > PAD - 0.5) {
                    continue;
                }
                double a = WellLayout.angleOf(dx, dz);
                BlockState block;
                if (r < 9) {
                    block = LINING;
                } else if (r < 11) {
                    block = (int) Math.floor(a / 7.5) % 2 == 0 ? IRIS_A : IRIS_B;
                } else if (r < 11.9) {
                    block = LIMBUS;
                } else {
                    block = random.nextInt(5) == 0 ? LINING : SCLERA;
                }
                set(dx, y, dz, block);
                // A raised rim around the shaft, open to the north.
                if (r < 9 && !(a >= 352.0) && !(a <= 26.0)) {
                    set(dx, 0, dz, LINING);
                }
            }
        }
    }

    /** Eight pillars around the paving, each carrying a bell between stair brackets. */
    private void belfries() {
        // Pillars 0, 1, 4 and 5 carry their bell frame along x, the rest along z. The brackets,
        // side stones and bell facing all follow that axis.
        for (int i = 0; i < 8; i++) {
            int[] p = WellLayout.pillar(i);
            int px = p[0];
            int pz = p[1];
            boolean alongX = i % 4 == 0 || i == 1 || i == 5;
            int ux = alongX ? 1 : 0;
            int uz = alongX ? 0 : 1;
            Direction plus = alongX ? Direction.EAST : Direction.SOUTH;
            Direction minus = plus.getOpposite();

            set(px, 0, pz, LINING);
            for (int y = 1; y <= 4; y++) {
                set(px, y, pz, PILLAR_WALL);
            }
            set(px, 5, pz, LINING);
            // Upside-down stairs as brackets on either side.
            set(px + ux, 5, pz + uz, PILLAR_STAIRS.setValue(StairBlock.FACING, minus).setValue(StairBlock.HALF, Half.TOP));
            set(px - ux, 5, pz - uz, PILLAR_STAIRS.setValue(StairBlock.FACING, plus).setValue(StairBlock.HALF, Half.TOP));
            // The bell between two stones.
            set(px + ux, 6, pz + uz, LINING);
            set(px - ux, 6, pz - uz, LINING);
            set(px, 6, pz, Blocks.BELL.defaultBlockState().setValue(BellBlock.ATTACHMENT, BellAttachType.DOUBLE_WALL)
                    .setValue(BellBlock.FACING, plus));
            set(px + ux, 7, pz + uz, PILLAR_STAIRS.setValue(StairBlock.FACING, minus).setValue(StairBlock.HALF, Half.BOTTOM));
            set(px - ux, 7, pz - uz, PILLAR_STAIRS.setValue(StairBlock.FACING, plus).setValue(StairBlock.HALF, Half.BOTTOM));
            set(px, 7, pz, LINING);
            set(px, 8, pz, PILLAR_SLAB);
        }
    }

    /**
     * Ruined walls around the edge of the paving, kept 7 degrees clear of the pillars; some are
     * one block high, some two, some missing.
     */
    private void brokenWalls() {
        for (int dx = -15; dx <= 15; dx++) {
            for (int dz = -15; dz <= 15; dz++) {
                double r = WellLayout.radius(dx, dz);
                if (r < 13.5 || r >= 14.5) {
                    continue;
                }
                double a = WellLayout.angleOf(dx, dz);
                // For non-negative angles, this is the distance to the nearest multiple of 45
                // degrees.
                double off = Math.abs((a + 22.5) % 45.0 - 22.5);
                if (off < 7) {
                    continue;
                }
                // Rolls 0-2 (30%) leave a gap, 3-7 (50%) give one block and 8-9 (20%) give two.
                // Rolls come from the shared random in scan order, after the cells' and the
                // paving's. The walls for a given seed therefore change if anything before them
                // draws differently.
                int roll = random.nextInt(10);
                if (roll < 3) {
                    continue;
                }
                set(dx, 0, dz, PILLAR_WALL);
                if (roll >= 8) {
                    set(dx, 1, dz, PILLAR_WALL);
                }
            }
        }
    }

    /** Candles by each pillar and scattered over the paving. */
    private void candles() {
        for (int i = 0; i < 8; i++) {
            int[] p = WellLayout.pillar(i);
            // Just inside the pillar, toward the shaft.
            double r = WellLayout.radius(p[0], p[1]);
            // The candle is pulled 1.6 blocks toward the centre along the pillar's radius. A
            // pillar at (10, 0) gives round(8.4) = 8.
            int cx = (int) Math.round(p[0] * (r - 1.6) / r);
            int cz = (int) Math.round(p[1] * (r - 1.6) / r);
            soft(cx, 0, cz, candle(2 + random.nextInt(2)));
        }
        // These land at radius 9.6 to 13.0. soft() skips any spot that isn't replaceable, so fewer
        // than twelve may appear.
        for (int n = 0; n < 12; n++) {
            double a = random.nextDouble() * Math.PI * 2;
            double r = 9.6 + random.nextDouble() * 3.4;
            soft((int) Math.round(Math.sin(a) * r), 0, (int) Math.round(-Math.cos(a) * r),
                    candle(1 + random.nextInt(2)));
        }
    }

    // --- the sleepers ------------------------------------------------------------------------

    /** A sleeper in each cell, a priest in every fourth and acolytes in the rest, and the bellwarden on the floor. */
    private void residents() {
        // q % 4 == 0 puts priests in cells 4, 8 and 12 and acolytes in the other nine. Each is
        // homed on its cell centre with radius 0.
        for (int q = 2; q <= 13; q++) {
            BlockPos cell = WellLayout.cellCentre(mouth, q);
            EntityType<? extends UnwokenEntity> type = q % 4 == 0
                    ? UnwokenEntities.PRIEST.get()
                    : UnwokenEntities.ACOLYTE.get();
            float yaw = WellLayout.cellFacing(q).getOpposite().toYRot();
            sleeper(type, Vec3.atBottomCenterOf(cell), yaw, cell, 0);
        }
        BlockPos floor = WellLayout.floor(mouth);
        BlockPos stand = floor.offset(3, 0, 3);
        sleeper(UnwokenEntities.BELLWARDEN.get(), Vec3.atBottomCenterOf(stand), 135, stand, 0);
    }

    private void sleeper(EntityType<? extends UnwokenEntity> type, Vec3 at, float yaw,
                         BlockPos home, int radius) {
        // A resident is added only where the block it stands in lies inside this window. A null
        // from create adds nothing and leaves sleepers unchanged. setPersistenceRequired keeps it
        // from despawning.
        BlockPos block = BlockPos.containing(at);
        if (!window.isInside(block)) {
            return;
        }
        UnwokenEntity mob = type.create(level.getLevel());
        if (mob == null) {
            return;
        }
        mob.moveTo(at.x, at.y, at.z, yaw, 0);
        mob.setYHeadRot(yaw);
        mob.setYBodyRot(yaw);
        mob.setPersistenceRequired();
        EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(block), MobSpawnType.STRUCTURE, null);
        mob.setHome(home, radius);
        mob.setWell(mouth);
        level.addFreshEntityWithPassengers(mob);
        sleepers++;
    }

    // --- writing ------------------------------------------------------------------------------

    private BlockPos pos(int dx, int dy, int dz) {
        return new BlockPos(ax + dx, ay + dy, az + dz);
    }

    private boolean inWindow(int x, int z) {
        return x >= window.minX() && x <= window.maxX()
                && z >= window.minZ() && z <= window.maxZ();
    }

    private void set(int dx, int dy, int dz, BlockState state) {
        put(ax + dx, ay + dy, az + dz, state);
    }

    /** Into replaceable space only, and only inside the window. */
    private void soft(int dx, int dy, int dz, BlockState state) {
        BlockPos pos = pos(dx, dy, dz);
        if (window.isInside(pos) && level.getBlockState(pos).canBeReplaced()) {
            put(pos.getX(), pos.getY(), pos.getZ(), state);
        }
    }

    /**
     * Every write ends here. Positions outside the window on any axis are dropped silently, so
     * each step can run over the whole well and only the part inside the window lands. Blocks are
     * set with UPDATE_CLIENTS alone, without neighbour updates, which is why walls and stairs are
     * reshaped afterwards. blocks counts every write that passes the clip, including ones a later
     * step overwrites.
     */
    private void put(int x, int y, int z, BlockState state) {
        if (x < window.minX() || x > window.maxX() || z < window.minZ() || z > window.maxZ()
                || y < window.minY() || y > window.maxY()) {
            return;
        }
        BlockPos pos = new BlockPos(x, y, z);
        level.setBlock(pos, state, Block.UPDATE_CLIENTS);
        blocks++;
        Block block = state.getBlock();
        // During generation only the bottom part of the great bell keeps a block entity.
        if (!live && block instanceof GreatBellBlock && state.getValue(GreatBellBlock.PART) != 0) {
            level.getChunk(pos).removeBlockEntity(pos);
        }
        // Walls, stairs and panes take their shape from their neighbours: live, in finish();
        // during generation, through postprocessing.
        if (block instanceof WallBlock || block instanceof StairBlock || block instanceof CrossCollisionBlock) {
            if (live) {
                reshape.add(pos);
            } else {
                level.getChunk(pos).markPosForPostprocessing(pos);
            }
        }
    }

    /**
     * After a live build, re-shapes the walls and stairs against what they stand beside, now the
     * whole well is down.
     */
    public void finish() {
        // By now every write is down, so each wall or stair reads its final neighbours. Clearing
        // the list makes a second call do nothing.
        for (BlockPos pos : reshape) {
            BlockState state = level.getBlockState(pos);
            BlockState shaped = Block.updateFromNeighbourShapes(state, level, pos);
            if (shaped != state) {
                // 18: no second round of shaping from a state that has just been shaped.
                level.setBlock(pos, shaped, 18);
            }
            // Waterlogged blocks need a tick to set their water flowing.
            if (shaped.hasProperty(BlockStateProperties.WATERLOGGED)
                    && shaped.getValue(BlockStateProperties.WATERLOGGED)) {
                level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
            }
        }
        reshape.clear();
    }

    /** The well's mouth. */
    public @Nullable BlockPos mouth() {
        return mouth;
    }

}
