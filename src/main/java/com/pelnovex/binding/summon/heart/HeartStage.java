package com.pelnovex.binding.summon.heart;

import com.pelnovex.binding.viscera.flesh.VisceraBlocks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * The heart altar's structure: a ring of ribs around the altar over a floor of flesh crossed by arteries.
 * Offsets are relative to the altar.
 */
public final class HeartStage {

    private HeartStage() {
    }

    /** Distance of the ribs and the floor's edge from the altar. */
    public static final int REACH = 4;
    /** Squared radius of the floor disc. */
    private static final int FLOOR_R2 = 18;
    /** Horizontal radius counted as inside the structure. */
    public static final double INSIDE = 3.5;
    /** Half-width and height of the column above the altar that must be clear. */
    public static final int AIR_HALF = 1;
    public static final int AIR_HIGH = 4;

    /**
     * Order matters: index 0 is north, then clockwise in eighth turns, as ribToward relies on.
     */
    public static final List<BlockPos> RIBS = List.of(
            new BlockPos(0, 0, -4),
            new BlockPos(3, 0, -3),
            new BlockPos(4, 0, 0),
            new BlockPos(3, 0, 3),
            new BlockPos(0, 0, 4),
            new BlockPos(-3, 0, 3),
            new BlockPos(-4, 0, 0),
            new BlockPos(-3, 0, -3));

    /** Artery lines below the floor, running out from under the altar along the four spokes. */
    public static final List<BlockPos> ARTERIES;
    /** The rest of the floor disc below the altar's level. */
    public static final List<BlockPos> FLESH;

    /** The four spoke directions. */
    public static final List<Direction> LINES = List.of(
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);

    static {
        List<BlockPos> arteries = new ArrayList<>();
        List<BlockPos> flesh = new ArrayList<>();
        for (Direction way : LINES) {
            for (int k = 1; k <= REACH; k++) {
                // The spokes start at k = 1, so the spot under the altar falls to FLESH, giving 16
                // artery positions.
                arteries.add(new BlockPos(way.getStepX() * k, -1, way.getStepZ() * k));
            }
        }
        for (int dz = -REACH; dz <= REACH; dz++) {
            for (int dx = -REACH; dx <= REACH; dx++) {
                if (dx * dx + dz * dz <= FLOOR_R2) {
                    BlockPos at = new BlockPos(dx, -1, dz);
                    // This keeps each floor position in exactly one list, so census and build
                    // never count or place one twice.
                    if (!arteries.contains(at)) {
                        flesh.add(at);
                    }
                }
            }
        }
        ARTERIES = Collections.unmodifiableList(arteries);
        FLESH = Collections.unmodifiableList(flesh);
    }

    /** Counts of the structure's parts found in the world, and whether the air above the altar is clear. */
    public record Census(int ribs, int flesh, int arteries, boolean open) {
        public boolean complete() {
            return built() && open;
        }

        public boolean built() {
            return ribs == RIBS.size() && flesh == FLESH.size() && arteries == ARTERIES.size();
        }
    }

    /** Surveys the structure around an altar, or {@code null} when its corners are not loaded. */
    @Nullable
    public static Census census(Level level, BlockPos heart) {
        // The structure spans 9 blocks per axis, so it covers at most two chunks each way, and
        // these four corners touch every one of them.
        if (!level.isLoaded(heart.offset(REACH, 0, REACH))
                || !level.isLoaded(heart.offset(-REACH, 0, -REACH))
                || !level.isLoaded(heart.offset(REACH, 0, -REACH))
                || !level.isLoaded(heart.offset(-REACH, 0, REACH))) {
            return null;
        }
        int ribs = 0, flesh = 0, arteries = 0;
        for (BlockPos offset : RIBS) {
            BlockState state = level.getBlockState(heart.offset(offset));
            // Only lower halves count, so each rib position counts at most once.
            if (isRib(state)) {
                ribs++;
            }
        }
        for (BlockPos offset : FLESH) {
            if (level.getBlockState(heart.offset(offset)).is(VisceraBlocks.FLESH.get())) {
                flesh++;
            }
        }
        for (BlockPos offset : ARTERIES) {
            if (level.getBlockState(heart.offset(offset)).is(VisceraBlocks.ARTERY.get())) {
                arteries++;
            }
        }
        return new Census(ribs, flesh, arteries, airOpen(level, heart));
    }

