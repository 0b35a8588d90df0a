package com.pelnovex.binding.outer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Finds standable cells near a point and scores them by the walls around them.
 *
 * <p>{@link #find} samples a ring of candidates and prefers cells with walls on two perpendicular
 * faces; {@link #ground} returns the first standable cell it samples.
 */
public final class Corners {

	/** Faces carrying wall, as a bitfield. Two perpendicular bits means a real corner. */
	public static final int NORTH = 1, EAST = 2, SOUTH = 4, WEST = 8;

	private Corners() {}

	/** Blocks near which no corner is chosen. */
	public static final TagKey<Block> CURVES = TagKey.create(Registries.BLOCK,
			ResourceLocation.fromNamespaceAndPath("binding", "hound_curves"));

	/**
	 * Each call to find or ground tries at most this many random columns and returns null if none
	 * of them works out.
	 */
	private static final int SAMPLES = 48;

	public record Corner(BlockPos cell, int walls) {
		/** 2 for walls on both axes, 1 for walls on one axis, 0 for none. */
		public int grade() {
			// Walls on only one axis give grade 1, even two opposite ones. A wall on each axis
			// gives 2, also with three or four walls.
			boolean ns = (walls & (NORTH | SOUTH)) != 0;
			boolean ew = (walls & (EAST | WEST)) != 0;
			return ns && ew ? 2 : walls != 0 ? 1 : 0;
		}

		/** The entity stands at block-centre, not cell-canonical. */
		public Vec3 feet() { return Vec3.atBottomCenterOf(cell); }

		/**
		 * Yaw in degrees pointing away from the walls. Minecraft yaw: 0 = south (+Z), 180 =
		 * north (-Z). Each wall adds a direction away from itself; if they cancel out, the yaw is
		 * random.
		 */
		public float facing(RandomSource random) {
			double x = 0, z = 0;
			if ((walls & NORTH) != 0) z += 1;
			if ((walls & SOUTH) != 0) z -= 1;
			if ((walls & EAST) != 0) x -= 1;
			if ((walls & WEST) != 0) x += 1;
			// The threshold catches a zero vector, where atan2 would give no usable direction.
			if (x * x + z * z < 1.0E-4) return random.nextFloat() * 360f; // no walls, or opposite walls cancel
			// Converts the vector to yaw in degrees. A north wall alone gives x=0, z=1, so
			// atan2(0, 1) = 0 and the yaw is 0, facing south. A west wall alone gives atan2(-1, 0)
			// = -90, facing +X.
			return (float) (Mth.atan2(-x, z) * 57.2957763671875);
		}

		/**
		 * The wall the corner stands against, as its two ends. For a two-axis corner it is the
		 * vertical edge where the walls meet.
		 */
		public Vec3[] seam() {
			double x = cell.getX(), y = cell.getY(), z = cell.getZ();
			if (grade() == 2) {
				// The seam sits on the east edge if there is an east wall, otherwise on the west
				// edge. It sits on the north edge if there is a north wall, otherwise on the south
				// edge. The 1.1 top reaches a little above one block.
				double cx = (walls & EAST) != 0 ? x + 1 : x;
				double cz = (walls & NORTH) != 0 ? z : z + 1;
				return new Vec3[]{ new Vec3(cx, y, cz), new Vec3(cx, y + 1.1, cz) };
			}
			if ((walls & NORTH) != 0) return new Vec3[]{ new Vec3(x, y, z), new Vec3(x + 1, y, z) };
			if ((walls & SOUTH) != 0) return new Vec3[]{ new Vec3(x, y, z + 1), new Vec3(x + 1, y, z + 1) };
			if ((walls & EAST) != 0) return new Vec3[]{ new Vec3(x + 1, y, z), new Vec3(x + 1, y, z + 1) };
			// A west-only face: the wall runs along Z at x of this cell.
			if ((walls & WEST) != 0) return new Vec3[]{ new Vec3(x, y, z), new Vec3(x, y, z + 1) };
			// No wall at all: a short diagonal seam inside the cell.
			return new Vec3[]{ new Vec3(x + 0.3, y, z + 0.3), new Vec3(x + 0.7, y, z + 0.7) };
		}
	}

	/**
	 * The best-scoring corner between {@code minRange} and {@code maxRange} of {@code around}.
	 *
	 * <p>If {@code watcher} is given, cells whose visibility to it matches {@code seen} score
	 * higher.
	 */
	@Nullable
	public static Corner find(ServerLevel level, Vec3 around, double minRange, double maxRange,
			EntityDimensions size, @Nullable LivingEntity watcher, boolean seen, RandomSource random) {
		Corner best = null;
		double bestScored = Double.NEGATIVE_INFINITY;
		// The 0.2 lifts feet that sit slightly into a block up to the next cell: y=63.9 floors to
		// 64.
		int floor = Mth.floor(around.y + 0.2);

		for (int i = 0; i < SAMPLES; i++) {
			double angle = random.nextDouble() * 6.2831854820251465;
			// Interpolating squared radii makes samples uniform over the ring's area. For 8..20
			// the squared radius runs from 64 to 400. A plain lerp of the radius would crowd
			// samples toward the inner edge.
			double distance = Math.sqrt(Mth.lerp(random.nextDouble(), minRange * minRange, maxRange * maxRange));
			int x = Mth.floor(around.x + Math.cos(angle) * distance);
			int z = Mth.floor(around.z + Math.sin(angle) * distance);

			BlockPos cell = footing(level, x, floor, z, size);
			if (cell == null || nearCurve(level, cell)) continue;

			Corner c = new Corner(cell, walls(level, cell));
			// More walls score higher; height away from the starting level is a penalty.
			double score = c.grade() * 10.0 - Math.abs(cell.getY() - around.y) * 0.8 + random.nextDouble() * 2.0;
			// Lean toward the wanted visibility without hard-refusing the others.
			if (watcher != null && sees(watcher, cell) == seen) score += 6.0;

			// A strict comparison keeps the earlier of two equal scores. The result is null only
			// when every sample was rejected.
			if (score > bestScored) {
				bestScored = score;
				best = c;
			}
		}
		return best;
	}

	/** Any standable block near {@code around}, for the things that do not need a corner. */
	@Nullable
	public static BlockPos ground(ServerLevel level, Vec3 around, double minRange, double maxRange,
			EntityDimensions size, RandomSource random) {
		int floor = Mth.floor(around.y + 0.2);
		for (int i = 0; i < SAMPLES; i++) {
			double angle = random.nextDouble() * 6.2831854820251465;
			// Unlike find, this lerps the radius directly, so samples are denser near minRange.
			double distance = Mth.lerp(random.nextDouble(), minRange, maxRange);
			BlockPos cell = footing(level, Mth.floor(around.x + Math.cos(angle) * distance), floor,
					Mth.floor(around.z + Math.sin(angle) * distance), size);
			if (cell != null) return cell;
		}
		return null;
	}

	// Vertical offsets tried, nearest first.
	private static final int[] LEVELS = {0, -1, 1, -2, 2, -3, 3, -4, 4, -5, -6};

	/**
	 * A clear cell with a sturdy block below, on some level of the column over (x, z), with room
	 * for the entity's box and no liquid in it.
	 */
	@Nullable
	private static BlockPos footing(ServerLevel level, int x, int floor, int z, EntityDimensions size) {
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		// Rejects the column unless chunks 2 blocks around it in x and z are loaded, before any
		// block is read.
		if (!level.hasChunksAt(x - 2, z - 2, x + 2, z + 2)) return null;
		// The first level that passes wins, so the search covers floor-6 up to floor+4, nearest
		// first.
		for (int dy : LEVELS) {
			p.set(x, floor + dy, z);
			if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) continue;
			BlockPos below = p.below();
			if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) continue;
			AABB box = size.makeBoundingBox(x + 0.5, p.getY(), z + 0.5);
			if (!level.noCollision(box) || level.containsAnyLiquid(box)) continue;
			// p is mutable and reused, so the returned position must be a copy.
			return p.immutable();
		}
		return null;
	}

	/**
	 * Returns the NORTH/EAST/SOUTH/WEST bitfield for the cell.
	 */
	public static int walls(BlockGetter level, BlockPos cell) {
		int walls = 0;
		if (wall(level, cell, Direction.NORTH)) walls |= NORTH;
		if (wall(level, cell, Direction.EAST)) walls |= EAST;
		if (wall(level, cell, Direction.SOUTH)) walls |= SOUTH;
		if (wall(level, cell, Direction.WEST)) walls |= WEST;
		return walls;
	}

	private static boolean wall(BlockGetter level, BlockPos cell, Direction side) {
		BlockPos next = cell.relative(side);
		// A face counts only if the neighbour's face toward this cell is sturdy.
		return level.getBlockState(next).isFaceSturdy(level, next, side.getOpposite());
	}

	public static boolean nearCurve(BlockGetter level, BlockPos cell) {
		// Scans a 5x3x5 box of 75 blocks around the cell.
		for (BlockPos p : BlockPos.betweenClosed(cell.offset(-2, -1, -2), cell.offset(2, 1, 2))) {
			if (isCurve(level.getBlockState(p))) return true;
		}
		return false;
	}

	public static boolean isCurve(BlockState state) {
		return state.is(CURVES);
	}

	/** Whether a cell is in someone's cone of vision with a clear line to it. */
	private static boolean sees(LivingEntity looker, BlockPos cell) {
		Vec3 eye = looker.getEyePosition();
		Vec3 toCell = Vec3.atCenterOf(cell).subtract(eye);
		Vec3 look = looker.getViewVector(1);
		double d1 = Math.sqrt(toCell.x * toCell.x + toCell.z * toCell.z);
		double d2 = Math.sqrt(look.x * look.x + look.z * look.z);
		// Only horizontal direction counts. A cell straight above or below the eye, or a looker
		// facing straight up or down, is treated as seen without a ray test.
		if (d1 < 1.0E-3 || d2 < 1.0E-3) return true;
		// A cosine under 0.45 means the cell is more than about 63 degrees off the horizontal look
		// direction.
		if ((toCell.x * look.x + toCell.z * look.z) / (d1 * d2) < 0.45) return false;

		Level l = looker.level();
		// Uses the visual block shape and ignores fluids. Any hit means the line is blocked.
		return l.clip(new ClipContext(eye, Vec3.atCenterOf(cell), ClipContext.Block.VISUAL,
				ClipContext.Fluid.NONE, looker)).getType() == HitResult.Type.MISS;
	}
}
