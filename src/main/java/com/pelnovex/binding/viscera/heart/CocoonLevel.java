package com.pelnovex.binding.viscera.heart;

import com.pelnovex.binding.viscera.flesh.VisceraBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/// Adapts a {@link LevelAccessor} to the cocoon's passes. Writes are limited to
/// the columns the caller's predicate allows and use the flags given at
/// construction.
final class CocoonLevel implements HeartCocoon.World {

	/// Block update flags used when writing straight to a live level.
	static final int LIVE_FLAGS = 18;

	private final LevelAccessor level;
	private final Columns columns;
	private final int flags;
	private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

	private final BlockState flesh;
	private final BlockState membrane;
	private final BlockState fat;
	private final BlockState gum;
	private final BlockState heart;
	private final BlockState eyes;

	interface Columns {
		boolean allows(int x, int z);
	}

	private CocoonLevel(LevelAccessor level, Columns columns, int flags) {
		this.level = level;
		this.columns = columns;
		this.flags = flags;
		this.flesh = VisceraBlocks.FLESH.get().defaultBlockState();
		this.membrane = VisceraBlocks.FLESH_MEMBRANE.get().defaultBlockState();
		this.fat = VisceraBlocks.FATTY_TISSUE.get().defaultBlockState();
		this.gum = VisceraBlocks.GUM.get().defaultBlockState();
		this.heart = VisceraBlocks.HEART_BLOCK.get().defaultBlockState();
		this.eyes = VisceraBlocks.EYE_CLUSTER.get().defaultBlockState();
	}

	/// Grows a room into a level and attaches the machine.
	static HeartCocoon.Result grow(LevelAccessor level, long worldSeed, BlockPos core, Columns columns, int search,
			int flags) {
		HeartCocoon.Result result = HeartCocoon.grow(
				new CocoonLevel(level, columns, flags), worldSeed, core.getX(), core.getY(), core.getZ(), search);
		// The heart goes in after the room has grown. Its block entity is given the room's yaw and
		// opening only when it is present.
		GreatHearts.place(level, core, flags);
		if (level.getBlockEntity(core) instanceof GreatHeartBlockEntity heart) {
			heart.cocoonGrown(result.yaw(), result.open());
		}
		// Only live levels record the core in the ledger.
		if (level instanceof ServerLevel live) {
			HeartLedger.get(live).add(core);
		}
		return result;
	}

	/// Grows a room around a live heart, writing only to loaded columns.
	static HeartCocoon.Result growLive(ServerLevel level, BlockPos core) {
		// x >> 4 floors to the chunk coordinate, also for negative x: -1 maps to chunk -1.
		return grow(level, HeartCocoons.seed(level), core,
				(x, z) -> level.hasChunk(x >> 4, z >> 4), 44, LIVE_FLAGS);
	}

	/// Walks a previously grown room for the machine. Returns null while the
	/// surrounding chunks are not loaded.
	@Nullable
	static HeartCocoon.Result openLive(ServerLevel level, BlockPos core) {
		// The checked square reaches 48 blocks, past the 44 block search, so the columns the
		// search covers are loaded before the walk starts.
		int r = 48;
		if (!level.hasChunksAt(core.getX() - r, core.getZ() - r, core.getX() + r, core.getZ() + r)) {
			return null;
		}
		return HeartCocoon.open(new CocoonLevel(level, (x, z) -> level.hasChunk(x >> 4, z >> 4), LIVE_FLAGS),
				HeartCocoons.seed(level), core.getX(), core.getY(), core.getZ(), 44);
	}