    /** Is the column above the altar free of colliding blocks? */
    public static boolean airOpen(Level level, BlockPos heart) {
        for (int dy = 1; dy <= AIR_HIGH; dy++) {
            for (int dx = -AIR_HALF; dx <= AIR_HALF; dx++) {
                for (int dz = -AIR_HALF; dz <= AIR_HALF; dz++) {
                    BlockPos pos = heart.offset(dx, dy, dz);
                    // Only collision matters, so blocks with no collision shape leave the column
                    // open.
                    if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** The lower half of a rib block. */
    public static boolean isRib(BlockState state) {
        return state.is(StageBlocks.RIB.get()) && state.getValue(RibBlock.HALF) == DoubleBlockHalf.LOWER;
    }

    /** Is the entity within {@link #INSIDE} plus {@code slack} of the altar, and near its height? */
    public static boolean inside(Entity entity, BlockPos heart, double slack) {
        double dx = entity.getX() - (heart.getX() + 0.5), dz = entity.getZ() - (heart.getZ() + 0.5);
        double dy = entity.getY() - heart.getY();
        double r = INSIDE + slack;
        // The height is measured from the altar's lower face, giving a window from 1.5 below to 3
        // above.
        return dx * dx + dz * dz <= r * r && dy > -1.5 && dy < 3.0;
    }

    /** The rib's index for an offset at any height, or -1. */
    public static int ribIndex(BlockPos offset) {
        // The height is dropped so both halves of a rib map to the same index.
        return RIBS.indexOf(new BlockPos(offset.getX(), 0, offset.getZ()));
    }

    /** The rib nearest a direction's bearing. */
    public static int ribToward(double dx, double dz) {
        // East (dx = 1, dz = 0) gives π/2, which rounds to 2, the rib at (4, 0, 0).
        double angle = Math.atan2(dx, -dz); // 0 toward north, one rib per eighth turn
        // floorMod folds negative angles. West gives -2, which wraps to 6, the rib at (-4, 0, 0).
        return Math.floorMod(Math.round((float) (angle / (Math.PI / 4))), RIBS.size());
    }

    /** The rib block's rotation (16 steps, 0 facing north) for its offset. */
    public static int ribRotation(BlockPos offset) {
        float yaw = (float) (Mth.atan2(offset.getX(), -offset.getZ()) * (180F / (float) Math.PI));
        // The offset (3, 0, -3) gives 45°, which is rotation 2.
        return Math.floorMod(Math.round(yaw / 22.5f), 16);
    }

    /** The altar a rib at {@code rib} belongs to, or {@code null}. */
    @Nullable
    public static BlockPos heartOf(Level level, BlockPos rib) {
        // Each rib offset is tried in turn; if two altars qualify, the one earlier in RIBS wins.
        for (BlockPos offset : RIBS) {
            BlockPos heart = rib.subtract(offset);
            // Unloaded positions are skipped rather than read.
            if (level.isLoaded(heart) && level.getBlockState(heart).is(StageBlocks.HEART_ALTAR.get())) {
                return heart;
            }
        }
        return null;
    }

    /** The item a structure diagram shows at an offset, or an empty stack. */
    public static ItemStack diagramAt(BlockPos offset) {
        int y = offset.getY();
        if (y == 0) {
            if (offset.getX() == 0 && offset.getZ() == 0) {
                return new ItemStack(StageBlocks.HEART_ALTAR_ITEM.get());
            }
            return RIBS.contains(offset) ? new ItemStack(StageBlocks.RIB_ITEM.get()) : ItemStack.EMPTY;
        }
        if (y == -1) {
            if (ARTERIES.contains(offset)) {
                return new ItemStack(VisceraBlocks.ARTERY.get());
            }
            return FLESH.contains(offset) ? new ItemStack(VisceraBlocks.FLESH.get()) : ItemStack.EMPTY;
        }
        return ItemStack.EMPTY;
    }

    /** The block the structure wants at an offset (the rib's lower half), or {@code null}. */
    @Nullable
    public static BlockState wanted(BlockPos offset) {
        if (offset.getY() == -1) {
            if (ARTERIES.contains(offset)) {
                // Arteries on the east and west spokes lie along X; the others lie along Z.
                Direction.Axis axis = offset.getX() != 0 ? Direction.Axis.X : Direction.Axis.Z;
                return VisceraBlocks.ARTERY.get().defaultBlockState()
                        .setValue(RotatedPillarBlock.AXIS, axis);
            }
            return FLESH.contains(offset) ? VisceraBlocks.FLESH.get().defaultBlockState() : null;
        }
        if (offset.getY() == 0 && RIBS.contains(offset)) {
            return StageBlocks.RIB.get().defaultBlockState()
                    .setValue(RibBlock.ROTATION, ribRotation(offset));
        }
        return null;
    }

    /** Places the whole structure around {@code heart}, with the altar facing {@code facing}. */
    public static void build(Level level, BlockPos heart, Direction facing) {
        // Clear the space above the floor first.
        for (int dz = -REACH - 1; dz <= REACH + 1; dz++) {
            // This clears an 11 by 11 square, 6 high from the altar's level. The floor below it is
            // left as is, and the altar spot is refilled afterwards.
            for (int dx = -REACH - 1; dx <= REACH + 1; dx++) {
                for (int dy = 0; dy <= 5; dy++) {
                    level.setBlock(heart.offset(dx, dy, dz), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        for (BlockPos offset : FLESH) {
            // Every FLESH and ARTERIES offset sits at y = -1 in its list, so wanted never returns
            // null here.
            level.setBlock(heart.offset(offset), wanted(offset), Block.UPDATE_ALL);
        }
        for (BlockPos offset : ARTERIES) {
            level.setBlock(heart.offset(offset), wanted(offset), Block.UPDATE_ALL);
        }
        level.setBlock(heart, StageBlocks.HEART_ALTAR.get().defaultBlockState()
                .setValue(HeartAltarBlock.FACING, facing), Block.UPDATE_ALL);
        for (BlockPos offset : RIBS) {
            BlockState rib = wanted(offset);
            level.setBlock(heart.offset(offset), rib, Block.UPDATE_ALL);
            // Both halves take the same rotation; only HALF differs.
            level.setBlock(heart.offset(offset).above(), rib.setValue(RibBlock.HALF, DoubleBlockHalf.UPPER),
                    Block.UPDATE_ALL);
        }
    }
}