	/// Searches a sparse grid around {@code near} (heights 98 to 118) for the
	/// spot with the fewest non-air blocks on three rings around it, with a
	/// small penalty for distance from {@code near}.
	static BlockPos roomNear(ServerLevel level, BlockPos near) {
		BlockPos best = near;
		int bestCost = Integer.MAX_VALUE;
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		for (int dx = -24; dx <= 24; dx += 6) {
			for (int dz = -24; dz <= 24; dz += 6) {
				for (int y = 98; y <= 118; y += 5) {
					int x = near.getX() + dx;
					int z = near.getZ() + dz;
					// Distance penalty: dx 24 and dz 12 give 36 / 6 = 6.
					int cost = (Math.abs(dx) + Math.abs(dz)) / 6;
					for (int ring = 1; ring <= 3; ring++) {
						// Radii are 3.6, 7.2 and 10.8. Twelve angles 30 degrees apart at three
						// heights give 36 samples per ring, weighted 3, 2 and 1, so the ring cost
						// tops out at 216.
						float r = ring * 3.6F;
						for (int a = 0; a < 12; a++) {
							double t = a * Math.PI / 6;
							for (int h = -1; h <= 1; h++) {
								// Upper and lower samples sit 0.8 of the ring radius above and
								// below y.
								p.set(x + Math.cos(t) * r, y + h * r * 0.8, z + Math.sin(t) * r);
								if (!level.getBlockState(p).isAir()) {
									// nearer rings weigh more
									cost += 4 - ring;
								}
							}
						}
					}
					// Strict less-than keeps the first spot found on ties.
					if (cost < bestCost) {
						bestCost = cost;
						best = new BlockPos(x, y, z);
					}
				}
			}
		}
		return best;
	}

	@Override
	public int kind(int x, int y, int z) {
		// out of build range or unloaded reads as air
		if (y < level.getMinBuildHeight() || y >= level.getMaxBuildHeight() || !level.hasChunk(x >> 4, z >> 4)) {
			return 0;
		}
		cursor.set(x, y, z);
		BlockState state = level.getBlockState(cursor);
		if (state.isAir()) {
			return 0;
		}
		// Order matters: heart parts read 5 even when waterlogged, and fluid is checked before
		// intestine, so a waterlogged intestine reads 2.
		if (GreatHearts.isPart(state)) {
			return 5;
		}
		if (!state.getFluidState().isEmpty()) {
			return 2;
		}
		if (state.is(VisceraBlocks.INTESTINE_BLOCK.get())) {
			return 4;
		}
		return state.isCollisionShapeFullBlock(level, cursor) ? 1 : 3;
	}

	@Override
	public boolean canWrite(int x, int y, int z) {
		// Strict bounds leave the lowest and highest build layers untouched.
		return y > level.getMinBuildHeight() && y < level.getMaxBuildHeight() - 1 && columns.allows(x, z);
	}

	@Override
	public void set(int x, int y, int z, HeartCocoon.Tissue tissue, int dir) {
		cursor.set(x, y, z);
		// Heart parts are never overwritten, whatever the tissue.
		if (GreatHearts.isPart(level.getBlockState(cursor))) {
			return;
		}
		level.setBlock(cursor, state(tissue, dir), flags);
	}

	private BlockState state(HeartCocoon.Tissue tissue, int dir) {
		return switch (tissue) {
			case AIR -> Blocks.AIR.defaultBlockState();
			case FLESH -> flesh;
			case MEMBRANE -> membrane;
			case SINEW -> VisceraBlocks.SINEW_BLOCK.get().defaultBlockState().setValue(BlockStateProperties.AXIS, axis(dir));
			case FAT -> fat;
			case GUM -> gum;
			case ARTERY -> VisceraBlocks.ARTERY.get().defaultBlockState().setValue(BlockStateProperties.AXIS, axis(dir));
			case HEART -> heart;
			case EYES -> eyes;
			case TOOTH -> VisceraBlocks.TOOTH_SPIKE.get().defaultBlockState()
					.setValue(BlockStateProperties.FACING, Direction.from3DDataValue(dir));
			case INTESTINE -> VisceraBlocks.INTESTINE_BLOCK.get().defaultBlockState()
					.setValue(BlockStateProperties.AXIS, axis(dir));
		};
	}

	static Direction.Axis axis(int dir) {
		// 0 maps to X, 1 to Y, and any other value to Z.
		return dir == 0 ? Direction.Axis.X : (dir == 1 ? Direction.Axis.Y : Direction.Axis.Z);
	}
}
